/*
 * Tests the parental PIN screen and the adult-channel warning as reached by tapping Live rows.
 * startWith starts the app, waits for the Live list, switches the named preference on, and
 * discards up to two for-result requests already made, so the next request read is the one a tap
 * causes. openGuarded takes the ParentControlActivity intent the tap produced and builds that
 * activity; returnResult passes its result back to the main activity, after which assertPlays
 * expects a VideoActivity request. The PIN check goes to runner.backend, whose logged requests the
 * tests read, and setLevel edits a channel's level straight in the app's database.
 */
package com.orange.otvp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.orange.owtves.R;

import java.lang.reflect.Field;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

/** Parental PIN (ParentControlActivity) and the adult-channel warning, reached from a tap in the Live list. */
@RunWith(RobolectricTestRunner.class)
public class ParentalControlTest {
    /** In lineup.xml: Junior is level X2 (PIN), Nuit level 4 (adult), Une level 0. */
    private static final int JUNIOR = 104;
    private static final int NUIT = 105;
    private static final int UNE = 101;

    private AppRunner runner;
    /**
     * Shadow of the main activity: the activities it starts for results are read from here, and
     * results are fed back to it.
     */
    private ShadowActivity player;
    /**
     * The preference startWith switched on; tearDown switches it off again because the preference
     * store outlives this test's application.
     */
    private String pref;
    /**
     * The last ParentControlActivity intent, given back to receiveResult so the result matches its
     * request.
     */
    private Intent request;

    @After
    public void tearDown() throws Exception {
        // Null when startWith never ran, in which case no preference was changed.
        if (pref != null) {
            SharedPrefs.set(pref, false);
        }
        runner.stop();
    }

    private void startWith(String pref) throws Exception {
        runner = new AppRunner();
        runner.startOnLive();
        // Wait up to 10 s for the Live list to exist and hold at least one row.
        assertTrue(runner.runUntil(() -> liveList() != null && liveList().getAdapter().getCount() > 0, 10000));
        this.pref = pref;
        // The flag is switched on only once the app is up; the taps that follow are what it must
        // affect.
        SharedPrefs.set(pref, true);
        player = shadowOf((Activity) runner.activity);
        // Drop earlier requests so later reads see only those caused by the test's taps.
        player.getNextStartedActivityForResult();
        player.getNextStartedActivityForResult();
    }

    private OTVPViewBase liveList() {
        return find(runner.activity.getTabHost().getTabContentView(), OTVPViewBase.class);
    }

    /**
     * Depth-first search from v, returning the first view of the type in pre-order, or null when
     * none is found.
     */
    private static <T> T find(View v, Class<T> type) {
        if (type.isInstance(v)) {
            return type.cast(v);
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                T found = find(((ViewGroup) v).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Taps the channel's row in the Live list. */
    private void tapChannel(int channelId) {
        OTVPViewBase list = liveList();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Each row is built afresh from the adapter with no view to reuse, so rows out of
            // sight are found too; the row's tag carries its channel id.
            View row = list.getAdapter().getView(i, null, list);
            if (((LiveChannelTag) row.getTag()).channelId == channelId) {
                // The adapter position is also passed as the item id.
                list.performItemClick(row, i, i);
                runner.runUntil(() -> false, 200);
                return;
            }
        }
        // No row matched: the channel is not in the Live list.
        throw new AssertionError("no row for channel " + channelId);
    }

    /** Taps the channel and opens the parental control activity the player asked for. */
    private ParentControlActivity openGuarded(int channelId) {
        tapChannel(channelId);
        // The tap must have made exactly the request read here, the parental screen for this
        // channel.
        ShadowActivity.IntentForResult started = player.getNextStartedActivityForResult();
        request = started.intent;
        assertEquals("com.orange.otvp.ParentControlActivity", started.intent.getComponent().getClassName());
        assertEquals(channelId, started.intent.getIntExtra("chaineId", -1));
        // The activity is built from the intent the app sent, so it sees the same extras, chaineId
        // included.
        return Robolectric.buildActivity(ParentControlActivity.class, started.intent).setup().get();
    }

    private static void enter(ParentControlActivity pc, String digits) {
        for (char d : digits.toCharArray()) {
            // Keypad buttons are found by resource name, Button followed by the digit, e.g.
            // Button4 for '4'.
            int id = pc.getResources().getIdentifier("Button" + d, "id", pc.getPackageName());
            pc.findViewById(id).performClick();
        }
    }

    private static String field(ParentControlActivity pc) {
        return ((TextView) pc.findViewById(R.id.parent_control_pincode_entry_string)).getText().toString();
    }

    private static String info(ParentControlActivity pc) {
        return ((TextView) pc.findViewById(R.id.parent_control_pincode_info_string)).getText().toString();
    }

    /** Hands the activity's result back to the player, as the system does when it finishes. */
    private void returnResult(Activity pc) {
        // Only a finishing activity has set its final result.
        assertTrue(pc.isFinishing());
        ShadowActivity shadow = shadowOf(pc);
        // The result goes back with the stored request intent, as the system would deliver it.
        player.receiveResult(request, shadow.getResultCode(), shadow.getResultIntent());
        runner.runUntil(() -> false, 200);
    }

    private void assertPlays(int channelId) {
        // The next for-result request must start VideoActivity for the same channel; null means no
        // playback followed.
        ShadowActivity.IntentForResult video = player.getNextStartedActivityForResult();
        assertNotNull("no playback started", video);
        assertEquals("com.orange.otvp.VideoActivity", video.intent.getComponent().getClassName());
        assertEquals(channelId, video.intent.getIntExtra("chaineId", -1));
    }

    @Test
    public void rightPinPlaysTheChannel() throws Exception {
        startWith("parent_control");
        ParentControlActivity pc = openGuarded(JUNIOR);
        assertEquals(pc.getString(R.string.str_parental_enter_pin), info(pc));
        // Five digits are typed and only four show, so the entry holds at most four.
        enter(pc, "12345");
        assertEquals("1234", field(pc));
        pc.findViewById(R.id.parent_control_pincode_confirm_button).performClick();
        // Confirm sends the PIN to the backend's checkPin endpoint as pinCode.
        assertTrue(runner.backend.getRequests().stream().anyMatch(r -> r.contains("/parental/checkPin?") && r.contains("pinCode=1234")));
        // Result 8 with channel_id_pass naming the channel is the pass that, once handed back,
        // leads to playback.
        assertEquals(8, shadowOf(pc).getResultCode());
        assertEquals(JUNIOR, shadowOf(pc).getResultIntent().getIntExtra("channel_id_pass", -1));
        returnResult(pc);
        assertPlays(JUNIOR);
    }

    @Test
    public void wrongPinSaysSoAndAsksAgainThenOffersAPin() throws Exception {
        startWith("parent_control");
        ParentControlActivity pc = openGuarded(JUNIOR);
        enter(pc, "129");
        pc.findViewById(R.id.parent_control_pincode_entry_backspace).performClick();
        // Backspace drops the last digit: 129 becomes 12.
        assertEquals("12", field(pc));
        pc.findViewById(R.id.parent_control_pincode_confirm_button).performClick();
        // pinCode=12& shows the two-digit entry was sent as typed, followed by further parameters.
        assertTrue(runner.backend.getRequests().stream().anyMatch(r -> r.contains("pinCode=12&")));
        assertFalse(pc.isFinishing());
        assertEquals(pc.getString(R.string.str_warning_incorrect_pin), info(pc));
        // A refused PIN keeps the screen open, shows the incorrect-PIN text and empties the entry.
        assertEquals("", field(pc));
        Button confirm = pc.findViewById(R.id.parent_control_pincode_confirm_button);
        Button cancel = pc.findViewById(R.id.parent_control_pincode_cancel_button);
        assertTrue(confirm.isEnabled() && cancel.isEnabled());
        // On the retry screen the cancel button is relabelled to generate a PIN.
        assertEquals(pc.getString(R.string.str_warning_button_generate_pin), cancel.getText().toString());
        // A second try on the retry screen goes through the same check.
        enter(pc, "1234");
        confirm.performClick();
        assertEquals(8, shadowOf(pc).getResultCode());

        // Generate PIN on the retry screen: result 12, the player offers the portal.
        pc = openGuarded(JUNIOR);
        // 0000 is refused, which puts the screen into its retry state before cancel is pressed.
        enter(pc, "0000");
        pc.findViewById(R.id.parent_control_pincode_confirm_button).performClick();
        pc.findViewById(R.id.parent_control_pincode_cancel_button).performClick();
        assertEquals(12, shadowOf(pc).getResultCode());
        returnResult(pc);
        // Handed back, result 12 makes the main activity show the WAP redirection alert.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals(pc.getString(R.string.str_warning_redirection_to_WAP),
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
    }

    @Test
    public void serverUnavailableOrUnreachableSaysSo() throws Exception {
        startWith("parent_control");
        // With no PIN set on the backend, the check reports the parental server as unavailable and
        // the screen stays open.
        runner.backend.setPin(null);
        ParentControlActivity pc = openGuarded(JUNIOR);
        enter(pc, "1234");
        pc.findViewById(R.id.parent_control_pincode_confirm_button).performClick();
        assertFalse(pc.isFinishing());
        assertEquals(pc.getString(R.string.str_warning_parental_server_unavailable), info(pc));

        // With the backend stopped the request fails; a service-unavailable alert is shown
        // instead, the screen stays open and confirm is enabled again for another try.
        runner.backend.stop();
        enter(pc, "1234");
        pc.findViewById(R.id.parent_control_pincode_confirm_button).performClick();
        runner.runUntil(() -> false, 200);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog != null && dialog.isShowing());
        assertEquals(pc.getString(R.string.str_warning_service_unavailable),
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        assertFalse(pc.isFinishing());
        assertTrue(((Button) pc.findViewById(R.id.parent_control_pincode_confirm_button)).isEnabled());
    }

    @Test
    public void blockedAndDisclaimerLevels() throws Exception {
        startWith("parent_control");
        // The database is held in a static field and outlives this test, so finally returns Junior
        // to its X2 level even if an assertion fails.
        try {
            blockedAndDisclaimer();
        } finally {
            setLevel(JUNIOR, "X2");
        }
    }

    private void blockedAndDisclaimer() throws Exception {
        // Level X1 shows a blocked screen naming the channel, with no PIN entry.
        setLevel(JUNIOR, "X1");
        ParentControlActivity pc = openGuarded(JUNIOR);
        String texts = AppRunner.texts(pc.getWindow().getDecorView());
        assertTrue(texts, texts.contains(pc.getString(R.string.str_parental_blocked)) && texts.contains("Junior"));
        // Back leaves the blocked screen with result 9, and once handed back no playback is
        // requested.
        pc.onKeyDown(android.view.KeyEvent.KEYCODE_BACK, new android.view.KeyEvent(0, android.view.KeyEvent.KEYCODE_BACK));
        assertEquals(9, shadowOf(pc).getResultCode());

        returnResult(pc);
        assertEquals(null, player.getNextStartedActivityForResult());

        // A channel of no guarded level passes at once.
        pc = openGuarded(UNE);
        assertEquals(8, shadowOf(pc).getResultCode());

        // Level X0 shows a disclaimer instead; accepting it gives result 8 and playback follows.
        setLevel(JUNIOR, "X0");
        pc = openGuarded(JUNIOR);
        assertTrue(AppRunner.texts(pc.getWindow().getDecorView()).contains(pc.getString(R.string.str_parental_disclaimer)));
        pc.findViewById(R.id.parent_control_disclaimer_accept_button).performClick();
        assertEquals(8, shadowOf(pc).getResultCode());
        returnResult(pc);
        assertPlays(JUNIOR);
    }

    @Test
    public void adultChannelShowsItsWarningFirst() throws Exception {
        // Turning on the adult warning preference makes a tap on Nuit show a warning screen inside
        // the main activity, with no activity request.
        startWith("display_adult_content_warning");
        tapChannel(NUIT);
        assertEquals("CHANNEL_WARNING", runner.screen());
        assertEquals(null, player.getNextStartedActivityForResult());
        String texts = runner.tabTexts();
        // The warning shows the channel's price and an age notice.
        assertTrue(texts, texts.contains("Adult channel, 4.99 EUR per month\nReserved for adults over 18."));
        // Approving the warning is what starts playback.
        runner.activity.findViewById(R.id.warning_adult_price_approve_button).performClick();
        runner.runUntil(() -> false, 200);
        assertPlays(NUIT);
    }

    private void setLevel(int channelId, String level) throws Exception {
        // TvDatabase keeps its SQLiteDatabase in a static field, read here through reflection with
        // a null instance.
        Field f = TvDatabase.class.getDeclaredField("database");
        f.setAccessible(true);
        ((SQLiteDatabase) f.get(null)).execSQL("UPDATE chaines SET chaineLevel = ? WHERE chaineId = ?",
                new Object[] {level, channelId});
    }

    /** The app's settings switch, written where AppPreferences reads it (its singleton outlives one test's application). */
    private static final class SharedPrefs {
        /**
         * Reads the Context held by the AppPreferences singleton through reflection and commits
         * the flag to its _prefs file, where the app reads it.
         */
        static void set(String flag, boolean on) throws Exception {
            Field f = AppPreferences.class.getDeclaredField("context");
            f.setAccessible(true);
            Context context = (Context) f.get(AppPreferences.getInstance());
            context.getSharedPreferences("_prefs", Context.MODE_PRIVATE).edit().putBoolean(flag, on).commit();
        }
    }
}
