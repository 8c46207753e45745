package com.orange.otvp;

import android.content.Context;
import android.util.AttributeSet;
import android.view.SurfaceView;

/**
 * Video view
 */
public class VideoSurfaceView extends SurfaceView
{

	/**
	 * VideoSurfaceView constructor
	 * 
	 * @param context the context
	 * @param attrs  the video surface view attributes
	 */
	public VideoSurfaceView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		// Keeps the video out of screenshots and off non-secure displays.
		setSecure(true);
	}

}
