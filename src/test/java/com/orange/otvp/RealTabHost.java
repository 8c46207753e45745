package com.orange.otvp;

import android.app.TabActivity;
import android.widget.TabHost;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivityGroup;
import org.robolectric.shadows.ShadowViewGroup;

/**
 * Host set-up: Robolectric's own shadows of TabActivity, TabHost and its TabSpec keep tabs in a list, apart from the layout,
 * so the app's tab content would have no view. These shadows replace them with no methods of their own, so the
 * framework's real TabActivity and TabHost code runs, as on a device.
 */
public final class RealTabHost {
    private RealTabHost() {
    }

    @Implements(TabActivity.class)
    public static class RealTabActivity extends ShadowActivityGroup {
    }

    @Implements(TabHost.class)
    public static class RealTabHostShadow extends ShadowViewGroup {
    }

    @Implements(TabHost.TabSpec.class)
    public static class RealTabSpec {
    }
}
