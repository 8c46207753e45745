/*
 * Checks the two ends of start-up. A normal start reaches the Live tab with the server's channel
 * text, and the service plan is the first request made. With AppRunner(false), start-up ends on
 * the service-unavailable dialog while still on SPLASH.
 */
package com.orange.otvp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.widget.TextView;

import com.orange.owtves.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class StartupTest {
    private AppRunner runner;

    @After
    public void tearDown() {
        runner.stop();
    }

    @Test
    public void startsOnTheLiveTabWithTheServersChannels() throws Exception {
        runner = new AppRunner();
        runner.startOnLive();
        // Only the first line of the row text that AppRunner.onAirRow gives for channel "103" is
        // expected among the tab texts.
        String news = AppRunner.onAirRow("103").split("\n")[0];
        assertTrue(runner.runUntil(() -> runner.tabTexts().contains(news), 10000));
        assertTrue(runner.backend.getRequests().get(0).startsWith("GET /otvp/servicePlan"));
    }

    @Test
    public void unreachableServerShowsServiceUnavailable() throws Exception {
        runner = new AppRunner(false);
        runner.start();
        assertTrue(runner.runUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null, 30000));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        TextView message = dialog.findViewById(android.R.id.message);
        assertEquals(runner.activity.getString(R.string.str_warning_service_unavailable), message.getText().toString());
        assertEquals("SPLASH", runner.screen());
    }
}
