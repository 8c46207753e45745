/*
 * Converts between density-independent pixels and screen pixels using the display density read
 * from a Context. init must run before any conversion: until then density is 0, so dpToPx returns
 * 0 and pxToDp yields infinity or NaN.
 */
package com.orange.otvp.epg;

import android.content.Context;

public final class Density {

    private float density;

    public static Density getInstance() {
        return DensityHolder.instance;
    }

    public final void init(Context context) {
        density = context.getResources().getDisplayMetrics().density;
    }

    public final int dpToPx(float dpLength) {
        // Rounds to the nearest pixel, e.g. density 1.5 and 10.3 dp give 15.45, so 15.
        return Math.round(density * dpLength);
    }

    public final float pxToDp(int pxLength) {
        return pxLength / density;
    }

    public final float dpToPxFloat(float dpLength) {
        return density * dpLength;
    }
}
