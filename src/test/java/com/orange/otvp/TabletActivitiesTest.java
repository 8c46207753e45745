/*
 * Starts the app on its Live screen under a landscape tablet configuration, then checks tablet
 * screens and the catch-up carousel. The first test builds each tablet activity with Robolectric
 * and polls the runner until the activity's window text contains an expected string. The second
 * opens the TVOD tab, picks a channel in its chooser, goes back and picks the other, checking the
 * carousel's items after each choice. setUp and tearDown bracket every test: the runner is started
 * before and stopped after, and the smallest-width value is handed back to AppContext.
 */
package com.orange.otvp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.KeyEvent;
import android.widget.GridView;

import com.orange.owtves.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** The tablet activities and the catch-up carousel, opened on a tablet while the player runs. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "sw600dp-land")
public class TabletActivitiesTest {
    private AppRunner runner;
    private int smallestWidth;

    @Before
    public void setUp() throws Exception {
        // AppContext.smallestWidth is given the configured smallest width, and what it returns is
        // kept so tearDown can pass it back.
        smallestWidth = AppContext.smallestWidth(RuntimeEnvironment.getApplication().getResources().getConfiguration().smallestScreenWidthDp);
        runner = new AppRunner();
        runner.startOnLive();
    }

    @After
    public void tearDown() throws Exception {
        runner.stop();
        AppContext.smallestWidth(smallestWidth);
    }

    @Test
    public void tabletActivitiesOpenTheirScreens() throws Exception {
        assertShows(AboutTabletActivity.class, "Version 1.0a.0a");
        assertShows(AboutTabletActivity.class, "Customer care: 3900");
        // Only the first line of the on-air row for channel 103 is looked for.
        assertShows(TVTabletActivity.class, AppRunner.onAirRow("103").split("\n")[0]);
        assertShows(MyAccessRightsTabletActivity.class, "Your subscription: Basic TV package.");
    }

    @Test
    public void theCatchUpCarouselShowsTheChosenChannelEachTime() {
        runner.activity.getTabHost().setCurrentTabByTag("TVOD");
        GridView chooser = runner.activity.findViewById(R.id.tvod_channel_list_view);
        // Waits until the chooser has laid out both channels, so that getChildAt(0) here and
        // getChildAt(1) below both exist.
        assertTrue(runner.runUntil(() -> chooser.getChildCount() == 2, 10000));
        chooser.performItemClick(chooser.getChildAt(0), 0, 0);
        TVODCarousel carousel = runner.activity.findViewById(R.id.channel_icon_list);
        assertTrue(runner.runUntil(() -> AppRunner.texts(carousel).equals("Une Replay\n"), 10000));

        // Back to the chooser, then its second channel: the carousel's items are those of the new choice.
        TVODContainer container = runner.activity.findViewById(R.id.tvod_container);
        container.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(runner.runUntil(() -> chooser.getChildCount() == 2, 10000));
        chooser.performItemClick(chooser.getChildAt(1), 1, 1);
        assertTrue(runner.runUntil(() -> carousel.isShown(), 10000));
        // The carousel adds its items as it draws; Robolectric draws no frames, so the next one is drawn here.
        carousel.draw(new Canvas(Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888)));
        assertEquals("Deux Replay\n", AppRunner.texts(carousel));
    }

    private void assertShows(Class<? extends Activity> type, String text) {
        // setup() takes the activity through create, start and resume, so its views are in place
        // before the text is polled.
        Activity activity = Robolectric.buildActivity(type).setup().get();
        assertTrue(type.getSimpleName() + " shows " + text,
                runner.runUntil(() -> AppRunner.texts(activity.getWindow().getDecorView()).contains(text), 5000));
        activity.finish();
    }
}
