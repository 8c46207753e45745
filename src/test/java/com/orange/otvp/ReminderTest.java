package com.orange.otvp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.IBinder;
import android.view.SurfaceHolder;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.orange.otvp.epg.Container;
import com.orange.otvp.epg.EPGSurfaceThread;
import com.orange.otvp.epg.EpgManager;
import com.orange.otvp.epg.Program;
import com.orange.owtves.R;
import com.orange.owtves.SplashScreen;

import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSurfaceView;

/** Reminders set from the guide's programme popup, their alarm, and the otvp:// link or channelid extra opening a channel. */
@RunWith(RobolectricTestRunner.class)
public class ReminderTest {
    /**
     * Built anew by each test's call to start and stopped in tearDown.
     */
    private AppRunner runner;

    @After
    public void tearDown() {
        runner.stop();
    }

    /**
     * A null intent takes the runner's normal start and waits for LIVE. With an intent, the splash
     * screen is built from that intent and the method returns at once, because those tests wait
     * for playback instead of a screen.
     */
    private void start(Intent intent) throws Exception {
        runner = new AppRunner();
        if (intent == null) {
            runner.start();
        } else {
            // Launched with its own intent, the binding AppRunner set up is not found here (after another test in
            // the same JVM): the host's part is done again.
            Application app = RuntimeEnvironment.getApplication();
            // The provider service is created for real and its binder taken from onBind.
            // Registering it with the shadow application lets the app's bindService call reach it.
            IBinder binder = Robolectric.buildService(EPGContentProvider.class).create().get().onBind(null);
            shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, EPGContentProvider.class), binder);
            // setup takes the activity through create, start and resume with the given intent as
            // its launch intent.
            runner.controller = Robolectric.buildActivity(SplashScreen.class, intent).setup();
            runner.activity = runner.controller.get();
            return;
        }
        // Waits with 30000 as the limit until the live screen is current.
        assertTrue(runner.runUntil(() -> "LIVE".equals(runner.screen()), 30000));
    }

    private ShadowActivity player() {
        return shadowOf((Activity) runner.activity);
    }

    private ShadowAlarmManager alarms() {
        return shadowOf((AlarmManager) runner.activity.getSystemService(Context.ALARM_SERVICE));
    }

    /** Opens the guide, taps the latest coming programme of Une (101) and sets a reminder 15 minutes before it. */
    private Program setReminderFromGuide() {
        runner.activity.getTabHost().setCurrentTabByTag("GUIDE");
        assertTrue(runner.runUntil(() -> "GUIDE".equals(runner.screen()), 5000));
        // Robolectric's fake holder keeps the callbacks the guide registered. Calling
        // surfaceCreated on each of them and emitting surfaceChanged with the view's size stands
        // in for a real surface becoming ready, which the guide needs before it fills its grid.
        EPGSurfaceThread surface = runner.activity.findViewById(R.id.epg_channel_surface_view);
        ShadowSurfaceView.FakeSurfaceHolder holder = ((ShadowSurfaceView) Shadow.extract(surface)).getFakeSurfaceHolder();
        for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
            callback.surfaceCreated(holder);
        }
        holder.emitSurfaceChanged(0, surface.getWidth(), surface.getHeight());
        // A one-element array lets the lambda below keep the best programme found between calls.
        Program[] latest = new Program[1];
        BooleanSupplier coming = () -> {
            // The guide's worker fills the lists meanwhile: a read that meets it is tried again.
            try {
                for (Object list : EpgManager.getInstance().programLists) {
                    for (Object o : (List<?>) list) {
                        Program p = (Program) o;
                        // Keeps the latest start for channel 101 over every list, so a programme
                        // is only replaced by a strictly later one.
                        if (p.channelId == 101 && (latest[0] == null || p.startTime > latest[0].startTime)) {
                            latest[0] = p;
                        }
                    }
                }
            } catch (java.util.ConcurrentModificationException e) {
                return false;
            }
            // Sixteen minutes leaves room for a reminder 15 minutes before the start. For example,
            // a start 20 minutes ahead counts as coming, while one 10 minutes ahead does not.
            return latest[0] != null && latest[0].startTime > System.currentTimeMillis() + 16 * 60000L;
        };
        // Stops waiting as soon as any programme of 101 is known, even a past one, so the next
        // step can tell an empty guide from a day with no programme still to come.
        assertTrue("no programme in the guide", runner.runUntil(() -> coming.getAsBoolean() || latest[0] != null, 20000));
        if (!coming.getAsBoolean()) {
            // Late in the evening today has no coming programme left: tomorrow, from the day chooser.
            runner.activity.findViewById(R.id.epg_button_date).performClick();
            // Item 1 of the day chooser is the day after the one shown.
            ShadowAlertDialog.getLatestAlertDialog().getListView().performItemClick(null, 1, 1);
            assertTrue("no coming programme in the guide", runner.runUntil(coming, 20000));
        }
        View v = surface;
        // The tap handler lives on the Container holding the surface, so the view tree is climbed
        // until it is reached.
        while (!(v instanceof Container)) {
            v = (View) v.getParent();
        }
        // What the grid sends on a tap on the programme.
        ((Container) v).showProgramDialog(latest[0], 10, 10);
        // Running 200 lets the popup show before it is read as the latest dialog.
        runner.runUntil(() -> false, 200);
        Dialog popup = ShadowDialog.getLatestDialog();
        popup.findViewById(R.id.epg_reminder_button).performClick();
        runner.runUntil(() -> false, 200);
        AlertDialog choices = ShadowAlertDialog.getLatestAlertDialog();
        ListView list = choices.getListView();
        // Item 2 must be the 15-minute choice; the alarm checks rely on that offset.
        assertEquals(runner.activity.getString(R.string.REMINDER_15_MINUTES_BEFORE), list.getAdapter().getItem(2));
        // Clicking with the item's real view checks that row in the list, and the positive button
        // then confirms the checked choice.
        list.performItemClick(list.getAdapter().getView(2, null, list), 2, 2);
        choices.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        runner.runUntil(() -> false, 200);
        return latest[0];
    }

    /** The alarm fires: the system delivers its broadcast to the manifest's ReminderManager. */
    private void fire(ShadowAlarmManager.ScheduledAlarm alarm) throws Exception {
        // Sending the alarm's PendingIntent delivers the same broadcast the system would send at
        // the trigger time. Running 300 afterwards lets the receiver and any UI it opens finish.
        alarm.operation.send();
        runner.runUntil(() -> false, 300);
    }

    private void assertPlays(int channelId) {
        // Popping the next launch means an earlier launch still in the queue would be read here
        // instead. That is why tests drain the queue before the step under check.
        ShadowActivity.IntentForResult video = player().getNextStartedActivityForResult();
        assertNotNull("no playback started", video);
        assertEquals("com.orange.otvp.VideoActivity", video.intent.getComponent().getClassName());
        assertEquals(channelId, video.intent.getIntExtra("chaineId", -1));
    }

    @Test
    public void reminderFromTheGuideSchedulesItsAlarmBeforeTheStart() throws Exception {
        start(null);
        Program program = setReminderFromGuide();
        ShadowAlarmManager.ScheduledAlarm alarm = alarms().getNextScheduledAlarm();
        assertEquals(AlarmManager.RTC_WAKEUP, alarm.getType());
        // The trigger is the start less 15 minutes in milliseconds. For example, a start at
        // 3,600,000 gives 2,700,000.
        assertEquals(program.startTime - 15 * 60000L, alarm.getTriggerAtMs());
        assertTrue(ReminderManager.hasReminder(program.programId));

        // Only the offsets that still fall before the start are offered.
        Program soon = new Program(program);
        // A start 20 minutes ahead leaves exactly three choices, with 15 minutes before as the
        // last of them.
        soon.startTime = System.currentTimeMillis() + 20 * 60000L;
        ReminderManager.getInstance().showReminderChoices(soon);
        ListView list = ShadowAlertDialog.getLatestAlertDialog().getListView();
        assertEquals(3, list.getAdapter().getCount());
        assertEquals(runner.activity.getString(R.string.REMINDER_15_MINUTES_BEFORE), list.getAdapter().getItem(2));
    }

    @Test
    public void alarmWhileTheAppIsAwayPostsANotificationOpeningTheChannel() throws Exception {
        start(null);
        Program program = setReminderFromGuide();
        ShadowAlarmManager.ScheduledAlarm alarm = alarms().getNextScheduledAlarm();
        // Pausing and stopping the main activity puts the app in the background before the alarm
        // fires.
        runner.controller.pause().stop();
        fire(alarm);
        NotificationManager manager = (NotificationManager) runner.activity.getSystemService(Context.NOTIFICATION_SERVICE);
        List<Notification> posted = shadowOf(manager).getAllNotifications();
        assertEquals(1, posted.size());
        Notification notification = posted.get(0);
        assertEquals(R.layout.reminder_notification, notification.contentView.getLayoutId());
        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals("com.orange.owtves.SplashScreen", tap.getComponent().getClassName());
        assertEquals("otvp://id=" + program.channelId, tap.getDataString());
        // A fired reminder is no longer kept.
        assertFalse(ReminderManager.hasReminder(program.programId));
    }

    @Test
    public void alarmWhileTheAppIsOpenShowsAnAlertWhoseButtonStartsTheChannel() throws Exception {
        start(null);
        Program program = setReminderFromGuide();
        // Drains the launch made at start-up so that assertPlays sees only the alert button's
        // launch.
        player().getNextStartedActivityForResult();
        fire(alarms().getNextScheduledAlarm());
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(alert.isShowing());
        String header = ((TextView) alert.findViewById(R.id.reminder_alert_header)).getText().toString();
        assertTrue(header, header.contains(program.title));
        assertEquals(program.description, ((TextView) alert.findViewById(R.id.reminder_alert_program_description)).getText().toString());
        alert.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        runner.runUntil(() -> false, 200);
        assertPlays((int) program.channelId);
    }

    @Test
    public void alarmWhileWatchingSwitchesThePlayersChannel() throws Exception {
        start(null);
        Program program = setReminderFromGuide();
        // Robolectric records the player launch without running it, so the VideoActivity is built
        // by hand from the recorded intent.
        EventHandler.getInstance().launchChannel(102, "", "");
        runner.runUntil(() -> false, 200);
        ShadowActivity.IntentForResult started = player().getNextStartedActivityForResult();
        ActivityController<VideoActivity> video = Robolectric.buildActivity(VideoActivity.class, started.intent).setup();
        try {
            PlaybackFragment playback = (PlaybackFragment) video.get().getSupportFragmentManager()
                    .findFragmentById(R.id.playback_screen_layout);
            // The player reports its channel as a string, and the test waits until it shows 102.
            assertTrue(runner.runUntil(() -> "102".equals(playback.player.getChannelId()), 5000));
            fire(alarms().getNextScheduledAlarm());
            ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            runner.runUntil(() -> false, 200);
            // The positive button retunes the open player to the programme's channel in place,
            // leaving the activity running.
            assertEquals(Long.toString(program.channelId), playback.player.getChannelId());
            assertFalse(video.get().isFinishing());
        } finally {
            video.pause().stop().destroy();
        }

        // Watching catch-up (no channel carousel): the player ends and the main screen starts the channel.
        Intent catchup = new Intent().setClassName(runner.activity, VideoActivity.class.getName())
                .putExtra("tvod_item_id", "20111").putExtra("tvod_channel_id", 101).putExtra("RESOURCE_TYPE", 1);
        // Started for a result so that the main activity can later receive the finishing player's
        // result. The recorded launch is then drained and the player built by hand.
        runner.activity.startActivityForResult(catchup, 0);
        player().getNextStartedActivityForResult();
        video = Robolectric.buildActivity(VideoActivity.class, catchup).setup();
        try {
            // Set again for the same programme: the alarm carries the new choice.
            ReminderManager.getInstance().scheduleReminder(program, 0);
            fire(alarms().getNextScheduledAlarm());
            AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
            String header = ((TextView) alert.findViewById(R.id.reminder_alert_header)).getText().toString();
            assertTrue(header, header.contains(String.format(runner.activity.getString(R.string.REMINDER_ALERT_INFO),
                    program.title, 0, "Une")));
            alert.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            runner.runUntil(() -> false, 200);
            assertTrue(video.get().isFinishing());
            ShadowActivity shadow = shadowOf((Activity) video.get());
            // The finished player's result code and intent are handed back to the main activity as
            // if the system had delivered them, which is what starts the channel there.
            player().receiveResult(catchup, shadow.getResultCode(), shadow.getResultIntent());
            runner.runUntil(() -> false, 200);
            assertPlays((int) program.channelId);
        } finally {
            video.pause().stop().destroy();
        }
    }

    @Test
    public void linkOrExtraOpensTheAppOnThatChannel() throws Exception {
        // The link carries the channel after id=, and the launch waits with 30000 as its limit.
        start(new Intent(Intent.ACTION_VIEW, Uri.parse("otvp://id=103")));
        assertTrue(runner.runUntil(() -> player().peekNextStartedActivityForResult() != null, 30000));
        assertPlays(103);

        // The app already running: a new link, then the extra.
        runner.controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("otvp://id=102")));
        runner.runUntil(() -> false, 200);
        assertPlays(102);
        runner.controller.newIntent(new Intent().putExtra("channelid", "101"));
        runner.runUntil(() -> false, 200);
        assertPlays(101);
    }

    @Test
    public void malformedLinkLaunchesNothing() throws Exception {
        start(null);
        // Drains the start-up launch so that any launch caused by the link alone would be seen.
        player().getNextStartedActivityForResult();
        // Anything after the number in the link leaves the app on LIVE with no player launched.
        runner.controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("otvp://id=102&from=reminder")));
        runner.runUntil(() -> false, 200);
        assertNull(player().getNextStartedActivityForResult());
        assertEquals("LIVE", runner.screen());
    }
}
