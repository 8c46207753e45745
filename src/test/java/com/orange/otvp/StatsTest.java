package com.orange.otvp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.orange.owtves.R;

import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;

/** Usage statistics: events recorded by the screens, sent in batches to the service plan's statistics address. */
@RunWith(RobolectricTestRunner.class)
public class StatsTest {
    private static final String TIME = "\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d";
    private AppRunner runner;

    @Before
    public void setUp() {
        // The app's own exit sequence, as after an earlier run: a statistics run left started by an earlier test in
        // this JVM ends, and the next first check sends only what was recorded before now.
        StatEnabler.getInstance().stop();
        StatEnabler.getInstance().resetSessionFlag();
        AppPreferences.getInstance().saveSessionEndTime();
        StatEnabler.getInstance().close();
    }

    @After
    public void tearDown() {
        runner.stop();
    }

    private static boolean has(List<String> lines, String regex) {
        return lines.stream().anyMatch(l -> l.matches(regex));
    }

    private static ListView liveList(View view) {
        if (view instanceof LiveListView) {
            return (ListView) view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            ListView found = liveList(((ViewGroup) view).getChildAt(i));
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** The user opens the app, moves from the Live tab to the More tab and leaves the app. */
    private void openAndMoveToMore() {
        runner.startOnLive();
        runner.activity.getTabWidget().getChildTabViewAt(3).performClick();
        assertEquals("MORE", runner.screen());
        runner.controller.pause();
    }

    /** The session ends as the app ends it when quitting, then the next run's first check (the timer's call) runs. */
    private static void nextRunFirstCheck() throws InterruptedException {
        Thread.sleep(5);
        StatEnabler.getInstance().resetSessionFlag();
        AppPreferences.getInstance().saveSessionEndTime();
        StatEnabler.getInstance().call();
    }

    @Test
    public void screenChangesAndPlayingAreRecordedAndSentInABatch() throws Exception {
        runner = new AppRunner();
        runner.start();
        assertTrue(runner.runUntil(() -> "LIVE".equals(runner.screen())
                && liveList(runner.activity.getTabHost().getTabContentView()) != null, 30000));
        // The user plays the first channel of the Live list (the player is asked for), then moves to the More tab.
        ListView list = liveList(runner.activity.getTabHost().getTabContentView());
        View row = list.getChildAt(0);
        String channelId = String.valueOf(((LiveChannelTag) row.getTag()).channelId);
        list.performItemClick(row, list.getFirstVisiblePosition(), list.getItemIdAtPosition(list.getFirstVisiblePosition()));
        ShadowActivity main = Shadow.extract(runner.activity);
        assertTrue(runner.runUntil(() -> main.peekNextStartedActivityForResult() != null, 10000));
        runner.activity.getTabWidget().getChildTabViewAt(3).performClick();
        assertEquals("MORE", runner.screen());
        runner.controller.pause();

        nextRunFirstCheck();
        List<String> lines = runner.backend.getStatLines();
        // access_to_screen is zone 1, page 5, action 5 in xml/stats, with the screen's statistics name.
        assertTrue(lines.toString(), has(lines, "GPRS;" + TIME + ";;100;1;5;5;live;"));
        assertTrue(lines.toString(), has(lines, "GPRS;" + TIME + ";;100;1;5;5;more;"));
        // access_to_live_video (1, 6, 6): the channel and the screen it was played from.
        assertTrue(lines.toString(), has(lines, "GPRS;" + TIME + ";;100;1;6;6;" + channelId + ";live"));
        String header = runner.backend.getStatHeaders().get(runner.backend.getStatHeaders().size() - 1);
        assertTrue(header, header.matches(runner.activity.getString(R.string.app_name) + ";"
                + runner.activity.getString(R.string.app_ver) + ";\\d+;" + TIME));
    }

    @Test
    public void refusedBatchIsKeptForTheNextSend() throws Exception {
        runner = new AppRunner();
        runner.backend.setStatsRefused(true);
        openAndMoveToMore();
        nextRunFirstCheck();
        assertTrue(runner.backend.getRequests().contains("POST /stats"));
        assertTrue(runner.backend.getStatLines().isEmpty());

        // The statistics service is back for the next run.
        runner.backend.setStatsRefused(false);
        nextRunFirstCheck();
        List<String> lines = runner.backend.getStatLines();
        assertTrue(lines.toString(), has(lines, "GPRS;" + TIME + ";;100;1;5;5;live;"));
        assertTrue(lines.toString(), has(lines, "GPRS;" + TIME + ";;100;1;5;5;more;"));
    }
}
