/*
 * Carries out the confirm and cancel choices of a dialog made by ActivityHelper.createDialog,
 * picking the action by the dialog id it was built with. Most confirm branches call
 * AppPreferences.getSessionId with a flag set to true and then finish the owner's activity with
 * result code 1, and some first open a URL in a viewer activity. Cancel acts only for id 5. Every
 * activity use goes through owner.activity, which release sets to null, so each use is
 * null-checked.
 */
package com.orange.otvp;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;
import android.webkit.URLUtil;

import com.orange.owtves.R;

final class ActivityDialogCallback implements PlaybackCallback
{
    final ActivityHelper owner;
    /**
     * Selects the branch in onConfirm and onCancel; the cases mix plain numbers with string
     * resource ids used as dialog ids.
     */
    final int actionCode;

    ActivityDialogCallback( ActivityHelper obj, int action )
    {
        owner = obj;
        actionCode = action;
    }

    @Override
    public final void onConfirm()
    {
        Activity activity;
        String url;
        // A one-element array, the form getSessionId takes; it is set to true before each call.
        boolean[] resetFlag = new boolean[ 1 ];
        resetFlag[ 0 ] = true;

        switch ( actionCode )
        {
            // These eight ids share one action: getSessionId with the flag, then finish with
            // result 1.
            case 1:
            case 3:
            case 6:
            case 7:
            case 8:
            case 11:
            case 13:
            case 16:
            {
                // Reset values
                AppPreferences.getSessionId( resetFlag );

                // Finish activity and notify
                activity = owner.activity;
                if ( activity != null )
                {
                    activity.setResult( 1 );
                    activity.finish();
                }
                break;
            }
            case 1001:
            {
                // The pending link is opened only if URLUtil accepts it as a URL; reset and
                // finish happen either way.
                url = OTVPApplication.getInstance().getPendingLinkUrl();
                // Example: a null or empty pending link fails isValidUrl, so no viewer starts, but
                // the reset and finish below still run.
                if ( URLUtil.isValidUrl( url ) && owner.activity != null )
                {
                    Intent i = new Intent( Intent.ACTION_VIEW, Uri.parse( url ));
                    owner.activity.startActivity( i );
                }

                // Reset values
                AppPreferences.getSessionId( resetFlag );

                // Finish activity and notify
                activity = owner.activity;
                if ( activity != null )
                {
                    activity.setResult( 1 );
                    activity.finish();
                }
                break;
            }
            case R.string.str_warning_do_you_want_to_quit:
            {
                // Reset values
                AppPreferences.getSessionId( resetFlag );

                // Finish activity and notify
                activity = owner.activity;
                if ( activity != null )
                {
                    activity.setResult( 1 );
                    activity.finish();
                }
                break;
            }
            case R.string.str_orange_world_video_redirection:
            {
                // Starts empty so that a missing config cursor or an empty result leaves no valid
                // URL; the reset and finish still follow.
                url = "";
                Cursor cursor = TvDatabase.getConfig();
                if ( cursor != null )
                {
                    // wapPortalUrl is read only when the config query returned at least one row.
                    if ( cursor.getCount() > 0 )
                    {
                        url = cursor.getString( cursor.getColumnIndexOrThrow( "wapPortalUrl" ));
                    }
                    cursor.close();
                }

                if ( URLUtil.isValidUrl( url ) && owner.activity != null )
                {
                    Intent i = new Intent( Intent.ACTION_VIEW, Uri.parse( url ));
                    owner.activity.startActivity( i );
                }

                // Reset values
                AppPreferences.getSessionId( resetFlag );

                // Finish activity and notify
                activity = owner.activity;
                if ( activity != null )
                {
                    activity.setResult( 1 );
                    activity.finish();
                }
                break;
            }
            // Unlike the branches above, this one opens pcUrl and sends a close event instead of
            // finishing the activity; with no config cursor it does nothing at all.
            case R.string.str_warning_redirection_to_WAP:
            {
                Cursor cursor = TvDatabase.getConfig();
                if ( cursor != null )
                {
                    String wapUrl = cursor.getString( cursor.getColumnIndexOrThrow( "pcUrl" ));
                    cursor.close();

                    // TextUtils.isEmpty treats null and "" alike, so neither starts a viewer; the
                    // close event is sent either way.
                    if ( !TextUtils.isEmpty( wapUrl ) && owner.activity != null )
                    {
                        Intent intent = new Intent( Intent.ACTION_VIEW, Uri.parse( wapUrl ));
                        owner.activity.startActivity( intent );
                    }
                    EventHandler.getInstance().sendClose();
                }
                break;
            }
            // Only sends a restart event; no reset and no finish happen for this id.
            case R.string.str_subscription_successful:
            {
                EventHandler.getInstance().sendRestartActivity();
                break;
            }
            // Opens owner.targetUrl, which ActivityHelper sets from the application update URL on
            // request result 5 or through setTargetUrl, then resets and finishes.
            case 5:
            {
                Intent intent = new Intent();
                intent.setData( Uri.parse( owner.targetUrl ));
                intent.setAction( Intent.ACTION_VIEW );
                if ( owner.activity != null )
                {
                    owner.activity.startActivity( intent );
                }

                // Reset values
                AppPreferences.getSessionId( resetFlag );

                // Finish activity and notify
                activity = owner.activity;
                if ( activity != null )
                {
                    activity.setResult( 1 );
                    activity.finish();
                }
                break;
            }
        }
    }

    @Override
    public final void onCancel()
    {
        boolean[] resetFlag = new boolean[ 1 ];
        resetFlag[ 0 ] = true;
        Activity activity;

        switch ( actionCode )
        {
            // Cancelling dialog 5 resets and finishes just as confirm does, but without opening
            // the URL; every other id does nothing on cancel.
            case 5:
            {
                // Reset values
                AppPreferences.getSessionId( resetFlag );

                // Finish activity and notify
                activity = owner.activity;
                if ( activity != null )
                {
                    activity.setResult( 1 );
                    activity.finish();
                }
                break;
            }
        }
    }

}
