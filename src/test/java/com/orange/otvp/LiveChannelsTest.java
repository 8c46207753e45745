/*
 * Covers how the Live tab, the channel grid and the TV packs list channels, and what a tap on a
 * channel starts. Depending on the switches a test turns on, the tap starts the player, the
 * subscriptions screen, the PIN check or the adult warning. Each test builds its own runner
 * through startOnLive. The helpers find views by type under the tab content, scroll an item into
 * view before tapping it, and pop the started intent from the activity's shadow. Switches turned
 * on are recorded in prefsSet and turned back off in tearDown, because they live in a context that
 * outlives the test.
 */
package com.orange.otvp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.BitmapDrawable;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import com.orange.owtves.R;

import java.lang.reflect.Field;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * Live tab (list on phones, grid on tablets), channel grid, TV packs with their theme-filtered grid, channel
 * logos, and what a tap on a channel starts.
 */
@RunWith(RobolectricTestRunner.class)
public class LiveChannelsTest {
    /** Width of the stand-in's logos (80x60); the placeholder is 64 wide. */
    private static final int SERVER_LOGO_WIDTH = 80;

    private AppRunner runner;
    /**
     * These are the names of the switches a test turned on, so tearDown can turn each one back
     * off.
     */
    private final List<String> prefsSet = new ArrayList<>();

    @After
    public void tearDown() throws Exception {
        // The switches are reset before the runner stops; the finally block stops the runner even
        // if a reset throws.
        try {
            for (String name : prefsSet) {
                prefs().edit().putBoolean(name, false).commit();
            }
        } finally {
            runner.stop();
        }
    }

    @Test
    public void liveListShowsTheChannelsAndATapPlaysTheChannel() throws Exception {
        LiveListView list = startOnLive(LiveListView.class);
        // Positions map to channels 101 to 106 in order, and the taps in these tests rely on that
        // order.
        assertEquals(6, list.getCount());
        // Row 1 is channel 102; its texts must match the programme that the schedule file has on
        // air now.
        assertRowShowsOnAir(list, 1, "102");
        assertLogoFromServer(find(list.getChildAt(1), LogoImageView.class));

        click(list, 1);
        Intent intent = startedActivity();
        assertEquals("com.orange.otvp.VideoActivity", intent.getComponent().getClassName());
        assertEquals(102, intent.getIntExtra("chaineId", -1));
        // origin_screen marks a tap from the Live list; the channel grid sends "grid" instead.
        assertEquals("live", intent.getStringExtra("origin_screen"));
        // The app also records the player as its current screen.
        assertEquals("VIDEO", runner.screen());
    }

    @Test
    @Config(qualifiers = "sw600dp-w1024dp-h600dp-land")
    public void tabletLiveGridShowsTheChannelsAndATapPlaysTheChannel() throws Exception {
        LiveGridView grid = startOnLive(LiveGridView.class);
        // Three columns and all six channels laid out as children, so here a child index equals
        // its position.
        assertEquals(3, grid.getNumColumns());
        assertEquals(6, grid.getChildCount());
        assertRowShowsOnAir(grid, 4, "105");

        click(grid, 4);
        assertEquals(105, startedActivity().getIntExtra("chaineId", -1));
    }

    @Test
    public void relaunchTheSameDayShowsTheCurrentProgrammesAgain() throws Exception {
        startOnLive(LiveListView.class);
        // Ends the first activity as a user would, and then lets its pending work run, so the
        // second start in the same process finds whatever the first one left behind.
        runner.activity.finish();
        runner.controller.pause().stop().destroy();
        runner.runUntil(() -> false, 500);

        // This builds a new activity and service on the same runner and backend, so the list has
        // to be looked up again in the new activity.
        runner.startOnLive();
        LiveListView list = find(content(), LiveListView.class);
        assertTrue(runner.runUntil(() -> list.getChildCount() > 2, 10000));
        assertRowShowsOnAir(list, 1, "102");
    }

    @Test
    public void channelGridShowsEveryChannelWithItsLogoAndATapPlaysIt() throws Exception {
        startOnLive(LiveListView.class);
        ChannelGrid grid = openFromMore("Channels", "GRID", ChannelGrid.class);
        assertTrue(runner.runUntil(() -> grid.getChildCount() == 6, 5000));
        // The ids come from each child's ChannelTag, in grid order.
        assertEquals("101 102 103 104 105 106", channelIds(grid));
        // Cinema+'s logo is a full address on the server's port, the others are relative to logoBaseUrl.
        assertLogoFromServer((LogoImageView) grid.getChildAt(5));
        assertLogoFromServer((LogoImageView) grid.getChildAt(0));

        click(grid, 0);
        Intent intent = startedActivity();
        assertEquals(101, intent.getIntExtra("chaineId", -1));
        assertEquals("grid", intent.getStringExtra("origin_screen"));
    }

    @Test
    public void tvPackThemeFiltersTheGrid() throws Exception {
        startOnLive(LiveListView.class);
        TVGuideThemeListView themes = openFromMore("TV packs", "TV_PACKS", TVGuideThemeListView.class);
        // The themes keep the backend's order, so position 3 is "Cinema & Night".
        assertEquals("General\nNews\nKids\nCinema & Night\n", AppRunner.texts(themes));

        click(themes, 3);
        assertEquals("FILTEREDGRID", runner.screen());
        ChannelGrid grid = find(content(), ChannelGrid.class);
        // Only the theme's two channels remain in the filtered grid.
        assertTrue(runner.runUntil(() -> grid.getChildCount() == 2, 5000));
        assertEquals("105 106", channelIds(grid));
        assertEquals("Cinema & Night", ((TextView) runner.activity.findViewById(R.id.title_text)).getText().toString());

        click(grid, 1);
        assertEquals(106, startedActivity().getIntExtra("chaineId", -1));
    }

    @Test
    public void unsubscribedChannelOpensTheSubscriptionsWhenSubscriptionIsHandled() throws Exception {
        LiveListView list = startOnLive(LiveListView.class);
        // The switch is set after start, so it is read when the channel is tapped.
        setPref("handle_subscription_presence");

        // Cinema+ needs the CINE option, which the stand-in has not subscribed.
        click(list, 5);
        assertEquals("SUBSCRIPTIONS", runner.screen());
        // The subscriptions screen gets the tapped channel's id in its arguments, and no player is
        // started.
        assertEquals(106, ((OrangeTVPlayer) runner.activity).currentScreenArgs.getInt("channel_id"));
        assertNull(shadowOf((Activity) runner.activity).getNextStartedActivity());

        // Returning to Live shows that a subscribed channel still starts the player directly.
        runner.activity.getTabHost().setCurrentTabByTag("LIVE");
        assertTrue(runner.runUntil(() -> "LIVE".equals(runner.screen()), 5000));
        LiveListView again = find(content(), LiveListView.class);
        assertTrue(runner.runUntil(() -> again.getChildCount() > 1, 5000));
        click(again, 1);
        assertEquals(102, startedActivity().getIntExtra("chaineId", -1));
    }

    @Test
    public void parentalControlStartsThePinCheckInsteadOfThePlayer() throws Exception {
        LiveListView list = startOnLive(LiveListView.class);
        setPref("parent_control");
        click(list, 0);
        Intent intent = startedActivity();
        assertEquals("com.orange.otvp.ParentControlActivity", intent.getComponent().getClassName());
        assertEquals(101, intent.getIntExtra("chaineId", -1));
    }

    @Test
    public void adultChannelShowsTheWarningWhileOthersPlay() throws Exception {
        LiveListView list = startOnLive(LiveListView.class);
        setPref("display_adult_content_warning");
        // With the user marked as subscribed, the tap on Nuit lands on the warning screen.
        OTVPApplication.getInstance().setSubscribed(true);

        // Nuit is level 4.
        click(list, 4);
        assertEquals("CHANNEL_WARNING", runner.screen());
        assertTrue(runner.tabTexts().contains("Adult channel, 4.99 EUR per month"));
        assertNull(shadowOf((Activity) runner.activity).getNextStartedActivity());

        // Back from the warning returns to the Live list, where channel 101 still starts the
        // player.
        runner.activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(runner.runUntil(() -> "LIVE".equals(runner.screen()), 5000));
        LiveListView again = find(content(), LiveListView.class);
        assertTrue(runner.runUntil(() -> again.getChildCount() > 1, 5000));
        click(again, 0);
        assertEquals(101, startedActivity().getIntExtra("chaineId", -1));
    }

    // ---- helpers ----

    /** Starts the app and waits for the Live tab's channels. */
    private <T extends AdapterView<?>> T startOnLive(Class<T> type) throws Exception {
        runner = new AppRunner();
        runner.startOnLive();
        T list = find(content(), type);
        // The wait is for more than two laid-out rows, a sign that the channels have arrived.
        assertTrue(runner.runUntil(() -> list.getChildCount() > 2, 10000));
        return list;
    }

    /**
     * The row shows the stand-in's programme on air on the channel. The list reloads once a minute (its timer's
     * call()); the ticks are made here, as the "Now" programmes may arrive after the list's first load.
     */
    private void assertRowShowsOnAir(AdapterView<?> list, int position, String channelId) throws Exception {
        // The expected text is computed from the schedule file for the current minute and weekday.
        // For example, a 60-minute slot at 20:00 gives "20:00 > 21:00" and "(1h00)".
        String expected = AppRunner.onAirRow(channelId);
        // The result of runUntil is ignored, so the assertEquals below is what reports any
        // difference.
        runner.runUntil(() -> {
            ((TaskCallback) list).call();
            return AppRunner.texts(list.getChildAt(position)).equals(expected);
        }, 10000);
        assertEquals(expected, AppRunner.texts(list.getChildAt(position)));
    }

    private ViewGroup content() {
        return runner.activity.getTabHost().getTabContentView();
    }

    private <T extends View> T openFromMore(String item, String screen, Class<T> type) {
        runner.activity.getTabHost().setCurrentTabByTag("MORE");
        assertTrue(runner.runUntil(() -> "MORE".equals(runner.screen()), 5000));
        MoreListView more = find(content(), MoreListView.class);
        // If several rows match, the last one wins. If none matches, -1 makes the click's
        // visibility wait fail after 5 s.
        int position = -1;
        for (int i = 0; i < more.getChildCount(); i++) {
            if (AppRunner.texts(more.getChildAt(i)).contains(item)) {
                // Children are only the laid-out rows, so adding the first visible position turns
                // a child index into an adapter position.
                position = more.getFirstVisiblePosition() + i;
            }
        }
        click(more, position);
        assertTrue(runner.runUntil(() -> screen.equals(runner.screen()), 5000));
        return find(content(), type);
    }

    /** Sets a switch where AppPreferences reads it (its singleton outlives one test's application). */
    private void setPref(String name) throws Exception {
        prefs().edit().putBoolean(name, true).commit();
        prefsSet.add(name);
    }

    private static SharedPreferences prefs() throws Exception {
        // Opens the "_prefs" file in the context held by AppPreferences, found by reflection, not
        // in the current test's application.
        Field field = AppPreferences.class.getDeclaredField("context");
        field.setAccessible(true);
        return ((Context) field.get(AppPreferences.getInstance())).getSharedPreferences("_prefs", Context.MODE_PRIVATE);
    }

    private Intent startedActivity() {
        // Pops the next started intent; calling again returns a later start or null.
        Intent intent = shadowOf((Activity) runner.activity).getNextStartedActivity();
        assertTrue("no activity started", intent != null);
        return intent;
    }

    private void assertLogoFromServer(LogoImageView logo) {
        // Waits for the logo view to show child 1, then checks that the bitmap has the server
        // logo's width.
        assertTrue(runner.runUntil(() -> logo.getDisplayedChild() == 1, 5000));
        assertEquals(SERVER_LOGO_WIDTH, ((BitmapDrawable) logo.logoView.getDrawable()).getBitmap().getWidth());
    }

    private static String channelIds(ChannelGrid grid) {
        List<String> ids = new ArrayList<>();
        for (int i = 0; i < grid.getChildCount(); i++) {
            // Each grid cell carries a ChannelTag holding its channel id.
            ids.add(String.valueOf(((ChannelTag) grid.getChildAt(i).getTag()).channelId));
        }
        return String.join(" ", ids);
    }

    /** Scrolls the item into view, taps it, and lets the app handle what the tap sent. */
    private void click(AdapterView<?> list, int position) {
        // setSelection scrolls the adapter view; the wait lets layout bring the row into the
        // visible range.
        list.setSelection(position);
        assertTrue(runner.runUntil(() -> list.getFirstVisiblePosition() <= position && position <= list.getLastVisiblePosition(), 5000));
        // getChildAt takes an index among laid-out rows, so the first visible position is
        // subtracted. For example, position 5 with row 2 first visible is child 3.
        View view = list.getChildAt(position - list.getFirstVisiblePosition());
        list.performItemClick(view, position, list.getItemIdAtPosition(position));
        // The looper gets 200 ms for the click's posted work, such as a screen change or an
        // activity start.
        runner.runUntil(() -> false, 200);
    }

    /**
     * Searches depth-first: the view itself first, then each child in order, returning the first
     * match or null.
     */
    private static <T> T find(View view, Class<T> type) {
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                T found = find(group.getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
