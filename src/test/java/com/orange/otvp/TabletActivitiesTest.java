package com.orange.otvp;

import static org.junit.Assert.assertTrue;

import android.app.Activity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** The tablet activities, opened on a tablet while the player runs. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "sw600dp-land")
public class TabletActivitiesTest {
    private AppRunner runner;
    private int smallestWidth;

    @Before
    public void setUp() throws Exception {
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
        assertShows(TVTabletActivity.class, AppRunner.onAirRow("103").split("\n")[0]);
        assertShows(MyAccessRightsTabletActivity.class, "Your subscription: Basic TV package.");
    }

    private void assertShows(Class<? extends Activity> type, String text) {
        Activity activity = Robolectric.buildActivity(type).setup().get();
        assertTrue(type.getSimpleName() + " shows " + text,
                runner.runUntil(() -> AppRunner.texts(activity.getWindow().getDecorView()).contains(text), 5000));
        activity.finish();
    }
}
