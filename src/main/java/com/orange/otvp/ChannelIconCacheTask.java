/*
 * Preloads channel icons that have HTTP URLs on ActivityHelper's timer, then marks the plan as
 * retrieved and posts message 36 to the helper's handler. Preload failures are caught per icon, so
 * one bad URL does not stop the pass.
 */
package com.orange.otvp;

import android.database.Cursor;
import android.os.Message;
import android.webkit.URLUtil;

final class ChannelIconCacheTask implements TaskCallback
{
    final ActivityHelper owner;

    ChannelIconCacheTask( ActivityHelper obj )
    {
        owner = obj;
    }

    @Override
    public final void call()
    {
        Cursor cursor = TvDatabase.getAllChannels();

        if ( cursor != null )
        {
            while ( !cursor.isAfterLast() )
            {
                String iconPath = cursor.getString( cursor.getColumnIndexOrThrow( "iconpath" ));
                if ( iconPath != null && iconPath.length() > 0 && URLUtil.isHttpUrl( iconPath ))
                {
                    try
                    {
                        BitmapLoader.getInstance().preload( iconPath );
                    } catch ( Exception e )
                    {
                        if ( AppPreferences.getInstance().isLoggingEnabled() )
                        e.printStackTrace();
                    }
                }
                cursor.moveToNext();
            }
            cursor.close();
        }
        // Set plan flag
        owner.planRetrieved = true;

        // Posted after planRetrieved is set, so the handler already sees it true.
        Message msg = Message.obtain();
        msg.what = 36;

        if ( owner.handler != null )
        {
            owner.handler.sendMessage( msg );
        }
    }
}
