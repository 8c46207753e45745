/*
 * Queries the telephony content provider for APN rows and packs their name, _id, proxy, apn and
 * type columns, in that order, into a ValueHolder. getPreferredApn reads the preferred-APN URI,
 * and getCurrentApn reads the carrier table filtered to current=1. Both return null when the query
 * throws SecurityException or returns no cursor. Column indexes 0 to 4 in each getString call
 * follow the projection order, so the projection and the reads must change together.
 */
package com.orange.otvp;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.util.Log;

/**
 * Reads APN information from the telephony provider
 */
public class ApnLookup
{
	final static String LOG_TAG                 = ApnLookup.class.getSimpleName();
	final static Uri CARRIERS_URI            = Uri.parse("content://telephony/carriers");
	final static Uri PREFERRED_APN_URI       = Uri.parse("content://telephony/carriers/preferapn");

	/**
	 * Return the last preferred APN row, or null if the provider can not be queried
	 */
	public static ValueHolder getPreferredApn(Context pContext)
	{
		Cursor lCursor;
		try
		{
			// The projection's order fixes the getString indexes used below, so a column added
			// here must be read at its new index.
			lCursor = pContext.getContentResolver().query(PREFERRED_APN_URI, new String[] { "name", "_id", "proxy", "apn", "type" }, null, null, null);
		}
		catch (SecurityException eError)
		{
			// A denied permission is reported as null, the same as an absent cursor, so callers
			// cannot tell the two cases apart.
			return null;
		}
		String lApnTitle = "";
		String lApnId = "";
		String lProxy = "";
		String lApn = "";
		String lType = "";
	
		// A non-null cursor with zero rows still reaches the return below and yields a ValueHolder
		// of five empty strings rather than null.
		if (lCursor != null)
		{
		
			if (lCursor != null)
			{
					
				// Each row overwrites the locals, so when several rows come back the last one
				// wins; with rows A then B, B's values are returned.
				while (lCursor.moveToNext())
				{
						
					lApnTitle = lCursor.getString(0);
					lApnId = lCursor.getString(1);
					lProxy = lCursor.getString(2);
					lApn = lCursor.getString(3);
					lType = lCursor.getString(4);
						
					if (AppPreferences.getInstance().isLoggingEnabled())
					{
						Log.d(LOG_TAG, "Found prefered APN with name: " + lApnTitle);
					}
				}
					
			}
			lCursor.close();
			return new ValueHolder(lApnTitle, lApnId, lProxy, lApn, lType);
		}
		return null;
	}

	/**
	 * Return the current APN, or null if none is found
	 */
	public static ValueHolder getCurrentApn(Context pContext)
	{
		
		Cursor lCursor;
		try
		{
			// Carrier table, restricted to rows with current=1. Only the
			// first row is used.
			lCursor = pContext.getContentResolver().query(CARRIERS_URI, new String[] { "name", "_id", "proxy", "apn", "type" }, "current=1", null, null);
		}
		catch (SecurityException eError)
		{
			return null;
		}
		String lApnTitle = "";
		String lApnId = "";
		String lProxy = "";
		String lApn = "";
		String lType = "";
	
		if (lCursor != null)
		{
		
			// On an empty cursor moveToFirst is false, so the cursor is closed below and null is
			// returned instead of an empty holder.
			if (lCursor.moveToFirst() && (lCursor.getCount() > 0))
			{
					
				lCursor.moveToFirst();

				lApnTitle = lCursor.getString(0);
				lApnId = lCursor.getString(1);
				lProxy = lCursor.getString(2);
				lApn = lCursor.getString(3);
				lType = lCursor.getString(4);

				if (AppPreferences.getInstance().isLoggingEnabled())
				{
					Log.d(LOG_TAG, "Found current APN with name: " + lApnTitle);
				}
				lCursor.close();
				return new ValueHolder(lApnTitle, lApnId, lProxy, lApn, lType);
			}
			lCursor.close();
		}
		return null;
	}
}
