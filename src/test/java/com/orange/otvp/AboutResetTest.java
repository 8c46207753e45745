/*
 * Exercises the About screen, which is opened from the fourth tab and the fifth entry of the More
 * list. One test covers its texts and back navigation, the other its reset of the app. setUp swaps
 * in a fresh AppContext and saves the previous one, which tearDown restores after stopping the
 * runner. runUntil with a condition that never holds just lets the app run for the full time
 * given.
 */
package com.orange.otvp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.orange.owtves.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/** The About screen, reached from the More list, and its reset of the app. */
@RunWith(RobolectricTestRunner.class)
public class AboutResetTest {
    private AppRunner runner;
    private Object appContext;

    @Before
    public void setUp() throws Exception {
        // The previous context is kept so tearDown can put it back for the following tests.
        appContext = AppContext.use(RuntimeEnvironment.getApplication());
        runner = new AppRunner();
        runner.startOnLive();
        runner.activity.getTabWidget().getChildAt(3).performClick();
        ListView list = runner.activity.findViewById(R.id.more_list_view);
        list.performItemClick(null, 4, 0);
        // The About screen must be shown within 2000, or setUp fails.
        assertTrue(runner.runUntil(() -> "ABOUT".equals(runner.screen()), 2000));
    }

    @After
    public void tearDown() throws Exception {
        runner.stop();
        AppContext.use(appContext);
    }

    @Test
    public void aboutShowsTextVersionAndLegalMentions() {
        assertEquals("TV Player|Version 1.0a.0a|TV on your phone. Customer care: 3900 (free from a mobile).|Legal mentions|Reset the application|",
                runner.tabTexts().replace('\n', '|'));
        runner.activity.findViewById(R.id.about_list).performClick();
        runner.runUntil(() -> false, 200);
        assertEquals("Legal mentions", title());
        assertEquals(View.VISIBLE, runner.activity.findViewById(R.id.about_view_scroller2).getVisibility());
        assertEquals(View.GONE, runner.activity.findViewById(R.id.about_view_scroller).getVisibility());

        back();
        assertEquals("About", title());
        assertEquals(View.VISIBLE, runner.activity.findViewById(R.id.about_view_scroller).getVisibility());
        back();
        assertEquals("MORE", runner.screen());
    }

    @Test
    public void resetClearsTheStoredChannelsAndRestartsTheApp() throws Exception {
        runner.activity.findViewById(R.id.about_button_initialize_application).performClick();
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(runner.activity.getString(R.string.str_about_initialize_confirmation),
                ((TextView) confirm.findViewById(android.R.id.message)).getText().toString());
        // A non-zero count here is what makes the zero after the reset meaningful.
        assertTrue(channelCount() > 0);
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Confirming the reset must finish the activity and start a new one, whose intent is kept
        // so the restart can be replayed.
        assertTrue(runner.runUntil(() -> runner.activity.isFinishing(), 10000));
        Intent restart = shadowOf((Activity) runner.activity).getNextStartedActivity();
        assertEquals(OrangeTVPlayer.class.getName(), restart.getComponent().getClassName());
        // The old activity is fully destroyed before the database and preferences are checked.
        runner.controller.pause().stop().destroy();

        assertEquals(0, channelCount());
        assertFalse(RuntimeEnvironment.getApplication().getSharedPreferences("_prefs", Context.MODE_PRIVATE).contains("tab1"));

        // The first line of the expected row for channel 103 must appear once the restarted app
        // reaches LIVE, which shows the channels were loaded again.
        String news = AppRunner.onAirRow("103").split("\n")[0];
        OrangeTVPlayer again = Robolectric.buildActivity(OrangeTVPlayer.class, restart).setup().get();
        assertTrue(runner.runUntil(() -> "LIVE".equals(again.currentScreenArgs.getString("screen_id"))
                && AppRunner.texts(again.getTabHost().getTabContentView()).contains(news), 30000));
        again.finish();
    }

    private int channelCount() {
        // Opens its own handle on the database, reads the channel count through the static query,
        // and closes the handle again.
        TvDatabase db = new TvDatabase(RuntimeEnvironment.getApplication());
        db.openDatabase("epgdatabase.db");
        int count = TvDatabase.getAllChannels().getCount();
        db.closeDatabase();
        return count;
    }

    private void back() {
        // Sends only the key-down event, then lets the app run so the screen change takes effect.
        runner.activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        runner.runUntil(() -> false, 200);
    }

    private String title() {
        return ((TextView) runner.activity.findViewById(R.id.title_text)).getText().toString();
    }
}
