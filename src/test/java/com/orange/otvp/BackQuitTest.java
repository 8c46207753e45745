/*
 * Checks how the Back key walks the screen history. From the More tab, each Back pops one pushed
 * screen. Only at a tab's root screen does Back show the quit question: the positive button
 * finishes the activity with result 1, and the negative button keeps it running. Each test starts
 * the app on Live, moves to the tab at index 3, and stops the runner afterwards so nothing carries
 * into the next test.
 */
package com.orange.otvp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.view.KeyEvent;
import android.widget.ListView;
import android.widget.TextView;

import com.orange.owtves.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** Back walks the screens back, then asks to quit. */
@RunWith(RobolectricTestRunner.class)
public class BackQuitTest {
    private AppRunner runner;

    @Before
    public void setUp() throws Exception {
        runner = new AppRunner();
        runner.startOnLive();
        // Index 3 is the tab whose root screen is MORE, the screen the tests back out to.
        runner.activity.getTabWidget().getChildAt(3).performClick();
    }

    @After
    public void tearDown() {
        runner.stop();
    }

    @Test
    public void backWalksPushedScreensThenAsksToQuit() {
        openMoreItem(2, "TV_PACKS");
        ListView packs = runner.activity.findViewById(R.id.tvguide_theme_list_view);
        assertTrue(runner.runUntil(() -> packs.getChildCount() > 1, 5000));
        packs.performItemClick(packs.getChildAt(1), 1, packs.getItemIdAtPosition(1));
        assertTrue(runner.runUntil(() -> "FILTEREDGRID".equals(runner.screen()), 2000));

        // This may be null; it is kept to prove that the two Backs through pushed screens open no
        // dialog.
        AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
        back();
        assertEquals("TV_PACKS", runner.screen());
        back();
        assertEquals("MORE", runner.screen());
        assertSame(before, ShadowAlertDialog.getLatestAlertDialog());
        back();
        // At the root, Back stays on MORE and shows the quit question instead of leaving.
        assertEquals("MORE", runner.screen());
        AlertDialog quit = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(quit.isShowing());
        assertEquals(runner.activity.getString(R.string.str_warning_do_you_want_to_quit),
                ((TextView) quit.findViewById(android.R.id.message)).getText().toString());
        quit.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        runner.runUntil(() -> false, 200);
        assertTrue(runner.activity.isFinishing());
        // Result code 1 is the result that the positive button leaves on the activity.
        assertEquals(1, shadowOf((Activity) runner.activity).getResultCode());
    }

    @Test
    public void anotherTabStartsANewHistory() {
        openMoreItem(4, "ABOUT");
        // Switching tabs drops the More tab's history, so the first Back on GUIDE already asks to
        // quit.
        runner.activity.getTabWidget().getChildAt(1).performClick();
        assertEquals("GUIDE", runner.screen());
        back();
        assertEquals("GUIDE", runner.screen());
        AlertDialog quit = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(quit.isShowing());
        quit.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        runner.runUntil(() -> false, 200);
        assertFalse(runner.activity.isFinishing());
    }

    private void openMoreItem(int position, String screen) {
        ListView list = runner.activity.findViewById(R.id.more_list_view);
        // A null view and id 0 are passed, so the test relies on the position alone to choose the
        // item.
        list.performItemClick(null, position, 0);
        assertTrue(runner.runUntil(() -> screen.equals(runner.screen()), 2000));
    }

    private void back() {
        // The key goes straight to the activity's onKeyDown, then the looper gets 300 ms for the
        // work that the key posts.
        runner.activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        runner.runUntil(() -> false, 300);
    }
}
