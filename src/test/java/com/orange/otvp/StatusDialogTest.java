/*
 * Raises the app's status dialogs by sending codes to EventHandler.getInstance().sendCode, then
 * checks each dialog's text, what its OK button does to the activity, and when start-up is
 * refused. setUp gives every test a fresh AppRunner and tearDown stops it. startOn starts the app
 * and waits for a named screen. latest waits for a dialog other than the last one and asserts it
 * is showing, and message reads its body.
 */
package com.orange.otvp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.widget.TextView;

import com.orange.owtves.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBuild;

/** The status dialogs the app raises (message 1) and what their buttons do. */
@RunWith(RobolectricTestRunner.class)
public class StatusDialogTest {
    private AppRunner runner;

    @Before
    public void setUp() throws Exception {
        runner = new AppRunner();
    }

    @After
    public void tearDown() {
        runner.stop();
    }

    @Test
    public void eachStatusShowsItsText() {
        startOn("LIVE");
        Context c = runner.activity;
        // The APN name comes from the app's own WifiNetworkHandler, so the expected texts for
        // statuses 8 and 16 are formatted with the same value the app inserts.
        String apn = WifiNetworkHandler.getApnName(c);
        // Each row pairs a status code with the message the app must show for it; codes 3 and 11
        // both lead to the connect-to-network text.
        Object[][] statuses = {
            { 1, c.getString(R.string.str_warning_general_error) },
            { 3, c.getString(R.string.str_warning_connect_to_orange_network) },
            { 6, c.getString(R.string.str_warning_flight_mode) },
            { 7, c.getString(R.string.str_warning_service_unavailable) },
            { 8, c.getString(R.string.str_warning_apn_error, apn) },
            { 11, c.getString(R.string.str_warning_connect_to_orange_network) },
            { 12, c.getString(R.string.str_warning_no_subscription_info) },
            { 13, c.getString(R.string.str_rooted_device) },
            { 16, c.getString(R.string.str_error_flight_mode_undetected, apn) },
        };
        for (Object[] status : statuses) {
            EventHandler.getInstance().sendCode((Integer) status[0]);
            AlertDialog dialog = latest();
            assertEquals("status " + status[0], status[1], message(dialog));
            // Each dialog is dismissed before the next code is sent, so the next call to latest()
            // can only pass on a newly shown dialog.
            dialog.dismiss();
        }
    }

    @Test
    public void theInstalledVersionInTheServicePlanOffersNoUpdate() {
        // The update entry names the version the test treats as installed. Reaching LIVE with
        // getLatestAlertDialog still null shows that no dialog was ever created.
        runner.backend.setUpdate("1.0a.0a", runner.backend.getBaseUrl() + "portal/update");
        startOn("LIVE");
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void okOnFlightModeEndsTheAppButNotOnNoSubscriptionInfo() {
        // Airplane mode is written to the system settings before start, so the flight-mode dialog
        // comes up while the app is still on SPLASH.
        Settings.System.putInt(RuntimeEnvironment.getApplication().getContentResolver(), Settings.System.AIRPLANE_MODE_ON, 1);
        runner.start();
        AlertDialog dialog = latest();
        assertEquals(runner.activity.getString(R.string.str_warning_flight_mode), message(dialog));
        assertEquals("SPLASH", runner.screen());

        EventHandler.getInstance().sendCode(12);
        AlertDialog info = latest();
        // The no-subscription-info dialog (code 12) is stacked over the flight-mode one, and its
        // OK is pressed first to show that it leaves the activity running.
        info.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The condition never holds, so this only lets the click's queued work run for 200.
        runner.runUntil(() -> false, 200);
        assertFalse(runner.activity.isFinishing());

        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        runner.runUntil(() -> false, 200);
        assertTrue(runner.activity.isFinishing());
        // OK on the flight-mode dialog finishes the activity with result code 1.
        assertEquals(1, shadowOf((Activity) runner.activity).getResultCode());
    }

    @Test
    public void anotherOperatorsSimIsRefusedExceptOnAnEmulator() {
        Context app = RuntimeEnvironment.getApplication();
        // With no Wi-Fi network info and a ready SIM reporting the operator code set below,
        // start-up shows the connect-to-network dialog and stays on SPLASH.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setNetworkInfo(ConnectivityManager.TYPE_WIFI, null);
        TelephonyManager telephony = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(telephony).setSimState(TelephonyManager.SIM_STATE_READY);
        shadowOf(telephony).setSimOperator("26201");
        runner.start();
        assertEquals(runner.activity.getString(R.string.str_warning_connect_to_orange_network), message(latest()));
        assertEquals("SPLASH", runner.screen());
        // The first activity is taken through its whole lifecycle before the second start on the
        // same runner.
        runner.controller.pause().stop().destroy();

        // With the build product set to this value, the same SIM settings no longer block
        // start-up, and the app reaches LIVE.
        ShadowBuild.setProduct("sdk_gphone64_x86_64");
        startOn("LIVE");
    }

    private void startOn(String screen) {
        runner.start();
        assertTrue(runner.runUntil(() -> screen.equals(runner.screen()), 30000));
    }

    private AlertDialog latest() {
        // If no different dialog appears within 2000, the old one is returned. The isShowing
        // assertion then fails when that old dialog was dismissed.
        AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
        runner.runUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != before, 2000);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        return dialog;
    }

    private static String message(AlertDialog dialog) {
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }
}
