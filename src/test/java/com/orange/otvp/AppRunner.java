package com.orange.otvp;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.IBinder;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.orange.owtves.SplashScreen;

import java.io.File;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.util.function.BooleanSupplier;

import javax.xml.parsers.DocumentBuilderFactory;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import stubs.backend.BackendServer;

/**
 * Test helper: starts the backend stand-in and the app from its launcher, as the host would, and lets the
 * main looper and the service's worker run until a condition holds.
 */
public final class AppRunner {
    public final BackendServer backend;
    public ActivityController<SplashScreen> controller;
    public SplashScreen activity;
    private ServiceController<EPGContentProvider> service;

    public AppRunner() throws Exception {
        this(true);
    }

    /** Without the backend, the app's server is unreachable. */
    public AppRunner(boolean serving) throws Exception {
        backend = new BackendServer(Integer.getInteger("backend.port", 18080), new File("stubs/data/backend"));
        if (serving) {
            backend.start();
        }
    }

    public SplashScreen start() {
        return start(null);
    }

    /** Starts from the launcher with the given intent (null: the launcher's own). */
    public SplashScreen start(Intent intent) {
        controller = Robolectric.buildActivity(SplashScreen.class, intent).create();
        activity = controller.get();
        // The host's part: the activity's onStart binds the service, which is then created and reaches the real
        // EPGContentProvider.
        Application app = RuntimeEnvironment.getApplication();
        service = Robolectric.buildService(EPGContentProvider.class).create();
        IBinder binder = service.get().onBind(null);
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, EPGContentProvider.class), binder);
        controller.start().postCreate(null).resume().visible();
        return activity;
    }

    /** Starts the app and waits for its first screen, the Live tab, as most tests begin. */
    public void startOnLive() {
        start();
        assertTrue("the app did not reach the Live tab", runUntil(() -> "LIVE".equals(screen()), 30000));
    }

    /** Runs the main looper until the condition holds; false after the timeout. */
    public boolean runUntil(BooleanSupplier condition, long timeoutMs) {
        long end = System.currentTimeMillis() + timeoutMs;
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        while (System.currentTimeMillis() < end) {
            looper.idle();
            if (condition.getAsBoolean()) {
                return true;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                return false;
            }
        }
        return false;
    }

    public String screen() {
        OrangeTVPlayer player = activity;
        return player.currentScreenArgs == null ? null : player.currentScreenArgs.getString("screen_id");
    }

    /** The texts shown in the tab content. */
    public String tabTexts() {
        return texts(activity.getTabHost().getTabContentView());
    }

    /** The texts of the visible TextViews below the view, in order. */
    public static String texts(View view) {
        StringBuilder sb = new StringBuilder();
        collect(view, sb);
        return sb.toString();
    }

    private static void collect(View view, StringBuilder sb) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            sb.append(((TextView) view).getText()).append('\n');
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collect(group.getChildAt(i), sb);
            }
        }
    }

    /** The stand-in's programme on air now on the channel, as a live row shows it (slots of an hour or more). */
    public static String onAirRow(String channelId) throws Exception {
        Element schedule = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                .parse(new File("stubs/data/backend/schedule.xml")).getDocumentElement();
        LocalDateTime now = LocalDateTime.now();
        int minute = now.getHour() * 60 + now.getMinute();
        NodeList channels = schedule.getElementsByTagName("channel");
        for (int c = 0; c < channels.getLength(); c++) {
            Element channel = (Element) channels.item(c);
            NodeList slots = channel.getElementsByTagName("slot");
            for (int i = 0; channel.getAttribute("id").equals(channelId) && i < slots.getLength(); i++) {
                Element slot = (Element) slots.item(i);
                int start = LocalTime.parse(slot.getAttribute("at")).toSecondOfDay() / 60;
                int length = Integer.parseInt(slot.getAttribute("min"));
                String days = slot.getAttribute("days");
                if (start <= minute && minute < start + length
                        && (days.isEmpty() || days.indexOf('0' + now.getDayOfWeek().getValue()) >= 0)) {
                    int end = (start + length) % 1440;
                    return String.format("%s\n%02d:%02d > %02d:%02d\n(%dh%02d)\n%s\n", slot.getAttribute("title"),
                            start / 60, start % 60, end / 60, end % 60, length / 60, length % 60, slot.getAttribute("category"));
                }
            }
        }
        throw new AssertionError("nothing on air on " + channelId);
    }

    /** Ends the app as its process would end, so nothing of it keeps running into the next test. */
    public void stop() {
        try {
            if (controller != null) {
                controller.close();
            }
            if (service != null) {
                service.destroy();
            }
        } finally {
            backend.stop();
        }
    }
}
