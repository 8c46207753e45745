package com.orange.otvp;

import android.support.v4.app.FragmentActivity;

/**
 * Activity for the OrangeTV Player on tablet
 */
public class OrangeTVPlayerTablet extends FragmentActivity {
}
