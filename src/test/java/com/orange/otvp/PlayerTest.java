/*
 * Tests VideoActivity as the main screen launches it. setUp starts the app, waits up to 30 s for
 * the Live tab and channel 101's row, and registers the live/une and live/deux rtsp addresses with
 * ShadowMediaPlayer so they play and report the end of buffering after 100 ms. open taps a Live
 * row, takes the VideoActivity intent the main activity asked for, builds that activity and
 * returns its PlaybackFragment. The wait helpers advance the main looper in 20 ms steps and call
 * each new SurfaceView's surfaceCreated callbacks, then the tests check player state, stream
 * address, overlays, menus and the results passed back.
 */
package com.orange.otvp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.Gallery;
import android.widget.ListView;
import android.widget.TextView;

import com.orange.owtves.R;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.util.DataSource;

/** The live player, reached as a user would: a channel tap in the Live list opens VideoActivity. */
@RunWith(RobolectricTestRunner.class)
public class PlayerTest {
    private AppRunner runner;
    /**
     * Controller of the VideoActivity built by open; tearDown takes it through pause, stop and
     * destroy when set.
     */
    private ActivityController<VideoActivity> video;
    /**
     * SurfaceViews whose surfaceCreated callbacks already ran, so each view's callbacks run once
     * while a new view still gets its own call.
     */
    private final List<SurfaceView> surfacesUp = new ArrayList<>();
    /**
     * The VideoActivity intent, given back to receiveResult when a test returns the player's
     * result to the main activity.
     */
    private Intent request;

    @Before
    public void setUp() throws Exception {
        // The launcher sets the locale (and with it the reminder flag that registers the network monitor) before it
        // binds the service; AppRunner creates the service first.
        DeviceUtils.configureLocale(RuntimeEnvironment.getApplication());
        // The monitor is a static singleton: an earlier test's registration went to that test's application.
        NetworkMonitorHolder.instance.registerCount = 0;
        runner = new AppRunner();
        runner.start();
        // The Live tab and channel 101's row must be present before any test taps a row.
        assertTrue(runner.runUntil(() -> "LIVE".equals(runner.screen()) && liveRow(101) != null, 30000));
        // The host's decoder: the rtsp addresses the stand-in gives (directly or in an SDP body) play and
        // report the end of their initial buffering.
        String rtsp = runner.backend.getRtspBase();
        for (String path : new String[] { "live/une", "live/deux" }) {
            // An hour-long duration, 3,600,000 ms, with no preparation delay.
            ShadowMediaPlayer.MediaInfo info = new ShadowMediaPlayer.MediaInfo(3600000, 0);
            // 100 ms into playback the shadow reports buffering end.
            info.scheduleInfoAtOffset(100, MediaPlayer.MEDIA_INFO_BUFFERING_END, 0);
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(rtsp + path), info);
        }
    }

    @After
    public void tearDown() {
        if (video != null) {
            // Take the player through its whole lifecycle so its playback ends before the next
            // test.
            video.pause().stop().destroy();
        }
        // Media registrations are static in ShadowMediaPlayer and would otherwise reach the next
        // test.
        ShadowMediaPlayer.resetStaticState();
        runner.stop();
    }

    @Test
    public void liveChannelPlaysFromItsStreamAddress() {
        PlaybackFragment player = open(101);
        assertTrue(runUntilState(player, PlayerState.PLAYBACK));
        // Channel 101 plays from the une stream at the backend's rtsp address, the spinner is gone
        // and the header names the channel.
        assertEquals(DataSource.toDataSource("rtsp://127.0.0.1:8554/live/une"), playing(player));
        assertEquals(View.GONE, video.get().findViewById(R.id.loading_spinner).getVisibility());
        assertEquals("Une", header());
    }

    @Test
    public void carouselTapSwitchesToTheChannelsSdpStream() {
        PlaybackFragment player = open(101);
        assertTrue(runUntilState(player, PlayerState.PLAYBACK));
        // Channel 102's reply carries its stream in an SDP body; the player must end up playing
        // live/deux.
        tapCarousel(player, 102);
        assertTrue(runUntilPlaying(player, "live/deux"));
        assertEquals("Deux", header());
        assertEquals("102", player.getChannelId());
    }

    @Test
    public void xmlErrorReplyShowsItsTextAndStreamButton() {
        PlaybackFragment player = open(103);
        // Channel 103's reply is an XML error, which puts the player in ERROR and shows the
        // reply's text.
        assertTrue(runUntilState(player, PlayerState.ERROR));
        String shown = AppRunner.texts(video.get().findViewById(R.id.playback_screen_layout));
        assertTrue(shown, shown.contains("Channel unavailable\nInfo 24 cannot be watched on mobile at the moment."));
        // 802: only the stream button (its label and address come with the new subscription model only)
        assertEquals(View.VISIBLE, video.get().findViewById(R.id.error_left_button).getVisibility());
        assertEquals(View.GONE, video.get().findViewById(R.id.error_right_button).getVisibility());
        assertEquals(View.GONE, video.get().findViewById(R.id.loading_spinner).getVisibility());
    }

    @Test
    public void networkLossEndsThePlayerWithItsChannel() {
        PlaybackFragment player = open(101);
        assertTrue(runUntilState(player, PlayerState.PLAYBACK));
        // A connectivity broadcast saying a mobile network has disconnected, with no connectivity
        // left.
        Intent lost = new Intent(ConnectivityManager.CONNECTIVITY_ACTION);
        lost.putExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, true);
        lost.putExtra(ConnectivityManager.EXTRA_NETWORK_INFO, ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.DISCONNECTED));
        RuntimeEnvironment.getApplication().sendBroadcast(lost);
        // Losing the network finishes the player with result -1 and the channel id as the chaineId
        // string extra.
        assertTrue(runner.runUntil(() -> video.get().isFinishing(), 5000));
        ShadowActivity shadow = Shadow.extract(video.get());
        assertEquals(-1, shadow.getResultCode());
        assertEquals("101", shadow.getResultIntent().getStringExtra("chaineId"));
    }

    @Test
    public void tapShowsTheOverlayAndItHidesAfterItsDelay() {
        PlaybackFragment player = open(101);
        assertTrue(runUntilState(player, PlayerState.PLAYBACK));
        // shown on start, hidden once its delay has passed
        assertTrue(runner.runUntil(() -> idled(100) && overlayShown() == View.GONE, 15000));
        assertEquals(View.INVISIBLE, video.get().findViewById(R.id.playback_header_overlay).getVisibility());
        View screen = video.get().findViewById(R.id.playscreen);
        long t = android.os.SystemClock.uptimeMillis();
        // A short tap at (50, 50), down and up 50 ms apart.
        screen.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t, android.view.MotionEvent.ACTION_DOWN, 50, 50, 0));
        screen.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + 50, android.view.MotionEvent.ACTION_UP, 50, 50, 0));
        // Each poll advances 20 ms until the tap's show animation has made the carousel visible.
        assertTrue(runner.runUntil(() -> idled(20) && overlayShown() == View.VISIBLE, 5000));
        assertEquals(View.VISIBLE, video.get().findViewById(R.id.playback_header_overlay).getVisibility());
        assertEquals(View.VISIBLE, video.get().findViewById(R.id.playback_live_overlay_block_2).getVisibility());
        assertTrue(runner.runUntil(() -> idled(100) && overlayShown() == View.GONE, 15000));
    }

    @Test
    public void pauseResumeReconnectsAndBackReturnsTheChannel() {
        PlaybackFragment player = open(102);
        assertTrue(runUntilState(player, PlayerState.PLAYBACK));
        // Pausing tears the player down to NULL; resuming must reconnect and reach playback on
        // live/deux again.
        video.pause();
        assertEquals(PlayerState.NULL, player.player.getState());
        video.resume();
        assertTrue(runUntilPlaying(player, "live/deux"));
        video.get().onBackPressed(); // the overlay is up: Back hides it only
        assertEquals(false, video.get().isFinishing());
        video.get().onBackPressed();
        assertTrue(video.get().isFinishing());
        ShadowActivity shadow = Shadow.extract(video.get());
        assertEquals(android.app.Activity.RESULT_OK, shadow.getResultCode());
        ShadowActivity main = Shadow.extract(runner.activity);
        // Reset the app's current channel so the next assertion shows the returned result set it
        // back to 102.
        OTVPApplication.getInstance().setCurrentChannel("-1");
        main.receiveResult(request, shadow.getResultCode(), shadow.getResultIntent());
        assertEquals("102", OTVPApplication.getInstance().getCurrentChannel());
    }

    @Test
    public void modeButtonAndMenuSwitchBetweenMovieAndFitModes() {
        PlaybackFragment player = open(101);
        assertTrue(runUntilState(player, PlayerState.PLAYBACK));
        // an 800x480 screen and a 4:3 video
        org.robolectric.shadows.ShadowDisplay display = Shadow.extract(
                ((android.view.WindowManager) video.get().getSystemService(android.content.Context.WINDOW_SERVICE)).getDefaultDisplay());
        // An 800x480 display, and video dimensions written into the shadow with onVideoSizeChanged
        // called by hand so the fragment sizes the surface for a 640x480 video.
        display.setWidth(800);
        display.setHeight(480);
        MediaPlayer mp = player.player.mediaPlayer;
        org.robolectric.util.ReflectionHelpers.setField(shadowOf(mp), "videoWidth", 640);
        org.robolectric.util.ReflectionHelpers.setField(shadowOf(mp), "videoHeight", 480);
        player.player.onVideoSizeChanged(mp, 640, 480);
        // Fit mode keeps the 4:3 video at 640x480, as high as the 480-px screen.
        assertEquals("640x480", surfaceSize());
        video.get().findViewById(R.id.playback_aspect_ratio_toggler_button).performClick();
        assertEquals(ScaleMode.MOVIE, player.getDisplayMode());
        // Movie mode fills the 800-px width and keeps 4:3: 800 * 3 / 4 = 600 high.
        assertEquals("800x600", surfaceSize());
        // Menu item 7 returns to NORMAL mode and the 640x480 size.
        shadowOf(video.get()).clickMenuItem(7);
        assertEquals(ScaleMode.NORMAL, player.getDisplayMode());
        assertEquals("640x480", surfaceSize());
    }

    @Test
    public void menuMutesThenUnmutesTheMusicStream() {
        PlaybackFragment player = open(101);
        assertTrue(runUntilState(player, PlayerState.PLAYBACK));
        android.media.AudioManager audio = (android.media.AudioManager) video.get().getSystemService(android.content.Context.AUDIO_SERVICE);
        // Item 4 mutes the music stream and then leaves the prepared menu; item 5 unmutes it and
        // item 4 comes back.
        shadowOf(video.get()).clickMenuItem(4);
        assertTrue(audio.isStreamMute(android.media.AudioManager.STREAM_MUSIC));
        assertEquals(null, menu().findItem(4));
        shadowOf(video.get()).clickMenuItem(5);
        assertEquals(false, audio.isStreamMute(android.media.AudioManager.STREAM_MUSIC));
        assertEquals(null, menu().findItem(5));
        assertNotNull(menu().findItem(4));
        // settings: the volume and brightness dialog
        shadowOf(video.get()).clickMenuItem(0);
        // Give the dialog 20 ms of looper time to be shown.
        idled(20);
        assertTrue(org.robolectric.shadows.ShadowDialog.getLatestDialog() instanceof VolumeBrightnessDialog);
        assertTrue(org.robolectric.shadows.ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void quitDialogOkEndsThePlayerAndTheApp() {
        PlaybackFragment player = open(101);
        assertTrue(runUntilState(player, PlayerState.PLAYBACK));
        // Item 2 asks to quit; OK finishes the player with result 1, and that result handed back
        // finishes the main activity too.
        shadowOf(video.get()).clickMenuItem(2);
        android.app.AlertDialog dialog = org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(video.get().getString(R.string.str_warning_do_you_want_to_quit), shadowOf(dialog).getMessage().toString());
        dialog.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        idled(20);
        assertTrue(video.get().isFinishing());
        ShadowActivity shadow = Shadow.extract(video.get());
        assertEquals(1, shadow.getResultCode());
        ShadowActivity main = Shadow.extract(runner.activity);
        main.receiveResult(request, shadow.getResultCode(), shadow.getResultIntent());
        assertTrue(runner.activity.isFinishing());
    }

    @Test
    public void portalDialogOkOpensThePortalAndEndsThePlayer() {
        PlaybackFragment player = open(101);
        assertTrue(runUntilState(player, PlayerState.PLAYBACK));
        // Item 1 prompts for the portal; OK opens the backend's portal/wap address and finishes
        // the player with result 1.
        shadowOf(video.get()).clickMenuItem(1);
        android.app.AlertDialog dialog = org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(video.get().getString(R.string.str_orange_world_video_redirection), shadowOf(dialog).getMessage().toString());
        dialog.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        idled(20);
        Intent browser = shadowOf(video.get()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals(runner.backend.getBaseUrl() + "portal/wap", browser.getDataString());
        assertTrue(video.get().isFinishing());
        assertEquals(1, ((ShadowActivity) Shadow.extract(video.get())).getResultCode());
    }

    @Test
    public void channelMissingFromTheCarouselLeavesThePlayerOnItsChannel() {
        PlaybackFragment player = open(101);
        assertTrue(runUntilState(player, PlayerState.PLAYBACK));
        // An id that is not in the carousel is ignored: the player keeps channel 101 and keeps
        // running.
        video.get().setChannelId("999");
        assertEquals("101", player.getChannelId());
        assertFalse(video.get().isFinishing());
    }

    @Test
    public void flingOnTheVideoSwitchesToTheNextChannel() {
        PlaybackFragment player = open(101);
        assertTrue(runUntilState(player, PlayerState.PLAYBACK));
        View screen = video.get().findViewById(R.id.playscreen);
        long t = android.os.SystemClock.uptimeMillis();
        // A swipe from x 400 to 200 in 40 ms on the video selects the next channel, 102 at
        // carousel position 1.
        screen.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t, android.view.MotionEvent.ACTION_DOWN, 400, 200, 0));
        screen.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + 20, android.view.MotionEvent.ACTION_MOVE, 300, 200, 0));
        screen.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + 40, android.view.MotionEvent.ACTION_UP, 200, 200, 0));
        assertTrue(runUntilPlaying(player, "live/deux"));
        assertEquals("102", player.getChannelId());
        assertEquals("Deux", header());
        assertEquals(1, player.channelCarousel.getSelectedItemPosition());
    }

    // ---- helpers ----

    private android.view.Menu menu() {
        // A fresh menu each call, so it reflects the items the activity offers at that moment.
        android.view.Menu menu = new org.robolectric.fakes.RoboMenu(video.get());
        video.get().onPrepareOptionsMenu(menu);
        return menu;
    }

    private String surfaceSize() {
        // The surface view's layout parameters carry the size the fragment chose for the display
        // mode.
        android.view.ViewGroup.LayoutParams params = video.get().findViewById(R.id.surface_view).getLayoutParams();
        return params.width + "x" + params.height;
    }


    /** The carousel's visibility, which the overlay's show and hide animations set. */
    private int overlayShown() {
        return video.get().findViewById(R.id.video_channel_carousel_layout).getVisibility();
    }

    /**
     * Always returns true so it can sit inside an && of a runUntil condition and advance the
     * looper on every poll.
     */
    private static boolean idled(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
        return true;
    }


    private View liveRow(int channelId) {
        // Null until the Live list exists; only laid-out rows are searched.
        ListView list = findList(runner.activity.getTabHost().getTabContentView());
        if (list == null) {
            return null;
        }
        for (int i = 0; i < list.getChildCount(); i++) {
            Object tag = list.getChildAt(i).getTag();
            // Only rows tagged with a LiveChannelTag carry a channel id.
            if (tag instanceof LiveChannelTag && ((LiveChannelTag) tag).channelId == channelId) {
                return list.getChildAt(i);
            }
        }
        return null;
    }

    private static ListView findList(View view) {
        // Depth-first search for the first LiveListView, returning null when none is found.
        if (view instanceof LiveListView) {
            return (ListView) view;
        }
        if (view instanceof android.view.ViewGroup) {
            android.view.ViewGroup group = (android.view.ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                ListView found = findList(group.getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Taps the channel's row in the Live list and runs the activity the app asked for. */
    private PlaybackFragment open(int channelId) {
        View row = liveRow(channelId);
        ListView list = findList(runner.activity.getTabHost().getTabContentView());
        // indexOfChild counts from the first visible row, so adding getFirstVisiblePosition gives
        // the adapter position: first visible 2 and child index 1 give 3.
        int position = list.getFirstVisiblePosition() + list.indexOfChild(row);
        list.performItemClick(row, position, list.getItemIdAtPosition(position));
        ShadowActivity main = Shadow.extract(runner.activity);
        // The tap's request may come later, so wait up to 10 s for it.
        assertTrue(runner.runUntil(() -> main.peekNextStartedActivityForResult() != null, 10000));
        Intent intent = main.getNextStartedActivityForResult().intent;
        request = intent;
        assertEquals(VideoActivity.class.getName(), intent.getComponent().getClassName());
        // setup takes the activity through create, start and resume.
        video = Robolectric.buildActivity(VideoActivity.class, intent).setup();
        PlaybackFragment fragment = (PlaybackFragment) video.get().getSupportFragmentManager()
                .findFragmentById(R.id.playback_screen_layout);
        assertNotNull(fragment);
        return fragment;
    }

    /** The host's part: a new SurfaceView's surface comes up. */
    private void raiseSurface() {
        SurfaceView view = (SurfaceView) video.get().findViewById(R.id.surface_view);
        // A view that already had its callbacks run is skipped.
        if (view != null && !surfacesUp.contains(view)) {
            surfacesUp.add(view);
            for (SurfaceHolder.Callback cb : shadowOf(view).getFakeSurfaceHolder().getCallbacks()) {
                cb.surfaceCreated(view.getHolder());
            }
        }
    }

    private String header() {
        return ((TextView) video.get().findViewById(R.id.playback_header_overlay_text)).getText().toString();
    }

    private static DataSource playing(PlaybackFragment fragment) {
        MediaPlayer mp = fragment.player.mediaPlayer;
        // Null while the fragment has no media player.
        return mp == null ? null : shadowOf(mp).getDataSource();
    }

    /** Taps the channel's logo in the player's carousel. */
    private void tapCarousel(PlaybackFragment fragment, int channelId) {
        Gallery carousel = fragment.channelCarousel;
        for (int i = 0; i < carousel.getChildCount(); i++) {
            View item = carousel.getChildAt(i);
            if (((GalleryChannelTag) item.getTag()).channelId == channelId) {
                // As in open, the child index plus the first visible position gives the adapter
                // position.
                int position = carousel.getFirstVisiblePosition() + i;
                carousel.performItemClick(item, position, carousel.getItemIdAtPosition(position));
                return;
            }
        }
        throw new AssertionError("channel " + channelId + " not in the carousel");
    }

    private boolean runUntilPlaying(PlaybackFragment fragment, String path) {
        DataSource wanted = DataSource.toDataSource(runner.backend.getRtspBase() + path);
        return runner.runUntil(() -> {
            // Each poll moves the looper on 20 ms and brings up any new surface before checking.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            raiseSurface();
            // State and stream must both match, so playback still running on the previous stream
            // does not count.
            return fragment.player.getState() == PlayerState.PLAYBACK && wanted.equals(playing(fragment));
        }, 15000);
    }

    private boolean runUntilState(PlaybackFragment fragment, PlayerState state) {
        return runner.runUntil(() -> {
            // the media clock moves on
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            raiseSurface();
            return fragment.player.getState() == state;
        }, 15000);
    }
}
