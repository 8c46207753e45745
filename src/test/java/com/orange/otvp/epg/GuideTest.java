/*
 * Drives the Guide tab's programme grid against the backend's programmes. openGuide, which every
 * test calls first, starts the app, switches tabs and fires the surface callbacks. The helpers
 * then find the grid's ProgramLayout in the surface's layout root, and the child view, tagged with
 * its Program, that spans the grid's scroll position in a given row. Dragging and tapping go
 * through the decor view in window coordinates, and waitFor advances the main looper clock in 20
 * ms steps while sleeping briefly so the surface thread can run. The tests cover today's first
 * programmes, the day chooser, the details popup and Play, and how a fetched day is stored in
 * TvDatabase and kept on a 304 reply.
 */
package com.orange.otvp.epg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.View;
import android.widget.TextView;

import com.orange.otvp.AppRunner;
import com.orange.otvp.TvDatabase;
import com.orange.owtves.R;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSurfaceView;

/**
 * The Guide tab with the backend stand-in's programmes. Under Robolectric the surface has no canvas, so the grid is
 * read from the view tree EPGSurfaceThread lays out (programme views tagged with their Program).
 */
@RunWith(RobolectricTestRunner.class)
public class GuideTest {
    private AppRunner runner;
    /**
     * Set by openGuide, which must run before any helper below reads it.
     */
    private EPGSurfaceThread surface;

    @After
    public void tearDown() {
        runner.stop();
    }

    /** Starts the app, opens the Guide tab and gives the grid its surface, as the system would. */
    private void openGuide() throws Exception {
        runner = new AppRunner();
        runner.startOnLive();
        runner.activity.getTabHost().setCurrentTabByTag("GUIDE");
        assertTrue(runner.runUntil(() -> "GUIDE".equals(runner.screen()), 5000));
        surface = runner.activity.findViewById(R.id.epg_channel_surface_view);
        // The fake holder keeps the surface callbacks the view registered; each gets
        // surfaceCreated, then a size change with the view's own width and height, the order the
        // system uses.
        ShadowSurfaceView.FakeSurfaceHolder holder = ((ShadowSurfaceView) Shadow.extract(surface)).getFakeSurfaceHolder();
        for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
            callback.surfaceCreated(holder);
        }
        holder.emitSurfaceChanged(0, surface.getWidth(), surface.getHeight());
    }

    private ProgramLayout grid() {
        for (int i = 0; i < surface.layoutRoot.getChildCount(); i++) {
            if (surface.layoutRoot.getChildAt(i) instanceof ProgramLayout) {
                return (ProgramLayout) surface.layoutRoot.getChildAt(i);
            }
        }
        // Thrown when the layout root holds no ProgramLayout yet.
        throw new AssertionError("no programme rows");
    }

    /** The programme view shown in the row at the grid's left edge, or null. */
    private View shownAtLeftEdge(int row) {
        ProgramLayout grid = grid();
        // The first tagged child in the row that spans the scroll position wins: with scrollX 300,
        // a view from 200 to 400 or from 300 to 500 matches, but one from 100 to 300 does not, as
        // its right edge must lie past 300.
        for (int i = 0; i < grid.getChildCount(); i++) {
            View view = grid.getChildAt(i);
            // The surface thread may be changing the rows meanwhile.
            if (view != null && view.getTag() != null && ((Program) view.getTag()).channelIndex == row && view.getLeft() <= grid.getScrollX() && view.getRight() > grid.getScrollX()) {
                return view;
            }
        }
        return null;
    }

    private Program programAtLeftEdge(int row) {
        View view = shownAtLeftEdge(row);
        return view == null ? null : (Program) view.getTag();
    }

    private String titleAtLeftEdge(int row) {
        View view = shownAtLeftEdge(row);
        // epg_short_description is read as the programme's title.
        return view == null ? null : ((TextView) view.findViewById(R.id.epg_short_description)).getText().toString();
    }

    private int onAirX() {
        // Pixels since referenceTime, minus the scroll, give the on-air x within the visible rows:
        // if timeToPixels yields 1200 and scrollX is 1000, x is 200.
        return surface.timeToPixels(System.currentTimeMillis() - surface.referenceTime) - grid().getScrollX();
    }

    /** Drags the grid far to the right, so its left edge shows the start of the day. */
    private void dragToStartOfDay() {
        int[] at = new int[2];
        surface.getLocationInWindow(at);
        float x = at[0] + 150;
        float y = at[1] + 150;
        // All three events share the down time t; MOVE and UP come 20 and 40 ms later.
        long t = SystemClock.uptimeMillis();
        View decor = runner.activity.getWindow().getDecorView();
        // 40000 px: the detector squares the distance in an int.
        decor.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        // 40000 squared is 1,600,000,000, within int range (2,147,483,647); a longer drag such as
        // 50000 would give 2,500,000,000 and overflow.
        decor.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, x + 40000, y, 0));
        decor.dispatchTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_UP, x + 40000, y, 0));
    }

    /** Runs the main looper and lets time pass (grid animations run on the clock) until the condition holds. */
    private boolean waitFor(BooleanSupplier condition, long timeoutMs) throws Exception {
        // Each pass advances the looper clock by 20 ms and sleeps 10 ms of real time, so a 10000
        // ms timeout means up to 500 passes and about 5 s of real waiting.
        for (long waited = 0; waited < timeoutMs; waited += 20) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            if (condition.getAsBoolean()) {
                return true;
            }
            // The real sleep gives the surface thread time to act on what the looper ran.
            Thread.sleep(10);
        }
        return false;
    }

    /** Taps the programme rows at (x, y) relative to their visible top left corner. */
    private void tapGrid(int x, int y) throws Exception {
        int[] at = new int[2];
        surface.getLocationInWindow(at);
        // Window coordinates are the surface's window position, plus the grid's offset inside it,
        // plus the requested point.
        float wx = at[0] + grid().getLeft() + x;
        float wy = at[1] + grid().getTop() + y;
        long t = SystemClock.uptimeMillis();
        View decor = runner.activity.getWindow().getDecorView();
        decor.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, wx, wy, 0));
        decor.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, wx, wy, 0));
        // The surface thread passes the touch to the rows; the tap is confirmed after the double-tap delay.
        Thread.sleep(300);
        // 400 ms of looper time outlasts the double-tap timeout, so the single tap is delivered
        // before the caller checks for a popup.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
    }

    /** What the grid shows, for failure messages. */
    private String state() {
        StringBuilder sb = new StringBuilder("scroll " + surface.scrollX + "," + surface.scrollY + " min " + surface.getMinScrollX() + " ref " + surface.referenceTime + " now " + System.currentTimeMillis() + " date " + ((TextView) runner.activity.findViewById(R.id.epg_button_date)).getText());
        ProgramLayout grid = grid();
        for (int i = 0; i < grid.getChildCount(); i++) {
            View view = grid.getChildAt(i);
            // Untagged or vanished children are skipped, since the rows may change while this
            // runs.
            if (view == null || view.getTag() == null) {
                continue;
            }
            Program p = (Program) view.getTag();
            sb.append("\n ").append(p.channelIndex).append(' ').append(p.title).append(' ').append(p.dateKey).append(' ').append(grid.getChildAt(i).getLeft());
        }
        return sb.toString();
    }

    private static String day(long millis) {
        // Formats in the default time zone as yyyyMMdd, the form compared with Program start times
        // and stored dates.
        return new SimpleDateFormat("yyyyMMdd").format(millis);
    }

    @Test
    public void guideShowsTodaysProgrammesNextToTheChannelLogos() throws Exception {
        openGuide();
        String today = day(System.currentTimeMillis());
        assertTrue(waitFor(() -> shownAtLeftEdge(0) != null, 15000));
        dragToStartOfDay();
        // One row per channel, in the order of the logo column.
        String firsts = "Night replays|Music all night|News overnight";
        assertTrue(state(), waitFor(() -> firsts.equals(titleAtLeftEdge(0) + "|" + titleAtLeftEdge(1) + "|" + titleAtLeftEdge(2)), 10000));
        View first = shownAtLeftEdge(0);
        assertEquals(today, day(((Program) first.getTag()).startTime));
        // The first programme's info line: its span, a further time field and its category,
        // separated by bars.
        assertEquals("00:00 - 06:00 | 06:00 | Magazine", ((TextView) first.findViewById(R.id.epg_info_text)).getText().toString());
        View logos = surface.channelColumn;
        // The logo column is left of the rows and lines up with them, below the time scale.
        assertEquals(logos.getRight(), grid().getLeft());
        assertEquals(grid().getTop(), logos.getTop());
        assertTrue(grid().getTop() > 0);
        // The first logo is tagged with row index 0.
        assertEquals(0, ((LogoListView) logos).getChildAt(0).getTag());
        assertEquals("Today", ((TextView) runner.activity.findViewById(R.id.epg_button_date)).getText().toString());
    }

    @Test
    public void dayChooserShowsTheProgrammesOfAnotherDay() throws Exception {
        openGuide();
        assertTrue(waitFor(() -> shownAtLeftEdge(0) != null, 15000));
        runner.activity.findViewById(R.id.epg_button_date).performClick();
        AlertDialog days = ShadowAlertDialog.getLatestAlertDialog();
        // The day chooser lists eight days; position 2 is taken to be two days after today,
        // matching the EpgDay built below.
        assertEquals(8, days.getListView().getCount());
        String label = days.getListView().getItemAtPosition(2).toString();
        days.getListView().performItemClick(null, 2, 2);
        EpgDay chosen = new EpgDay(runner.activity, System.currentTimeMillis());
        chosen.addDays(2);
        // The request's file name uses EpgDay.toString(), so it names the day the chooser picked.
        assertTrue(waitFor(() -> runner.backend.getRequests().toString().contains("GET /epg/allChannel_" + chosen + ".xml"), 10000));
        assertTrue(label + state(), waitFor(() -> label.equals(((TextView) runner.activity.findViewById(R.id.epg_button_date)).getText().toString()), 5000));
        dragToStartOfDay();
        assertTrue(state(), waitFor(() -> {
            Program shown = programAtLeftEdge(0);
            return shown != null && chosen.toString().equals(day(shown.startTime));
        }, 10000));
        // Rows 0 and 2 are checked; row 1 is left out for the other day.
        assertTrue(waitFor(() -> "Night replays|News overnight".equals(titleAtLeftEdge(0) + "|" + titleAtLeftEdge(2)), 5000));
        // Now and Tonight only apply to today.
        assertFalse(runner.activity.findViewById(R.id.epg_button_now).isEnabled());
    }

    @Test
    public void tapOnAProgrammeOpensItsDetailsAndPlayStartsTheChannel() throws Exception {
        openGuide();
        assertTrue(waitFor(() -> shownAtLeftEdge(0) != null, 15000));
        dragToStartOfDay();
        assertTrue(state(), waitFor(() -> "Night replays".equals(titleAtLeftEdge(0)), 10000));
        // x 10 is just inside the left edge; y is the middle of row 0, shifted by the vertical
        // scroll.
        tapGrid(10, surface.rowHeight / 2 - surface.scrollY);
        assertTrue(waitFor(() -> ShadowDialog.getLatestDialog() != null, 3000));
        Dialog popup = ShadowDialog.getLatestDialog();
        assertEquals("Night replays", ((TextView) popup.findViewById(R.id.epg_program_title)).getText().toString());
        // Unlike the grid cell, the popup's info text has no category.
        assertEquals("00:00 - 06:00 | 06:00", ((TextView) popup.findViewById(R.id.epg_info_text)).getText().toString());
        assertEquals("The best of the week's programmes.", ((TextView) popup.findViewById(R.id.epg_long_description)).getText().toString());
        popup.cancel();
        // Runs the looper briefly so the cancel is processed before the Now button is used.
        waitFor(() -> true, 100);

        // The programme on air: its popup offers Play, which starts the channel.
        runner.activity.findViewById(R.id.epg_button_now).performClick();
        // The surface thread takes the scroll up later: wait until it has, and has ended with the time on air shown.
        assertTrue(state(), waitFor(() -> !surface.getSurfaceHandler().hasMessages(LayoutMessageType.NOW.ordinal())
                && surface.scroller.isFinished() && onAirX() >= 0 && onAirX() < grid().getWidth(), 5000));
        // The x where the current time falls, already inside the grid because of the wait above.
        int x = onAirX();
        tapGrid(x, surface.rowHeight / 2 - surface.scrollY);
        // A dialog other than the first popup must appear, as the cancelled one stays the latest
        // until another opens.
        assertTrue(state(), waitFor(() -> ShadowDialog.getLatestDialog() != popup && ShadowDialog.getLatestDialog() != null, 3000));
        View play = ShadowDialog.getLatestDialog().findViewById(R.id.epg_play_button);
        assertEquals(View.VISIBLE, play.getVisibility());
        play.performClick();
        assertTrue(runner.runUntil(() -> "VIDEO".equals(runner.screen()), 5000));
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals("com.orange.otvp.VideoActivity", started.getComponent().getClassName());
        // 101 is the channel of row 0, the same as in its stored rows.
        assertEquals(101, started.getIntExtra("chaineId", -1));
    }

    /**
     * Each stored programme becomes channel|title|category|level|date; an empty cursor gives an
     * empty list, since isAfterLast is true at once.
     */
    private static List<String> storedRows(String day) {
        List<String> rows = new ArrayList<>();
        Cursor c = TvDatabase.getEpgForDate(day);
        for (c.moveToFirst(); !c.isAfterLast(); c.moveToNext()) {
            rows.add(c.getInt(c.getColumnIndex("chaineId")) + "|" + c.getString(c.getColumnIndex("title")) + "|"
                    + c.getString(c.getColumnIndex("category")) + "|" + c.getString(c.getColumnIndex("level")) + "|"
                    + c.getString(c.getColumnIndex("date")));
        }
        c.close();
        return rows;
    }

    @Test
    public void aFetchedDayIsStoredWithoutUnknownChannelsAndKeptOnNotModified() throws Exception {
        openGuide();
        String today = day(System.currentTimeMillis());
        assertTrue(waitFor(() -> shownAtLeftEdge(0) != null, 15000));
        // Stored in the programme's own columns; the stand-in's channel 199 is in no service plan.
        assertTrue(waitFor(() -> storedRows(today).toString().contains("106|"), 10000));
        List<String> rows = storedRows(today);
        assertTrue(rows.toString(), rows.contains("101|Night replays|Magazine|All audiences|" + today));
        Set<String> channels = new HashSet<>();
        for (String row : rows) {
            channels.add(row.substring(0, row.indexOf('|')));
        }
        // Exactly the six plan channels; a row for 199 would add a seventh entry.
        assertEquals(Set.of("101", "102", "103", "104", "105", "106"), channels);

        // Half an hour later, going back to today asks the server again with If-Modified-Since; its 304 keeps the
        // stored programmes.
        TvDatabase.saveEpgStatus(today, System.currentTimeMillis() - 31 * 60 * 1000);
        runner.activity.findViewById(R.id.epg_button_date).performClick();
        // Position 1 is another day; the wait below holds until row 0 shows a programme not dated
        // today, so the grid has left today.
        ShadowAlertDialog.getLatestAlertDialog().getListView().performItemClick(null, 1, 1);
        assertTrue(waitFor(() -> {
            Program shown = programAtLeftEdge(0);
            return shown != null && !today.equals(shown.dateKey);
        }, 10000));
        runner.activity.findViewById(R.id.epg_button_date).performClick();
        // Position 0 is today again, which leads to the conditional request.
        ShadowAlertDialog.getLatestAlertDialog().getListView().performItemClick(null, 0, 0);
        // The backend records the request lines it answered with 304.
        assertTrue(waitFor(() -> runner.backend.getNotModifiedReplies().contains("GET /epg/allChannel_" + today + ".xml"), 10000));
        dragToStartOfDay();
        assertTrue(state(), waitFor(() -> "Night replays".equals(titleAtLeftEdge(0)), 10000));
        assertEquals(today, programAtLeftEdge(0).dateKey);
        // The stored rows are identical to those read before the 304.
        assertEquals(rows, storedRows(today));
    }
}
