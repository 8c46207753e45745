/*
 * Receives the EPG service binding for ActivityHelper: on connect it stores the service from the
 * local binder and, for the main player activities only, requests the service plan; on disconnect
 * it clears the reference so later enqueues are skipped.
 */
package com.orange.otvp;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class EpgServiceConnection implements ServiceConnection
{
    final ActivityHelper owner;

    EpgServiceConnection( ActivityHelper obj )
    {
        owner = obj;
    }

    @Override
    public final void onServiceConnected( ComponentName className, IBinder service )
    {
        // Cast the IBinder to get the EPG service instance
        LocalBinder binder = ( LocalBinder )service;
        owner.epgService = binder.getService();

        if ( owner.epgService != null )
        {
            // Only plan initialisation for main activities
            if ( owner.activity instanceof OrangeTVPlayer ||
                owner.activity instanceof OrangeTVPlayerTablet )
            {
                owner.requestServicePlan( owner );
            }
        }
    }

    @Override
    public final void onServiceDisconnected( ComponentName className )
    {
        owner.epgService = null;
    }
}
