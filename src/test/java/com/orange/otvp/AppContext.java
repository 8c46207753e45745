package com.orange.otvp;

import android.content.Context;
import android.content.res.Configuration;

import com.orange.otvp.log.ScreenUtil;

import java.lang.reflect.Field;

/**
 * Test helper. Two app singletons keep the application context of the first test that touched them: AppPreferences
 * (settings) and ScreenUtil (screen size, read by DeviceUtils.isTablet). A test whose steps depend on them points
 * them at its own application and device, as one process on a device has it, then back.
 */
final class AppContext {
    private AppContext() {
    }

    /** Makes AppPreferences read and write its settings with this context; returns the previous one. */
    static Object use(Object context) throws Exception {
        Field field = AppPreferences.class.getDeclaredField("context");
        field.setAccessible(true);
        Object previous = field.get(AppPreferences.getInstance());
        field.set(AppPreferences.getInstance(), context);
        return previous;
    }

    /** Gives the screen ScreenUtil reads this smallest width (in dp); returns the previous one. */
    static int smallestWidth(int dp) throws Exception {
        Field field = ScreenUtil.class.getDeclaredField("appContext");
        field.setAccessible(true);
        Configuration configuration = ((Context) field.get(null)).getResources().getConfiguration();
        int previous = configuration.smallestScreenWidthDp;
        configuration.smallestScreenWidthDp = dp;
        return previous;
    }
}
