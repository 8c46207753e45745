/*
 * Reads smallestScreenWidthDp from the application's current Configuration by reflection,
 * returning -1 when the field cannot be read and logging the exception through LogUtil. The
 * context is taken once, when the class loads.
 */
package com.orange.otvp.log;

import android.content.Context;
import android.content.res.Configuration;

import com.orange.otvp.OTVPApplication;

import java.lang.reflect.Field;

/**
 * This class contains utilities which concern screen properties of the display.
 */
public final class ScreenUtil {
	
	private static final Context appContext = OTVPApplication.getInstance().getApplicationContext();
		
	public static int getSmallestScreenWidthDp () {
		
		int dpWidth = -1;
		try {
		  Field field = Configuration.class.getDeclaredField("smallestScreenWidthDp");
		  dpWidth = field.getInt(appContext.getResources().getConfiguration());
		} catch(Exception e) {
			LogUtil.logException(e);
		}
		
		return dpWidth;
		
	}
}
