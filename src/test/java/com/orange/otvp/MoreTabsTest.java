/*
 * Drives the app's More tab with Robolectric. setUp starts the app on Live through AppRunner, taps
 * the fourth tab and waits for the More list's five rows, so every test starts from that screen.
 * Edit mode is opened through the options menu item titled with the modify string. Rows are
 * reordered by synthetic touch drags on their handles, and the tab bar is read back as trimmed
 * label texts. tearDown stops the runner and then gives AppContext back the value it held before
 * setUp.
 */
package com.orange.otvp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TabWidget;
import android.widget.TextView;

import com.orange.owtves.R;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenu;

/** The More tab: its list opens screens, and its edit mode (menu "modify") reorders the tab bar. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MoreTabsTest {
    private AppRunner runner;
    /**
     * The value AppContext.use returned when this test's application was installed; tearDown
     * passes it back to AppContext.use.
     */
    private Object appContext;

    @Before
    public void setUp() throws Exception {
        // AppPreferences' singleton outlives one test's application: it reads this test's settings, as on a device.
        appContext = AppContext.use(RuntimeEnvironment.getApplication());
        runner = new AppRunner();
        startApp();
        // Child 3 is More in the default tab order TV, Guide, Catch-up, More, which the tab label
        // assertions below confirm.
        runner.activity.getTabWidget().getChildAt(3).performClick();
        assertEquals("MORE", runner.screen());
        ListView list = runner.activity.findViewById(R.id.more_list_view);
        // Rows appear asynchronously, so wait up to 2000 ms for all five; the tests address rows
        // by child index, which needs them laid out.
        assertTrue(runner.runUntil(() -> list.getChildCount() == 5, 2000));
    }

    @After
    public void tearDown() throws Exception {
        runner.stop();
        AppContext.use(appContext);
    }

    @Test
    public void moreItemOpensItsScreen() {
        ListView list = runner.activity.findViewById(R.id.more_list_view);
        // Row 4 is the last of the five and carries the about title; clicking it must switch the
        // tab's content to the ABOUT screen while the tab host itself stays on MORE.
        assertEquals(runner.activity.getString(R.string.str_title_about), ((TextView) list.getChildAt(4).findViewById(R.id.text_item_title)).getText());
        list.performItemClick(list.getChildAt(4), 4, list.getItemIdAtPosition(4));
        assertTrue(runner.runUntil(() -> "ABOUT".equals(runner.screen()), 2000));
        assertEquals("About", ((TextView) runner.activity.findViewById(R.id.title_text)).getText().toString());
        assertEquals("MORE", runner.activity.getTabHost().getCurrentTabTag());
        assertTrue(runner.tabTexts().contains("Customer care: 3900"));
    }

    @Test
    public void newTabOrderLastsAcrossARestart() throws Exception {
        MoreEditListView edit = enterEditMode();
        // texts joins view texts with newlines; turning them into bars gives a one-line list: the
        // header row, then the four entries the user can order, with Channels available but not on
        // the bar.
        assertEquals("Drag the items to choose your tabs|TV|Guide|Catch-up|Channels|", AppRunner.texts(edit).replace('\n', '|'));
        // Row 0 is the header, so dragging row 4 (Channels) onto row 1 (TV) puts Channels first
        // and pushes the other three down, as the next assertion shows.
        drag(edit, 4, 1);
        assertEquals("Drag the items to choose your tabs|Channels|TV|Guide|Catch-up|", AppRunner.texts(edit).replace('\n', '|'));
        runner.activity.findViewById(R.id.otvp_more_edit_ok_button).performClick();
        // A condition that is never true makes runUntil a plain 300 ms run of queued work, letting
        // the OK handler rebuild the tabs.
        runner.runUntil(() -> false, 300);
        // Only the first three edit entries become tabs and More stays last, so Catch-up leaves
        // the bar and, per the next assertion, heads the More tab's own texts.
        assertEquals("[Channels, TV, Guide, More]", tabLabels().toString());
        assertEquals("MORE", runner.activity.getTabHost().getCurrentTabTag());
        assertTrue(runner.tabTexts().startsWith("Catch-up"));

        // Taking the activity through its whole lifecycle and starting again shows the order was
        // stored, not just held by the live views.
        runner.controller.pause().stop().destroy();
        startApp();
        assertEquals("[Channels, TV, Guide, More]", tabLabels().toString());
        runner.activity.getTabWidget().getChildAt(0).performClick();
        // The first tab is now Channels, whose screen reports itself as GRID.
        assertEquals("GRID", runner.screen());
    }

    @Test
    public void cancelOrBackInEditModeKeepsTheOrder() {
        MoreEditListView edit = enterEditMode();
        drag(edit, 4, 1);
        runner.activity.findViewById(R.id.otvp_more_edit_cancel_button).performClick();
        // Cancel closes the edit list and leaves the default tab order, even though a drag was
        // made.
        assertEquals(View.GONE, runner.activity.findViewById(R.id.more_edit_list_view).getVisibility());
        assertEquals("[TV, Guide, Catch-up, More]", tabLabels().toString());

        edit = enterEditMode();
        drag(edit, 1, 3);
        // Back while editing acts like cancel: the screen stays MORE and the edit list closes.
        runner.activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals("MORE", runner.screen());
        assertEquals(View.GONE, runner.activity.findViewById(R.id.more_edit_list_view).getVisibility());
        edit = enterEditMode();
        // Re-entering edit mode shows the stored order, so the drag made before Back was
        // discarded.
        assertEquals("Drag the items to choose your tabs|TV|Guide|Catch-up|Channels|", AppRunner.texts(edit).replace('\n', '|'));
        assertEquals("[TV, Guide, Catch-up, More]", tabLabels().toString());
    }

    private void startApp() {
        runner.startOnLive();
    }

    private MoreEditListView enterEditMode() {
        RoboMenu menu = new RoboMenu(runner.activity);
        // A RoboMenu filled by onPrepareOptionsMenu holds the items a user would see; item id 3
        // must be the modify entry before it is selected.
        runner.activity.onPrepareOptionsMenu(menu);
        assertEquals(runner.activity.getString(R.string.str_menu_modify), menu.findItem(3).getTitle().toString());
        runner.activity.onOptionsItemSelected(menu.findItem(3));
        // Give the edit list 300 ms to be shown and laid out before it is returned.
        runner.runUntil(() -> false, 300);
        return runner.activity.findViewById(R.id.otvp_more_edit_list_view_list);
    }

    /** Drags the row at position "from" by its handle and drops it over the row at position "to". */
    private void drag(MoreEditListView edit, int from, int to) {
        View row = edit.getChildAt(from);
        View handle = row.findViewById(R.id.otvp_more_edit_item_dragger);
        // The touch starts at the centre of the row's drag handle, horizontally, and at the row's
        // vertical centre.
        float x = handle.getLeft() + handle.getWidth() / 2f;
        float y = row.getTop() + row.getHeight() / 2f;
        // The drop point lies 10 px past the target row's top when dragging up, or 10 px past its
        // bottom when dragging down. Example: a target row with top 100 and height 50, reached
        // from above, gives 160.
        float target = edit.getChildAt(to).getTop() + (to < from ? 10 : edit.getChildAt(to).getHeight() + 10);
        long t = SystemClock.uptimeMillis();
        edit.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        for (int k = 1; k <= 10; k++) {
            // Ten moves, 20 ms apart in both event time and looper time, step the finger evenly;
            // move k reaches y + (target - y) * k / 10.
            edit.dispatchTouchEvent(MotionEvent.obtain(t, t + k * 20, MotionEvent.ACTION_MOVE, x, y + (target - y) * k / 10f, 0));
            runner.runUntil(() -> false, 20);
        }
        edit.dispatchTouchEvent(MotionEvent.obtain(t, t + 300, MotionEvent.ACTION_UP, x, target, 0));
        // Let the list settle and apply the drop before the caller reads its rows.
        runner.runUntil(() -> false, 300);
    }

    private List<String> tabLabels() {
        TabWidget tabs = runner.activity.getTabWidget();
        List<String> labels = new ArrayList<>();
        for (int i = 0; i < tabs.getChildCount(); i++) {
            // Each tab's text is trimmed so the label compares without surrounding whitespace.
            labels.add(AppRunner.texts(tabs.getChildAt(i)).trim());
        }
        return labels;
    }
}
