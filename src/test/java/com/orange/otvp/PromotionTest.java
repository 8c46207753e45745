/*
 * Checks the start-up promotion that appears when the backend reports the service plan's alert.
 * setUp keeps the application context and smallest-width values that AppContext holds, then
 * switches the backend's alert on; tearDown stops the runner and puts those values back, so each
 * test begins and ends from the same shared state. On a phone-sized screen the promotion fills the
 * screen and hides the tabs. Its buttons and its "Do not show again" box decide what comes next.
 * On a sw600dp tablet it shows as a dialog over the splash screen instead.
 */
package com.orange.otvp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import com.orange.owtves.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

/** The promotion the service plan's alert brings: shown once the start-up is done. */
@RunWith(RobolectricTestRunner.class)
public class PromotionTest {
    private AppRunner runner;
    private Object appContext;
    private int smallestWidth;

    @Before
    public void setUp() throws Exception {
        // The value use returns is kept so tearDown can hand it back to use, leaving the shared
        // context as it was for the next test class.
        appContext = AppContext.use(RuntimeEnvironment.getApplication());
        smallestWidth = AppContext.smallestWidth(RuntimeEnvironment.getApplication().getResources().getConfiguration().smallestScreenWidthDp);
        runner = new AppRunner();
        // The promotion depends on the plan's alert, so every test here starts with the backend
        // reporting it as shown.
        runner.backend.setAlertShown(true);
    }

    @After
    public void tearDown() throws Exception {
        runner.stop();
        AppContext.use(appContext);
        AppContext.smallestWidth(smallestWidth);
    }

    @Test
    public void promotionShowsAtStartAndLaterLeadsToTheDefaultScreen() {
        startOn("PROMOTION");
        // While the promotion covers the screen, the tab bar is hidden; it must come back once the
        // default screen opens.
        assertEquals(View.GONE, runner.activity.getTabWidget().getVisibility());
        // tabTexts joins the visible texts with newlines. Turning them into bars makes the whole
        // set compare as one line, and the trailing bar comes from the last text's newline.
        assertEquals("Cinema+ is here|Films every night with the Cinema+ option.|Do not show again|Subscribe|Later|",
                runner.tabTexts().replace('\n', '|'));
        runner.activity.findViewById(R.id.promotional_button2).performClick();
        // promotional_button2 is the button that leads on to the default LIVE screen, with its tab
        // bar visible again.
        assertTrue(runner.runUntil(() -> "LIVE".equals(runner.screen()), 2000));
        assertEquals(View.VISIBLE, runner.activity.getTabWidget().getVisibility());

        // The runner and its backend setting survive the restart, so the promotion is expected
        // once more on the next start.
        restart();
        startOn("PROMOTION");
        // promotional_button1 leads to the subscriptions screen instead of the default one.
        runner.activity.findViewById(R.id.promotional_button1).performClick();
        assertTrue(runner.runUntil(() -> "SUBSCRIPTIONS".equals(runner.screen()), 2000));
    }

    @Test
    public void laterAfterAStartForAChannelPlaysItOverTheDefaultScreen() {
        // A start carrying a channelid extra still goes through the promotion first. The channel
        // is held back until the promotion is left.
        runner.start(new Intent().putExtra("channelid", "101"));
        assertTrue(runner.runUntil(() -> "PROMOTION".equals(runner.screen()), 30000));
        runner.activity.findViewById(R.id.promotional_button2).performClick();
        // A condition that is never true makes runUntil run the app for the whole 300 so that
        // pending work, here the player launch, completes.
        runner.runUntil(() -> false, 300);
        // The string extra "101" reaches the player as the int extra chaineId 101; -1 would mean
        // it was missing.
        assertEquals(101, shadowOf((Activity) runner.activity).getNextStartedActivityForResult().intent.getIntExtra("chaineId", -1));
        assertEquals("VIDEO", runner.screen());
    }

    @Test
    public void doNotShowAgainKeepsItAwayAtTheNextStart() {
        startOn("PROMOTION");
        ((CheckBox) runner.activity.findViewById(R.id.promotional_dont_show_again)).setChecked(true);
        runner.activity.findViewById(R.id.promotional_button2).performClick();
        assertTrue(runner.runUntil(() -> "LIVE".equals(runner.screen()), 2000));

        restart();
        // After the box was ticked, the next start must go straight to LIVE with no promotion.
        startOn("LIVE");
    }

    @Test
    @Config(qualifiers = "sw600dp-land")
    public void tabletShowsItInADialogOverTheDefaultScreen() {
        runner.start();
        OrangeTVPlayer player = runner.activity;
        assertTrue(runner.runUntil(() -> player.promotionDialog != null && player.promotionDialog.isShowing(), 30000));
        // The dialog shows over the splash screen, which stays current until the dialog is closed.
        assertEquals("SPLASH", runner.screen());
        assertTrue(AppRunner.texts(player.promotionDialog.getWindow().getDecorView()).contains("Films every night with the Cinema+ option."));

        // Back is sent as a down and an up event, as a real key press would be. The dialog answers
        // by asking whether to quit the app.
        player.promotionDialog.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        player.promotionDialog.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        runner.runUntil(() -> false, 200);
        AlertDialog quit = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull(quit);
        assertEquals(player.getString(R.string.str_warning_do_you_want_to_quit), ((TextView) quit.findViewById(android.R.id.message)).getText().toString());
        // Declining to quit closes the question and the promotion, and the app goes on to the
        // default screen.
        quit.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        runner.runUntil(() -> false, 200);
        assertTrue(runner.runUntil(() -> "LIVE".equals(runner.screen()), 2000));
    }

    private void startOn(String screen) {
        runner.start();
        // Waits with 30000 as the limit until the given screen is current, then runs 300 more so
        // the screen's own start-up work settles before the test acts.
        assertTrue(runner.runUntil(() -> screen.equals(runner.screen()), 30000));
        runner.runUntil(() -> false, 300);
    }

    private void restart() {
        // Ends the activity's whole life cycle so that the next runner.start builds a fresh one,
        // while the runner's backend state carries over.
        runner.controller.pause().stop().destroy();
    }
}
