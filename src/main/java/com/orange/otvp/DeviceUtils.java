/*
 * Static device helpers: setting the locale from the package name, forcing tablet layout, reading
 * and writing screen brightness, reading version info and detecting tablets or specific models.
 * Brightness moves between three scales: the system setting runs from 0 to 255, callers use
 * percentages, and a window's screenBrightness takes 0 to 1, where -1 means follow the system.
 * applyBrightness writes both the window attribute and the system setting, unless automatic
 * brightness is on. Package lookups that fail fall back to an empty name or a zero code instead of
 * throwing.
 */
package com.orange.otvp;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Build;
import android.provider.Settings;
import android.view.Window;
import android.view.WindowManager;

import com.orange.otvp.log.ScreenUtil;
import com.orange.owtves.R;

import java.util.Locale;

/**
 * Static class for device hardware information
 */
public final class DeviceUtils
{

	/**
	 * Try to change the locale according to application package name
	 */
	static void configureLocale(Context pContext)
	{
		// French locale and country code 208 are the defaults, so a package name matching none of
		// the branches below still ends up configured as France.
		Configuration lConfiguration = new Configuration();
		Locale lLocale = Locale.FRANCE;
		lConfiguration.locale = lLocale;
		lConfiguration.mcc = 208;
		String lPackageName = pContext.getPackageName();
		if (lPackageName.equalsIgnoreCase("com.orange.owtv") ||
			lPackageName.equalsIgnoreCase("com.orange.otvp"))
		{
			lLocale = Locale.FRANCE;
			lConfiguration.locale = lLocale;
			lConfiguration.mcc = 208;
		}
		else if (lPackageName.equalsIgnoreCase("com.orange.owtvpl"))
		{
			lLocale = new Locale("pl", "PL");
			lConfiguration.locale = lLocale;
			lConfiguration.mcc = 260;
		}
		else if (lPackageName.equalsIgnoreCase("com.orange.owtves"))
		{
			lLocale = new Locale("es", "ES");
			lConfiguration.locale = lLocale;
			lConfiguration.mcc = 214;
			// Only the Spanish package turns on the static ReminderManager flag; the other
			// branches leave it at whatever value it already holds.
			ReminderManager.enabled = true;
		}
		// Sets the process-wide default locale as well as the resource configuration, so
		// Locale-dependent formatting follows the package choice too.
		Locale.setDefault(lLocale);
		pContext.getResources().updateConfiguration(lConfiguration, pContext.getResources().getDisplayMetrics());

	}


	/**
	 * Try to force tablet layout on supported devices. Layout is selected
	 * whether the screen is detected as tablet or not.
	 */
	static void applyTabletLayout(Context pContext)
	{
		if (isTablet(pContext))
		{

			Configuration conf = new Configuration();
			// A fresh Configuration with only screenLayout set is applied, so resources resolve as
			// for an extra-large screen on devices detected as tablets.
			conf.screenLayout = Configuration.SCREENLAYOUT_SIZE_XLARGE;
			pContext.getResources().updateConfiguration(conf, pContext.getResources().getDisplayMetrics());
			
		}
	}

	static int getScreenBrightnessPercent(Context pContext)
	{
        int systemBrightness = -1;
		int brightness = 0;

        try {
            systemBrightness = android.provider.Settings.System.getInt(pContext.getContentResolver(), android.provider.Settings.System.SCREEN_BRIGHTNESS);
            // Maps 0..255 to a percentage; for example 128 gives 128 / 255 * 100 = 50.2, rounded
            // to 50.
            brightness = Math.round(systemBrightness / 255.0f * 100.0f);
        }
        catch (android.provider.Settings.SettingNotFoundException pException) {
            if (AppPreferences.getInstance().isLoggingEnabled()) {
                pException.printStackTrace();
            }
        }

		// Zero, whether read or left over after a missing setting, is raised to 1, so the result
		// is always between 1 and 100.
		if (brightness == 0)
		{
			brightness = 1;
		}
		return brightness;
	}
	
	static void setWindowBrightness(Window pWindow, int pPercent)
	{
		WindowManager.LayoutParams lAttributes = pWindow.getAttributes();
		// A percentage of 40 becomes a window brightness of 0.4.
		float lNewBrightness = pPercent/100.0f;
		lAttributes.screenBrightness = lNewBrightness;
		pWindow.setAttributes(lAttributes);
	}

	static void resetWindowBrightness(Window pWindow)
	{
		WindowManager.LayoutParams lAttributes = pWindow.getAttributes();
		// -1 is the window value for no override, handing brightness back to the system setting.
		float lNewBrightness = -1.0f;
		lAttributes.screenBrightness = lNewBrightness;
		pWindow.setAttributes(lAttributes);
	}

	static String getVersionName(Context pContext)
	{
		// When the package cannot be found the name stays empty and an empty string is returned.
		String lVersion = "";
		try
		{
			PackageInfo packageInfo = pContext.getPackageManager().getPackageInfo(pContext.getPackageName(), 0);
			lVersion = packageInfo.versionName;
		}
		catch (PackageManager.NameNotFoundException eError)
		{
		}
		// Strip a leading "A" from the version name
		if (lVersion.startsWith("A"))
		{
			lVersion = lVersion.substring(1);
		}
		// For example a version name of "A2.1 " becomes "2.1".
		return lVersion.trim();
	}

	static int getVersionCode(Context pContext)
	{
		// Stays 0 when the package lookup fails.
		int lVersion = 0;
		try
		{
			PackageInfo packageInfo = pContext.getPackageManager().getPackageInfo(pContext.getPackageName(), 0);
			lVersion = packageInfo.versionCode;
		}
		catch (PackageManager.NameNotFoundException eError)
		{
		}
		return lVersion;
	}

	static String getFormattedVersion(Context pContext)
	{
		String lFormattedVersion = "";
		lFormattedVersion = getVersionName(pContext);
		// getString substitutes the version name into the resource's format text.
		lFormattedVersion = String.format(pContext.getString(R.string.str_about_version, lFormattedVersion));
		return lFormattedVersion;
	}

    private static boolean isAutoBrightnessEnabled(Context pContext)
    {
        boolean isAutoBrightnessEnabled = false;
        try
        {
            // True only when the mode equals automatic; a missing setting leaves it false.
            isAutoBrightnessEnabled = android.provider.Settings.System.getInt(pContext.getContentResolver(),android.provider.Settings.System.SCREEN_BRIGHTNESS_MODE) == android.provider.Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC;
        }
        catch (android.provider.Settings.SettingNotFoundException pException) {
            if (AppPreferences.getInstance().isLoggingEnabled()) {
                pException.printStackTrace();
            }
        }
        return isAutoBrightnessEnabled;
    }
	
	/**
	 * Set the screen brightness to a specific percentage of the maximum
	 * 
	 * @param pWindow   the window on which the brightness is applied
	 * @param pContext  the context to load string and resources
	 * @param pValue  brightness percentage
	 */
	static void applyBrightness(Window pWindow, Context pContext, int pValue)
	{
		// In automatic mode only the window override is cleared; the system brightness value is
		// left untouched.
		if (DeviceUtils.isAutoBrightnessEnabled(pContext))
		{
			DeviceUtils.resetWindowBrightness(pWindow);
		}
		else
		{
			// Values below 6 percent are floored at 6; for example 3 becomes 6, giving a window
			// value of 0.06 and a system value of round(0.06 * 255) = 15.
			if (pValue < 6)
			{
				pValue = 6;
			}
            WindowManager.LayoutParams lAttributes = pWindow.getAttributes();
            float lNewBrightness = pValue/100.0f;
            lAttributes.screenBrightness = lNewBrightness;
            pWindow.setAttributes(lAttributes);

			int newBrightness = Math.round(pValue/100.0f * 255.0f);
			// Unlike setWindowBrightness, this also changes the system-wide brightness setting,
			// not just this window.
			android.provider.Settings.System.putInt(pContext.getContentResolver(), android.provider.Settings.System.SCREEN_BRIGHTNESS, newBrightness);
		}
	}

	
	public static boolean isTablet(Context pContext)
	{
	    boolean isTablet;
	    //get screen size
	    if (Build.VERSION.SDK_INT >= 13) { //screen size detection method for Android 3.2
	    
	    	// A smallest width of 600 dp or more counts as a tablet.
	    	isTablet = ScreenUtil.getSmallestScreenWidthDp() >= 600;
	    	
	    }
	    else {//pre 3.2 screen size detection method only goes for normal, large and xlarge
	    
	    	// Before API 13 only the extra-large size class counts; large screens are treated as
	    	// non-tablets.
	    	isTablet = (pContext.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_XLARGE;
	    	
	    }
	    return isTablet;
	}


	public static boolean isSpecificModel()
	{
		boolean lIsSpecific = false;
		String lToken = OTVPApplication.getInstance().getUserAgent();
		// The user agent must not be null. Containing either substring is enough to mark the device as
		// specific.
		if (lToken.contains("7300") ||
			lToken.contains("7500"))
		{
			// Matching is by substring anywhere in the user agent, so any agent containing "7300"
			// or "7500" qualifies.
			lIsSpecific = true;
		}
		return lIsSpecific;
	}

}
