package com.orange.otvp;

import android.app.Activity;
import android.os.Bundle;

import com.orange.owtves.R;

/**
 * Container for the about screen on a tablet.
 */
public class AboutTabletActivity extends Activity {
    ///////////////////////////////////////////////////////////////////////////
    // PUBLIC METHODS
    ///////////////////////////////////////////////////////////////////////////
    /**
     * Called when the activity is created.
     * @param savedInstanceState Saved parameters.
     */
    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The screen comes entirely from otvp_about; the activity adds no behavior of its own.
        setContentView(R.layout.otvp_about);
    }
}
