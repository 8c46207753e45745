package com.orange.otvp.epg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.orange.otvp.AppRunner;

import java.time.Duration;
import java.util.TimeZone;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The guide data's life around the Live tab: stopping while a day is loading, and the day rollover. */
@RunWith(RobolectricTestRunner.class)
public class GuideLifecycleTest {
    private AppRunner runner;

    @After
    public void tearDown() {
        runner.stop();
    }

    private EpgManager startOnLive() throws Exception {
        runner = new AppRunner();
        runner.startOnLive();
        EpgManager epg = EpgManager.getInstance();
        assertTrue(runner.runUntil(() -> epg.state == LoadState.READY, 10000));
        return epg;
    }

    @Test
    public void stopReturnsWhileADaysRequestIsNeverAnswered() throws Exception {
        EpgManager epg = startOnLive();
        // The service's request thread is paused (ActivityHelper's message 30), so the day's request gets no answer.
        epg.service.pauseRequests();
        try {
            EpgDay day = new EpgDay(runner.activity, System.currentTimeMillis());
            day.addDays(2);
            epg.queryPrograms(day);
            assertTrue(runner.runUntil(() -> epg.state == LoadState.QUERYING, 5000));
            // What releaseResources does on the UI thread when the app closes.
            Thread closing = new Thread(() -> epg.stop(AbortPolicy.ABORT_CURRENT_REQUEST));
            closing.setDaemon(true);
            closing.start();
            closing.join(5000);
            assertFalse("stop() still waiting for the helper thread", closing.isAlive());
        } finally {
            epg.service.resumeRequests();
        }
    }

    @Test
    public void afterMidnightTheLiveTabLoadsTheNewDay() throws Exception {
        EpgManager epg = startOnLive();
        TimeZone zone = TimeZone.getDefault();
        try {
            // The wall clock the app reads passes midnight: the same instant in a zone where it is already the next
            // day (or, early in the UTC day, still the previous one).
            long now = System.currentTimeMillis();
            String today = new EpgDay(runner.activity, now).toString();
            TimeZone.setDefault(TimeZone.getTimeZone("GMT+14:00"));
            if (today.equals(new EpgDay(runner.activity, now).toString())) {
                TimeZone.setDefault(TimeZone.getTimeZone("GMT-12:00"));
            }
            String newDay = new EpgDay(runner.activity, now).toString();
            // The Live tab checks the day every 5 seconds.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
            assertTrue(runner.backend.getRequests().toString(), runner.runUntil(() -> runner.backend.getRequests().toString().contains("GET /epg/allChannel_" + newDay + ".xml"), 10000));
            assertEquals(newDay, epg.getCurrentDate().toString());
        } finally {
            TimeZone.setDefault(zone);
        }
    }
}
