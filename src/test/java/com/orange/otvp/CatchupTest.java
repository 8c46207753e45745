/*
 * Drives catch-up TV end to end against the backend: the channel chooser, a channel's programmes
 * and legal mentions, a programme's episode dialog, and the VideoActivity that an episode tap
 * starts. The helpers chain: openCatchUpTab feeds chooseFirstChannel, which feeds openNewsEpisodes
 * and then tapFirstEpisode, and each one waits for its list to fill from the server. The player
 * tests build VideoActivity from the captured intent and fire the surface callbacks by hand. They
 * move the main looper's clock so that playback position, part changes and stream ends happen in
 * simulated time. Backend requests are checked against their exact logged request line.
 */
package com.orange.otvp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.ListView;

import com.orange.owtves.R;

import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

/** Catch-up TV: catalog, channel chooser, programmes, legal mentions, episodes, and the catch-up player. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1000dp")
public class CatchupTest {
    private AppRunner runner;
    /**
     * This holds the shadow of the most recently created MediaPlayer, set by the create listener
     * below. After a switch to live, it is therefore the live stream's player.
     */
    private ShadowMediaPlayer media;

    @Before
    public void setUp() throws Exception {
        // Every stream lasts 1503 s: 3 s past the 1500 s the catalog gives the first part of "yesterday's news",
        // as a real recording runs a little past its announced length.
        ShadowMediaPlayer.setMediaInfoProvider(ds -> {
            ShadowMediaPlayer.MediaInfo info = new ShadowMediaPlayer.MediaInfo(1503000, 0);
            // Also schedules info event 702 with extra 0 at 1 ms into every stream, so each player
            // gets an info callback as soon as it starts.
            info.scheduleInfoAtOffset(1, 702, 0);
            return info;
        });
        ShadowMediaPlayer.setCreateListener((player, shadow) -> media = shadow);
        runner = new AppRunner();
        runner.startOnLive();
    }

    @After
    public void tearDown() {
        runner.stop();
    }

    private ListView openCatchUpTab() {
        runner.activity.getTabHost().setCurrentTabByTag("TVOD");
        ListView chooser = runner.activity.findViewById(R.id.tvod_channel_list_view);
        // getChildCount counts only laid-out rows; the 1000 dp screen height lets every row of
        // these short lists be a child, so two children means both channels arrived.
        assertTrue(runner.runUntil(() -> chooser.getChildCount() == 2, 10000));
        return chooser;
    }

    /** Chooses "Une Replay" and returns the programme list (banner header, 2 programmes, legal row, footer). */
    private ListView chooseFirstChannel() {
        ListView chooser = openCatchUpTab();
        chooser.performItemClick(chooser.getChildAt(0), 0, 0);
        ListView programmes = runner.activity.findViewById(R.id.tvod_list_view);
        assertTrue(runner.runUntil(() -> programmes.getChildCount() == 5, 10000));
        return programmes;
    }

    /** Opens the episodes of "The 8 pm news" and returns the dialog's list once filled from the server. */
    private ListView openNewsEpisodes() {
        ListView programmes = chooseFirstChannel();
        // Position 1 is the first programme, after the banner header at position 0.
        programmes.performItemClick(programmes.getChildAt(1), 1, 1);
        // The episodes open in a dialog whose list reuses the tvod_list_view id, so the list is
        // looked up in the dialog, not in the activity.
        Dialog dialog = ShadowDialog.getLatestDialog();
        ListView episodes = dialog.findViewById(R.id.tvod_list_view);
        assertTrue(runner.runUntil(() -> episodes.getChildCount() == 2, 10000));
        return episodes;
    }

    private Intent tapFirstEpisode() {
        ListView episodes = openNewsEpisodes();
        episodes.performItemClick(episodes.getChildAt(0), 0, 0);
        runner.runUntil(() -> false, 300);
        // getNextStartedActivity removes the intent from the shadow's queue, so a later call
        // returns a later start or null.
        return shadowOf((Activity) runner.activity).getNextStartedActivity();
    }

    private static void fireSurfaceCreated(Activity activity) {
        SurfaceView view = activity.findViewById(R.id.surface_view);
        // The fake surface never reports itself, so the player's callbacks are called by hand. The
        // player stays CONNECTING until they run, and each new part or channel needs another call.
        for (SurfaceHolder.Callback callback : shadowOf(view).getFakeSurfaceHolder().getCallbacks()) {
            callback.surfaceCreated(view.getHolder());
        }
    }

    /** Lets the main looper run, moving the clock 100 ms each round (the media position follows it). */
    private boolean playUntil(java.util.function.BooleanSupplier condition) {
        return runner.runUntil(() -> {
            // idleFor moves the looper clock, which the shadow player's position follows. The 10 s
            // limit of runUntil is measured in real time, not in this clock.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            return condition.getAsBoolean();
        }, 10000);
    }

    private static String text(Activity activity, int id) {
        return ((android.widget.TextView) activity.findViewById(id)).getText().toString();
    }

    /** A text of the catch-up overlay (the live overlay has views with the same ids). */
    private static String overlayText(Activity video, int id) {
        return ((android.widget.TextView) video.findViewById(R.id.overlay_group_tvod).findViewById(id)).getText().toString();
    }

    @Test
    public void catchUpTabListsTheChannelsThenAChannelsProgrammesAndLegalMentions() {
        ListView chooser = openCatchUpTab();
        assertEquals("Une Replay\nDeux Replay\n", AppRunner.texts(chooser));
        // The chooser is loaded with a tree request whose id is empty.
        assertTrue(runner.backend.getRequests().contains("GET /vod/getTreeView?appName=OTVP&appVer=1.0&lang=fr_FR&TVODversion=4&id="));

        ListView programmes = chooseFirstChannel();
        assertEquals("The 8 pm news\nAfternoon series\nLegal mentions\n(c) Une\n", AppRunner.texts(programmes));

        // The legal row opens the channel's legal mentions; Back returns to the programmes, then to the chooser.
        programmes.performItemClick(programmes.getChildAt(3), 3, 3);
        View legal = runner.activity.findViewById(R.id.tvod_program_vod_legal_mentions_container);
        assertEquals(View.VISIBLE, legal.getVisibility());
        assertEquals("Programmes stay available for 7 days after broadcast.", text(runner.activity, R.id.tvod_legales_textview));
        assertEquals("Terms of use", text(runner.activity, R.id.tvod_legales_textview_footer));
        TVODContainer container = runner.activity.findViewById(R.id.tvod_container);
        // Back is sent to the TVOD container's own onKeyDown. Each press closes one level: first
        // the legal mentions, then the programmes.
        container.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals(View.VISIBLE, runner.activity.findViewById(R.id.tvod_programs_container).getVisibility());
        container.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals(View.VISIBLE, runner.activity.findViewById(R.id.tvod_channels_container).getVisibility());
        // The chooser still holds its two channels after the round trip.
        assertEquals(2, chooser.getCount());
    }

    @Test
    public void aProgrammesEpisodesAreListedFromTheServer() {
        ListView episodes = openNewsEpisodes();
        assertEquals("The 8 pm news - yesterday\nThe 8 pm news - two days ago\n", AppRunner.texts(episodes));
        // The episodes are requested with the programme's id 2011, which the first episode's
        // intent also carries.
        assertTrue(runner.backend.getRequests().contains("GET /vod/getList?appName=OTVP&appVer=1.0&lang=fr_FR&TVODversion=4&id=2011"));
    }

    @Test
    public void anEpisodeTapOpensThePlayerWithItsIds() {
        Intent intent = tapFirstEpisode();
        assertNotNull(intent);
        assertEquals("com.orange.otvp.VideoActivity", intent.getComponent().getClassName());
        assertEquals(1, intent.getIntExtra("RESOURCE_TYPE", 0));
        assertEquals("2011", intent.getStringExtra("tvod_item_id"));
        assertEquals(101, intent.getIntExtra("tvod_channel_id", 0));
        assertEquals("The 8 pm news - yesterday", intent.getStringExtra("tvod_item_title"));
        // The tap on the episode also closes the episodes dialog.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void theEndOfAPartPlaysTheNextOneAndTheEndOfTheLastLeavesThePlayer() {
        Intent intent = tapFirstEpisode();
        // setup() takes the activity through create, start and resume, so its playback fragment
        // exists before the surface is fired.
        VideoActivity video = Robolectric.buildActivity(VideoActivity.class, intent).setup().get();
        PlaybackFragment fragment = ReflectionHelpers.getField(video, "playbackFragment");
        fireSurfaceCreated(video);
        assertTrue(playUntil(() -> fragment.player.getState() == PlayerState.PLAYBACK));
        assertEquals("The 8 pm news", overlayText(video, R.id.tvod_program_name));
        // -45:00 is 2700 s, more than the first part's 1500 s, so the remaining time counts down
        // the whole programme.
        assertEquals("-45:00", overlayText(video, R.id.playback_remaining_time));

        // The ticker sees the end of the 1500 s part; when its stream ends, the second part is fetched and played.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1501));
        // 1501 s is past the part's announced 1500 s end but short of its 1503 s stream end, so
        // the part index already reads 2 while the first stream still plays.
        assertTrue(runner.runUntil(() -> fragment.player.getPartIndex() == 2, 5000));
        // Three more seconds pass the 1503 s stream end; the second part then waits in CONNECTING
        // for a surface.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals(PlayerState.CONNECTING, fragment.player.getState());
        fireSurfaceCreated(video);
        assertTrue(playUntil(() -> fragment.player.getState() == PlayerState.PLAYBACK));
        assertTrue(runner.backend.getRequests().contains("GET /vodstream/20111_2.sdp"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        // 25:10 is 1510 s: the first part's 1500 s plus the 10 s just played of the second, so the
        // shown time runs across parts.
        assertTrue(runner.runUntil(() -> overlayText(video, R.id.playback_current_time).equals("25:10"), 5000));

        // The last part's end leaves the player.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1500));
        assertTrue(video.isFinishing());
    }

    @Test
    public void catchUpOpenedFromTheLivePlayerGoesBackToTheLiveChannel() {
        // The live player's catch-up button ends it with result 7 and the channel: the tab opens on its programmes.
        Intent result = new Intent().putExtra("chaineId", "101");
        // onActivityResult is protected on Activity, so it is called by reflection with request
        // code 0. The channel id goes in as the string "101".
        ReflectionHelpers.callInstanceMethod(Activity.class, runner.activity, "onActivityResult",
                ReflectionHelpers.ClassParameter.from(int.class, 0), ReflectionHelpers.ClassParameter.from(int.class, 7),
                ReflectionHelpers.ClassParameter.from(Intent.class, result));
        ListView programmes = runner.activity.findViewById(R.id.tvod_list_view);
        // No tab switch is made here: the result alone has to bring up the programmes of channel
        // 101.
        assertTrue(runner.runUntil(() -> programmes.getChildCount() == 5, 10000));
        programmes.performItemClick(programmes.getChildAt(1), 1, 1);
        ListView episodes = ShadowDialog.getLatestDialog().findViewById(R.id.tvod_list_view);
        assertTrue(runner.runUntil(() -> episodes.getChildCount() == 2, 10000));
        episodes.performItemClick(episodes.getChildAt(0), 0, 0);
        runner.runUntil(() -> false, 300);
        Intent intent = shadowOf((Activity) runner.activity).getNextStartedActivity();

        VideoActivity video = Robolectric.buildActivity(VideoActivity.class, intent).setup().get();
        PlaybackFragment fragment = ReflectionHelpers.getField(video, "playbackFragment");
        fireSurfaceCreated(video);
        assertTrue(playUntil(() -> fragment.player.getState() == PlayerState.PLAYBACK));
        // This is kept to check at the end that switching to live opens no dialog.
        Dialog before = ShadowDialog.getLatestDialog();
        View toLive = video.findViewById(R.id.playback_tvod_to_live_button);
        assertEquals(View.VISIBLE, toLive.getVisibility());
        // The button swaps the catch-up stream for the live channel in the same activity, which
        // then needs a fresh surface callback.
        toLive.performClick();
        fireSurfaceCreated(video);
        assertTrue(playUntil(() -> fragment.player.getState() == PlayerState.PLAYBACK));
        // The live stream played is that of channel 101, the channel the catch-up was opened from.
        assertEquals(DataSource.toDataSource("rtsp://127.0.0.1:8554/live/une"), media.getDataSource());
        assertEquals(View.VISIBLE, video.findViewById(R.id.overlay_group_live).getVisibility());
        // The overlays swap: the live overlay is shown and the catch-up overlay is hidden.
        assertEquals(View.GONE, video.findViewById(R.id.overlay_group_tvod).getVisibility());
        // No dialog (such as the volume/brightness one) opened on the way.
        assertTrue(ShadowDialog.getLatestDialog() == before);
    }
}
