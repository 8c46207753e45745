package com.orange.otvp;

import android.app.Activity;
import android.os.Bundle;

import com.orange.owtves.R;

/**
 * Activity used to show the list of user access rights on tablet
 */
public class MyAccessRightsTabletActivity extends Activity
{

	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
        // Everything shown comes from this layout. The activity keeps no state of its own.
        setContentView(R.layout.otvp_my_access_rights);
    }
}
