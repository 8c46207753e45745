/*
 * Activity that only sets the live-TV layout as its content.
 */
package com.orange.otvp;

import android.app.Activity;
import android.os.Bundle;

import com.orange.owtves.R;

public class TVTabletActivity extends Activity{
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.otvp_live);
	}

}
