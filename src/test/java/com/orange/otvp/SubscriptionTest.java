/*
 * Drives the subscription features of a running OrangeTVPlayer against BackendServer. It covers
 * the catalog under More, subscribe and cancel with their overlays and restart dialogs, and
 * refused or failed requests. It also covers taps on channels outside the plan, pass products
 * offered when a video starts, and My rights. start() empties the stored subscriptions table,
 * starts the app through AppRunner and keeps the activity in player, and every helper reads
 * player. Operator flags are written with setPref into the shared preferences the app reads;
 * tearDown sets both back to false before stopping the runner. The helpers find views by walking
 * the hierarchy, click list items, and use runner.runUntil to let the app's work run.
 */
package com.orange.otvp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.orange.owtves.R;

import java.lang.reflect.Field;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import stubs.backend.BackendServer;

/** Subscriptions (More > Subscription, or a tap on an unsubscribed channel) and My rights. */
@RunWith(RobolectricTestRunner.class)
public class SubscriptionTest {
    private AppRunner runner;
    /**
     * Tests that follow the app's restart replace this with the new activity, so screen() and the
     * helpers then look at the restarted instance.
     */
    private OrangeTVPlayer player;

    @After
    public void tearDown() throws Exception {
        // back to the default settings (they outlive the test)
        setPref("handle_subscription_presence", false);
        setPref("avsp_subscription", false);
        runner.stop();
    }

    @Test
    public void catalogListsTheServersOptionsWithStateAndPrice() throws Exception {
        start();
        openFromMore(Screen.SUBSCRIPTIONS);
        // row returns null until the subscription list is visible and laid out, so this waits for
        // the catalog answer to be shown.
        assertTrue(runner.runUntil(() -> row("Cinema+ option") != null && row("Nuit adult option") != null, 10000));
        assertTrue(runner.backend.getRequests().stream().anyMatch(r -> r.startsWith("GET /options/dwndCatalog?")));
        // the check mark shows the subscribed option only
        assertEquals(View.INVISIBLE, row("Cinema+ option").findViewById(R.id.subscription_item_check).getVisibility());
        assertEquals(View.VISIBLE, row("Nuit adult option").findViewById(R.id.subscription_item_check).getVisibility());
        tap("Cinema+ option");
        // The confirmation overlay text combines the option name and its price as the server's
        // catalog lists them.
        assertEquals("Cinema+ option for 9.99 EUR/month", overlayText(R.id.subscription_confirmation, R.id.subscription_info_text));
    }

    @Test
    public void subscribeChangesTheOptionAndRestartsTheApp() throws Exception {
        start();
        openFromMore(Screen.SUBSCRIPTIONS);
        assertTrue(runner.runUntil(() -> row("Cinema+ option") != null, 10000));
        tap("Cinema+ option");
        button(R.id.subscription_confirmation, R.id.subscription_button).performClick();
        assertTrue(runner.runUntil(() -> dialogText().contains(player.getString(R.string.str_subscription_successful)), 10000));
        // The whole query string is compared: app name, version, option code CINE and language, in
        // that order.
        assertTrue(runner.backend.getRequests().contains("GET /options/subscribe?appName=TVPlayer&appVer=1.0&embAppOptCode=CINE&lang=en"));
        assertEquals(BackendServer.SUBSCRIBED, runner.backend.getOptionStatus("CINE"));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // OK on the success dialog finishes the activity and starts a new OrangeTVPlayer intent;
        // that started intent is the restart.
        assertTrue(runner.runUntil(() -> player.isFinishing(), 5000));
        Intent restart = ((ShadowActivity) Shadow.extract(player)).getNextStartedActivity();
        assertEquals(OrangeTVPlayer.class.getName(), restart.getComponent().getClassName());
        // the restarted app reloads the plan: Cinema+ now plays
        player = Robolectric.buildActivity(OrangeTVPlayer.class, restart).setup().get();
        assertTrue(runner.runUntil(() -> "LIVE".equals(screen()) && liveRow(106) != null, 30000));
        // The flag is set only after the restart. The tap on 106 therefore goes through the
        // subscribed check, and since CINE is now subscribed it starts VideoActivity instead of
        // the subscription screen.
        setPref("handle_subscription_presence", true);
        tapLive(106);
        Intent play = ((ShadowActivity) Shadow.extract(player)).getNextStartedActivityForResult().intent;
        assertEquals(VideoActivity.class.getName(), play.getComponent().getClassName());
        assertEquals(106, play.getIntExtra("chaineId", -1));
    }

    @Test
    public void cancelAfterItsWarningEndsInTheRestartDialogWithTheEndDate() throws Exception {
        start();
        openFromMore(Screen.SUBSCRIPTIONS);
        assertTrue(runner.runUntil(() -> row("Nuit adult option") != null, 10000));
        tap("Nuit adult option");
        TextView action = button(R.id.subscription_confirmation, R.id.subscription_button);
        // For a subscribed option the same overlay button reads unsubscribe, and pressing it first
        // shows a warning naming the option.
        assertEquals(player.getString(R.string.str_subscription_unsubscribe), action.getText().toString());
        action.performClick();
        assertEquals(String.format(player.getString(R.string.str_warning_unsub_confirmation), "Nuit adult option"),
                overlayText(R.id.unsubscription_warning, R.id.unsubscription_warning_textview));
        // Only OK on the warning overlay sends the cancel request to the server.
        button(R.id.unsubscription_warning, R.id.unsubscription_ok_button).performClick();
        assertTrue(runner.runUntil(() -> dialogText().contains("Nuit adult option"), 10000));
        assertEquals(BackendServer.CANCELLED, runner.backend.getOptionStatus("NUIT"));
        assertTrue(runner.backend.getRequests().contains("GET /options/cancel?appName=TVPlayer&appVer=1.0&embAppOptCode=NUIT&lang=en"));
        // The expected end date is today plus 30 days, formatted with the default style of
        // DateFormat.getDateInstance(), which must match the text the dialog shows.
        String end = java.text.DateFormat.getDateInstance().format(java.sql.Date.valueOf(java.time.LocalDate.now().plusDays(30)));
        assertTrue(dialogText(), dialogText().contains(end));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertTrue(runner.runUntil(() -> player.isFinishing(), 5000));
        Intent restart = ((ShadowActivity) Shadow.extract(player)).getNextStartedActivity();
        assertEquals(OrangeTVPlayer.class.getName(), restart.getComponent().getClassName());
    }

    @Test
    public void refusedOrFailedRequestsShowTheFailureOverlay() throws Exception {
        start();
        openFromMore(Screen.SUBSCRIPTIONS);
        assertTrue(runner.runUntil(() -> row("Nuit adult option") != null, 10000));
        // cancelled elsewhere meanwhile: the server refuses the cancel
        runner.backend.setOptionStatus("NUIT", BackendServer.NOT_SUBSCRIBED);
        tap("Nuit adult option");
        button(R.id.subscription_confirmation, R.id.subscription_button).performClick();
        button(R.id.unsubscription_warning, R.id.unsubscription_ok_button).performClick();
        String failed = player.getString(R.string.str_warning_unsubscription_failed);
        // A refused cancel reuses the unsubscription_successful overlay, carrying the
        // unsubscription-failed text; the overlay id alone does not tell success from failure.
        assertTrue(runner.runUntil(() -> isShown(R.id.unsubscription_successful)
                && failed.equals(overlayText(R.id.unsubscription_successful, R.id.subscription_info_text)), 10000));
        // The overlay's button closes it, and the test then waits for the catalog rows to show
        // again.
        button(R.id.unsubscription_successful, R.id.subscription_button).performClick();
        assertTrue(runner.runUntil(() -> row("Cinema+ option") != null, 10000));
        // server unreachable: the subscribe fails
        runner.backend.stop();
        tap("Cinema+ option");
        button(R.id.subscription_confirmation, R.id.subscription_button).performClick();
        String error = player.getString(R.string.str_warning_subscription_error);
        // An unreachable server gives a different text from a refusal:
        // str_warning_subscription_error, in the same overlay.
        assertTrue(runner.runUntil(() -> isShown(R.id.unsubscription_successful)
                && error.equals(overlayText(R.id.unsubscription_successful, R.id.subscription_info_text)), 15000));
    }

    @Test
    public void tapOnAnUnsubscribedChannelOffersItsOption() throws Exception {
        start();
        // the operator's setting that makes the app check the plan's subscribed flag itself
        setPref("handle_subscription_presence", true);
        // liveRow builds rows through the adapter, so channel 106 is found even when its row is
        // not on screen.
        assertTrue(runner.runUntil(() -> liveRow(106) != null, 10000));
        tapLive(106);
        // With the flag set, a tap on channel 106 opens SUBSCRIPTIONS with that channel's option
        // already in the confirmation overlay, because the plan marks it as not subscribed.
        assertTrue(runner.runUntil(() -> "SUBSCRIPTIONS".equals(screen()) && isShown(R.id.subscription_confirmation), 10000));
        assertEquals("Cinema+ option for 9.99 EUR/month", overlayText(R.id.subscription_confirmation, R.id.subscription_info_text));
    }

    @Test
    public void passProductsFromTheStreamReplyLeadToTheProductPage() throws Exception {
        start();
        // the operator's setting that lets the stream address's reply offer products
        setPref("avsp_subscription", true);
        assertTrue(runner.runUntil(() -> liveRow(106) != null, 10000));
        tapLive(106);
        ShadowActivity main = Shadow.extract(player);
        // Robolectric records started activities instead of launching them, so the test builds
        // VideoActivity itself from the recorded intent.
        Intent play = main.getNextStartedActivityForResult().intent;
        ActivityController<VideoActivity> video = Robolectric.buildActivity(VideoActivity.class, play).setup();
        // the host's part: the video surface comes up
        SurfaceView surface = video.get().findViewById(R.id.surface_view);
        // Calling surfaceCreated on every registered callback lets the video activity carry on as
        // it would once a real surface exists.
        for (SurfaceHolder.Callback callback : shadowOf(surface).getFakeSurfaceHolder().getCallbacks()) {
            callback.surfaceCreated(surface.getHolder());
        }
        assertTrue(runner.runUntil(() -> video.get().isFinishing(), 15000));
        ShadowActivity videoShadow = Shadow.extract(video.get());
        // The video activity ends with result code 5. Handing that result to the main activity
        // through receiveResult makes it open the product's confirmation overlay.
        assertEquals(5, videoShadow.getResultCode());
        main.receiveResult(play, videoShadow.getResultCode(), videoShadow.getResultIntent());
        video.pause().stop().destroy();
        assertTrue(runner.runUntil(() -> "SUBSCRIPTIONS".equals(screen()) && isShown(R.id.subscription_confirmation), 10000));
        assertEquals("Unlimited access to the Cinema+ channel, films every night.\n\nCinema+ option for 9.99 EUR/month",
                overlayText(R.id.subscription_confirmation, R.id.subscription_info_text));
        // The overlay's button starts VideoActivity again, for channel 106, with
        // pass_subscribe_url set to the server's portal page for CINE.
        button(R.id.subscription_confirmation, R.id.subscription_button).performClick();
        assertTrue(runner.runUntil(() -> main.peekNextStartedActivityForResult() != null, 5000));
        Intent page = main.getNextStartedActivityForResult().intent;
        assertEquals(VideoActivity.class.getName(), page.getComponent().getClassName());
        assertEquals(runner.backend.getBaseUrl() + "portal/CINE", page.getStringExtra("pass_subscribe_url"));
        assertEquals(106, page.getIntExtra("chaineId", -1));
    }

    @Test
    public void myRightsShowsTheServersMessage() throws Exception {
        start();
        openFromMore(Screen.MY_RIGHTS);
        TextView text = player.findViewById(R.id.my_access_rights_text);
        assertEquals("Your subscription: Basic TV package. Option: Nuit.", text.getText().toString());
    }

    @Test
    public void accessRightsRequestPostsToTheSettingsEnabler() throws Exception {
        start();
        runner.backend.setOptionStatus("CINE", BackendServer.SUBSCRIBED);
        // message 25, which no screen sends
        int[] status = { -1 };
        Message request = Message.obtain();
        request.what = 25;
        request.obj = new ResultListener() {
            @Override
            public void onResult(int code, Bundle result) {
                status[0] = code;
            }

            @Override
            public void onError(int code) {
            }
        };
        // The message goes straight to screenController.handleMessage with the listener in obj, so
        // its result arrives through onResult.
        player.screenController.handleMessage(request);
        assertTrue(runner.runUntil(() -> status[0] >= 0, 10000));
        assertEquals(0, status[0]);
        assertTrue(runner.backend.getRequests().contains("POST /settings?appName=TVPlayer&appVer=1.0"));
        openFromMore(Screen.MY_RIGHTS);
        TextView text = player.findViewById(R.id.my_access_rights_text);
        // CINE was set subscribed on the server before the request, so after the settings post My
        // rights lists Cinema+ as well as Nuit.
        assertEquals("Your subscription: Basic TV package. Option: Cinema+. Option: Nuit.", text.getText().toString());
    }

    // ---- helpers ----

    private void start() throws Exception {
        runner = new AppRunner();
        // as on a fresh install: no catalog stored yet (the database stays open between tests)
        TvDatabase db = new TvDatabase(RuntimeEnvironment.getApplication());
        db.openDatabase("epgdatabase.db");
        TvDatabase.recreateSubscriptionsTable();
        db.closeDatabase();
        // start returns the launched activity, which becomes player.
        player = runner.start();
        assertTrue(runner.runUntil(() -> "LIVE".equals(screen()), 30000));
    }

    private String screen() {
        // No screen is known until currentScreenArgs is set; its "screen_id" string is compared
        // with Screen names and the tab tags.
        return player.currentScreenArgs == null ? null : player.currentScreenArgs.getString("screen_id");
    }

    private void openFromMore(Screen screen) {
        player.getTabHost().setCurrentTabByTag("MORE");
        assertTrue(runner.runUntil(() -> "MORE".equals(screen()), 5000));
        MoreContainer more = player.findViewById(R.id.more_container);
        ListView list = player.findViewById(R.id.more_list_view);
        // Each More entry whose TabInfo screen matches is clicked through the list child at the
        // same index, using that index as both position and id. This needs the entry to be laid
        // out among the list's children.
        for (int i = 0; i < more.moreItems.size(); i++) {
            if (((TabInfo) more.moreItems.get(i)).screen == screen) {
                list.performItemClick(list.getChildAt(i), i, i);
            }
        }
        // The screen id the app stores equals the enum constant's toString(), so reaching the
        // screen is checked by name.
        assertTrue(runner.runUntil(() -> screen.toString().equals(screen()), 5000));
    }

    /** An operator setting, written where the app reads it (its first application context in this JVM). */
    private static void setPref(String name, boolean value) throws Exception {
        // Reflection reads AppPreferences' private context, so the value lands in the "_prefs"
        // file of that exact context. commit() writes it at once, so the app sees the value on its
        // next read.
        Field context = AppPreferences.class.getDeclaredField("context");
        context.setAccessible(true);
        ((Context) context.get(AppPreferences.getInstance())).getSharedPreferences("_prefs", Context.MODE_PRIVATE)
                .edit().putBoolean(name, value).commit();
    }

    private ListView liveList() {
        return find(player.getTabHost().getTabContentView(), LiveListView.class);
    }

    /** The Live list's row for the channel, as the list builds it (the row may lie below the screen). */
    private View liveRow(int channelId) {
        ListView live = liveList();
        int position = live == null ? -1 : position(live, channelId);
        // A missing list or a position of -1 gives null, which the waits treat as not ready.
        // getView with a null convertView builds a fresh row for any position.
        return position < 0 ? null : live.getAdapter().getView(position, null, live);
    }

    private void tapLive(int channelId) {
        ListView live = liveList();
        // The click goes through performItemClick with the adapter position and an item id of 0;
        // the row view comes from liveRow.
        live.performItemClick(liveRow(channelId), position(live, channelId), 0);
        runner.runUntil(() -> true, 100);
    }

    /**
     * Every adapter position is scanned by building its view and comparing the LiveChannelTag
     * channelId; the first match is returned, or -1 when none matches.
     */
    private static int position(ListView live, int channelId) {
        for (int i = 0; i < live.getCount(); i++) {
            Object tag = live.getAdapter().getView(i, null, live).getTag();
            if (tag instanceof LiveChannelTag && ((LiveChannelTag) tag).channelId == channelId) {
                return i;
            }
        }
        return -1;
    }

    /**
     * This is a depth-first search that checks the view itself before its children, in child
     * order, and returns the first instance of the type or null.
     */
    private static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            T found = find(((ViewGroup) view).getChildAt(i), type);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** The subscription list's row showing the text, when the list is shown. */
    private View row(String text) {
        ListView list = player.findViewById(R.id.subscription_list);
        // A hidden or absent list gives null, so callers' waits keep polling until the catalog is
        // on screen.
        if (list == null || list.getVisibility() != View.VISIBLE) {
            return null;
        }
        // Only laid-out children are searched, unlike liveRow, so a row below the visible part of
        // the list is not found.
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView title = list.getChildAt(i).findViewById(R.id.subscription_title);
            if (title != null && text.equals(title.getText().toString())) {
                return list.getChildAt(i);
            }
        }
        return null;
    }

    private void tap(String text) {
        ListView list = player.findViewById(R.id.subscription_list);
        View row = row(text);
        // The child index is turned into an adapter position by adding the first visible position.
        // For example, child 1 with first visible position 2 gives position 3.
        int position = list.getFirstVisiblePosition() + list.indexOfChild(row);
        list.performItemClick(row, position, list.getItemIdAtPosition(position));
        runner.runUntil(() -> true, 100);
    }

    private boolean isShown(int overlay) {
        return player.findViewById(overlay).getVisibility() == View.VISIBLE;
    }

    private TextView button(int overlay, int id) {
        // Asserting the overlay is visible first makes a test fail at the step where an expected
        // overlay is missing, rather than on a later view lookup.
        assertTrue(isShown(overlay));
        return player.findViewById(overlay).findViewById(id);
    }

    private String overlayText(int overlay, int id) {
        return ((TextView) player.findViewById(overlay).findViewById(id)).getText().toString();
    }

    private static String dialogText() {
        Dialog d = ShadowDialog.getLatestDialog();
        // An absent or dismissed dialog gives "", so the contains checks inside runUntil keep
        // waiting. Otherwise the text is collected by AppRunner.texts from the dialog's decor
        // view.
        return d == null || !d.isShowing() ? "" : AppRunner.texts(d.getWindow().getDecorView());
    }
}
