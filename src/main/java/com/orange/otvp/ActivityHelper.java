/*
 * Runs the service work for an activity: it binds to the EPG content-provider service, turns
 * numbered handler messages into requests queued on that service, and routes request results back
 * through the same handler. onResult posts each result as message 34, and handleMessage then
 * starts EpgManager and statistics once the plan request succeeds or the plan is already current.
 * Message 50, and 51 outside a video activity, stop that work and request the plan again. release
 * unbinds, cancels the timer and clears the activity, handler and data provider, after which
 * nothing more is posted.
 */
package com.orange.otvp;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.database.Cursor;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Messenger;

import com.orange.otvp.parser.EpgCallback;
import com.orange.otvp.epg.AbortPolicy;
import com.orange.otvp.epg.EpgManager;
import com.orange.otvp.log.LogUtil;
import com.orange.otvp.log.Pair;
import com.orange.owtves.R;

public class ActivityHelper implements ResultListener {

	
	Activity activity;
	/**
	 * Only checked for null before program requests are queued; the queries themselves go through
	 * TvDatabase statics.
	 */
	TvDatabase dataProvider;
	/**
	 * Target of every message this class posts (results, status, dialog requests); each post is
	 * skipped silently once it is null.
	 */
	Handler handler;
	private static final String TAG = ActivityHelper.class.getSimpleName();
    String targetUrl = "";

	/**
	 * Set by EpgServiceConnection on connect and cleared on disconnect or release; every enqueue
	 * checks it first, so requests made while it is null are dropped, not queued.
	 */
	ViewCallback epgService;
	/**
	 * Set right after bindService, so release unbinds only when a bind was issued.
	 */
	private boolean serviceBound = false;
	/** Flag to know if the EPG helper has been started */
	private boolean epgHelperStarted = false;
    /** Flag to know if plan has been retrieved with success */
    boolean planRetrieved = false;
    /** Progress dialog */
    private Dialog progressDialog = null;
    /** EPG update timer */
    private ScheduledTask updateTimer;
    /** Flag to determine if activity has to start EPG updates at startup */
    private boolean autoStartEpg = true;
    /** Indicate whether a connection determined dialog is pending */
    private boolean hasPendingDialog = false;

	/** Defines callbacks for EPG service binding, passed to bindService() */
	public ServiceConnection serviceConnection = new EpgServiceConnection( this );
	
	/**
	 * Create an ActivityHelper based on the specified Activity activity
	 * @param p_activity
	 * @param p_handler
	 * @param p_dataProvider
	 */
	public ActivityHelper(Activity p_activity, Handler p_handler, TvDatabase p_dataProvider) {
		activity = p_activity;
		handler = p_handler;
		dataProvider = p_dataProvider;
        // Read once here: true makes the EPG update wait for message 55, false starts it as soon
        // as the plan result arrives in message 34.
        autoStartEpg = AppPreferences.getInstance().isStaySplashUntilEpgLoaded();
	}
	
	/**
	 * Replaces the URL that dialog 5 opens; a later request result 5 overwrites it again.
	 */
	public final void setTargetUrl(String targetUrl) {
		this.targetUrl = targetUrl;
	}

	/**
	 * Helper handler to process messages
	 * from other components
	 * @param msg last app msg
	 */
	public final void handleMessage( Message msg )
	{
		switch ( msg.what )
		{
			case 12:
			{
				// Shows the dialog requested by requestShowDialog, built with dialog id 1000.
				createDialog(1000).show();
				break;
			}
			// Request to pause the service's requests
			case 30:
			{
				if ( epgService != null )
				{
					epgService.pauseRequests();
				}
				break;
			}
			// Request to resume the service's requests
			case 31:
			{
				if ( epgService != null )
				{
					epgService.resumeRequests();
				}
				break;
			}
			case 8:
			{
				// obj must be a ResultListener; the request is queued only when channels exist and
				// the service is connected, otherwise the listener is never called.
				ResultListener resultListener = ( ResultListener )msg.obj;
				if ( dataProvider != null && TvDatabase.hasChannels() && epgService != null )
				{
					epgService.enqueue( new Request( RequestType.CURRENT_PROGRAMS, null, resultListener ));
				}
				break;
			}
			case 47:
			{
				// obj is a Pair of ResultListener and EpgCallback, and the data bundle carries
				// DateStr and LastModifiedSince, copied under lowercase-initial keys into the
				// request bundle.
				Pair pair = ( Pair ) msg.obj;
				String dateStr = msg.getData().getString( "DateStr" );
				String lastModifiedSince = msg.getData().getString( "LastModifiedSince" );
				ResultListener resultListener = ( ResultListener )pair.first();
                EpgCallback resultCallback = (EpgCallback) pair.second();
				if ( dataProvider != null && TvDatabase.hasChannels() && epgService != null )
				{
					Bundle bundle = new Bundle();
					bundle.putString( "dateStr", dateStr );
					bundle.putString( "lastModifiedSince", lastModifiedSince );
					Request request = new Request( RequestType.PROGRAMS_FOR_DATE, bundle, resultListener );
                    request.setResult( resultCallback );
					epgService.enqueue( request );
				}
				break;
			}
			case 43:
			{
				// arg1 carries the reconnect delay in milliseconds.
				int delayMillis = msg.arg1;
				if ( epgService != null )
				{
					epgService.reconnectAfter( delayMillis );
				}
				break;
			}
            case 10:
            {
                // arg1 is the brightness value handed to DeviceUtils for the activity's window.
                DeviceUtils.applyBrightness( activity.getWindow(), activity.getApplicationContext(), msg.arg1 );
                break;
            }
            case 11:
            {
                Context context = activity.getApplicationContext();
                // arg1 is used directly as the music stream volume index; flags 0 means no volume
                // UI is shown.
                int volume = msg.arg1;
                AudioManager audioManager = ( AudioManager )context.getSystemService( Context.AUDIO_SERVICE );
                audioManager.setStreamVolume( AudioManager.STREAM_MUSIC, volume, 0 );
                break;
            }
            case 35:
            {
                requestServicePlan( this );
                break;
            }
            case 20:
            {
                // Messages 20 and 21 differ only in the subscribe flag; both pass the data bundle
                // as is and need obj to be a ResultListener.
                Bundle bundle = msg.getData();
                sendSubscription( true, bundle, ( ResultListener )msg.obj );
                break;
            }
            case 21:
            {
                Bundle bundle = msg.getData();
                sendSubscription( false, bundle, ( ResultListener )msg.obj );
                break;
            }
			case 22:
			{
				ResultListener l = ( ResultListener )msg.obj;
				if ( epgService != null )
				{
					epgService.enqueue( new Request( RequestType.SUBSCRIBE_CATALOG, null, l ));
				}
				break;
			}
            case 38:
			{
				ResultListener l = ( ResultListener )msg.obj;
				if ( epgService != null )
				{
					epgService.enqueue( new Request( RequestType.VOD_CATALOG, null, l ));
				}
				break;
			}
			case 25:
			{
				ResultListener l = ( ResultListener )msg.obj;
				if ( epgService != null )
				{
					epgService.enqueue( new Request( RequestType.MY_ACCESS_RIGTHS, null, l ));
				}
				break;
			}
			case 39:
			{
				// arg1 carries the program id, stored as "programId" in the request bundle.
				int programId = msg.arg1;
				ResultListener l = ( ResultListener )msg.obj;
				if ( epgService != null )
				{
					Bundle bundle = new Bundle();
					bundle.putInt( "programId", programId );
					epgService.enqueue( new Request( RequestType.VOD_DETAIL, bundle, l ));
				}
				break;
			}
			// Result of a service request
			case 34:
			{
				int requestCode = msg.arg1;
				Bundle data = msg.getData();
				// Results are dropped in airplane mode or when the service is gone, so none of the
				// branches below run then.
				if ( !WifiNetworkHandler.isAirplaneModeOn( activity.getApplicationContext() ) &&
					 epgService != null )
				{
					// requestCode is the code onResult received from the service.
					switch ( requestCode )
					{
						case 0:
						{
							LogUtil.logDebug( TAG, "Request: Common.ErrorCode.OK" );
							// The flag keeps a repeated OK result from starting the EPG manager
							// and statistics twice.
							if ( !epgHelperStarted )
							{
								epgHelperStarted = true;
								LogUtil.logDebug( TAG, "Request: Common.ErrorCode.OK, starting EPG helper" );
								EpgManager.getInstance().setContext( activity.getBaseContext() );
								EpgManager.getInstance().setMessenger( new Messenger( handler ));
								EpgManager.getInstance().start();
								if ( !autoStartEpg )
								{
									startEpgUpdate();
								}
								StatEnabler.getInstance().initialise( activity.getApplicationContext() );
								StatEnabler.getInstance().start();
								StatEnabler.getInstance().logEvent( "service_plan_rec", TvDatabase.getSpVersion(), 100 );
							}
							break;
						}
						case 3:
						case 4:
						case 7:
						{
							LogUtil.logDebug( TAG, "Request: Common.ErrorCode.NETWORK, SERVICE_UNAVAILABLE or PARSING" );
							// Example: with connected network type 0 and isNetworkConnected true,
							// status 7 is sent; type 0 and not connected sends 8; any other type
							// sends 7. It fires once until message 50 or 51 clears the flag.
							if ( !epgHelperStarted )
							{
								epgHelperStarted = true;
								switch ( WifiNetworkHandler.getConnectedNetworkType( activity.getApplicationContext() ))
								{
									case 0:
									{
										if ( WifiNetworkHandler.isNetworkConnected( activity.getApplicationContext() ))
										{
											sendStatusMessage( 7 );
											break;
										}
										sendStatusMessage( 8 );
										break;
									}
									default:
									{
										sendStatusMessage( 7 );
										break;
									}
								}
							}
							break;
						}
						case 5:
						{
							// Stores the update URL so dialog 5 in ActivityDialogCallback can open
							// it.
							targetUrl = TvDatabase.getApplicationUpdateUrl();
							sendStatusMessage( 5 );
							break;
						}
						case 10:
						{
							LogUtil.logDebug( TAG, "Request: Common.ErrorCode.WIFI_AUTH" );
							String wifiAuthMessage = data.getString( "wifiAuthMessage" );
							// A non-empty auth message is forwarded as message 40 with the text in
							// obj; a null or empty one falls back to status 7.
							if ( wifiAuthMessage != null && wifiAuthMessage.length() > 0 )
							{
								Message authMessage = Message.obtain();
								authMessage.what = 40;
								authMessage.obj = wifiAuthMessage;
								if ( handler != null )
								{
									handler.sendMessage( authMessage );
								}
								break;
							}
							sendStatusMessage( 7 );
							break;
						}
						case 14:
						{
							LogUtil.logDebug( TAG, "Request: Common.ErrorCode.SERVICE_PLAN_UP_TO_DATE" );
							OTVPApplication.getInstance().onServicePlanUpToDate();
							// This path runs whether or not epgHelperStarted was already set.
							epgHelperStarted = true;
							LogUtil.logDebug( TAG, "Request: Common.ErrorCode.SERVICE_PLAN_UP_TO_DATE, starting EPG helper" );
							EpgManager.getInstance().setContext( activity.getBaseContext() );
							EpgManager.getInstance().setMessenger( new Messenger( handler ));
							EpgManager.getInstance().start();
							StatEnabler.getInstance().initialise( activity.getApplicationContext() );
							StatEnabler.getInstance().start();
							StatEnabler.getInstance().logEvent( "service_plan_rec", TvDatabase.getSpVersion(), 100 );
							if ( !autoStartEpg )
							{
								startEpgUpdate();
							}
							break;
						}
						default:
						{
							// Any result code not listed above sends status 1.
							sendStatusMessage( 1 );
							break;
						}
					}
				}
				break;
			}
			case 55:
			{
				// arg1 is a result code; 0, 3, 4, 7 and 15 start the update only when autoStartEpg
				// is on, and with it off nothing happens.
				switch ( msg.arg1 )
				{
					case 0:
					case 3:
					case 4:
					case 7:
					case 15:
					{
						if ( autoStartEpg )
						{
							startEpgUpdate();
						}
						break;
					}
					default:
					{
						sendStatusMessage( 1 );
					}
				}
				break;
			}
			case 50:
			{
				// Cancels the icon timer, stops EPG while letting the current request finish, and
				// clears both flags so the next OK result starts everything again and
				// startEpgUpdate can run, then requests the plan.
				if ( updateTimer != null )
				{
					updateTimer.cancel();
					updateTimer = null;
				}
				EpgManager.getInstance().stop( AbortPolicy.LET_CURRENT_REQUEST_FINISH );
				epgHelperStarted = false;
                planRetrieved = false;
                requestServicePlan( this );
				break;
			}
			case 51:
			{
				// A video activity only finishes, with result 15 and the channel id when its
				// resource type is 0, else 16; the restart below is for other activities.
				if ( activity instanceof VideoActivity )
				{
					VideoActivity videoActivity = ( VideoActivity )activity;
					if ( videoActivity.getResourceType() == 0 )
					{
                        Intent result = new Intent();
                        result.putExtra("chaineId", videoActivity.getChannelId());
                        videoActivity.setResult( 15, result );
                    }
					else
					{
						videoActivity.setResult( 16, null );
					}
					videoActivity.finish();
                    break;
				}
				// Moves to the start-screen state only when no other pending action is set, so an
				// existing one is kept.
				if ( OTVPApplication.getInstance().getAppState() == PendingAction.NO )
				{
					OTVPApplication.getInstance().setAppState( PendingAction.TO_START_SCREEN );
				}
				// obj carries the progress text; the dialog is kept so message 49 can dismiss it.
				progressDialog = DialogFactory.createProgressDialog(
					activity,
					( String )msg.obj );
				if ( updateTimer != null )
				{
					updateTimer.cancel();
					updateTimer = null;
				}
				EpgManager.getInstance().stop( AbortPolicy.LET_CURRENT_REQUEST_FINISH );
				epgHelperStarted = false;
                planRetrieved = false;
				requestServicePlan( this );
				break;
			}
            case 48:
            {
                String message = ( String )msg.obj;
                progressDialog = DialogFactory.createProgressDialog( activity, message );
                break;
            }
            case 49:
            {
                // Dismisses only the latest dialog stored by message 48 or 51.
                if ( progressDialog != null )
                {
                    progressDialog.dismiss();
                }
                break;
            }
            case 52:
            {
                Dialog dialog = ( Dialog )msg.obj;
                // Runs on a new thread that stops EPG, aborting the current request, before
                // sending the finish-reset event for the dialog.
                Thread thread = new Thread( new DialogDismissRunnable( this, dialog ));
                thread.start();
                break;
            }
            case 53:
            {
                Dialog dialog = ( Dialog )msg.obj;
                AppPreferences.getInstance().dismissAndRefresh( dialog );
                // Remembered so release resets the database and preferences.
                hasPendingDialog = true;
                break;
            }
            case 57:
            {
                Activity activity = this.activity;
                Context appContext = activity.getApplicationContext();
                String msgFormat = appContext.getString( R.string.CONNECTIVITY_ERROR );
                // The connectivity error format takes the application name then str_orange; the
                // alert is not cancelable, so only OK, handled by ShowHomeListener, closes it.
                String message = String.format( msgFormat,
                    appContext.getString( R.string.str_application_name ),
                    appContext.getString( R.string.str_orange ));

                ( new AlertDialog.Builder( activity ))
                    .setMessage( message )
                    .setPositiveButton( R.string.str_ok, new ShowHomeListener( activity ))
                    .setCancelable( false )
                    .show();
                break;
            }
		}
	}

    public final void requestShowDialog()
    {
        // Posts message 12 so the dialog is built in handleMessage on the handler's thread.
        Message msg = Message.obtain();
        msg.what = 12;

        if ( handler != null )
            handler.sendMessage( msg );
    }

	public final void release()
	{
		// Unbinds only when bindEpgService issued a bind; epgService is cleared only inside this
		// check.
		if ( serviceConnection != null && serviceBound )
		{
			if ( activity != null )
			{
				LogUtil.logDebug( TAG, "ActivityHelper epg unbindService" );
				// The service is stopped as well as unbound.
				activity.stopService( new Intent( activity.getApplication(), EPGContentProvider.class ));
				activity.unbindService( serviceConnection );
				serviceBound = false;
			}
			epgService = null;
		}
		if ( hasPendingDialog )
		{
			AppPreferences.getInstance().resetDatabaseAndPrefs();
			hasPendingDialog = false;
		}
		if ( updateTimer != null )
		{
			updateTimer.cancel();
			updateTimer = null;
		}
		if ( handler != null )
		{
			// Drops queued request results so none reach handleMessage after the fields below are
			// cleared.
			handler.removeMessages( 34 );
		}
		activity = null;
		handler = null;
		dataProvider = null;
	}
	
	/**
	 * Create prompt dialog
	 * @param dialogId dialog ID depending on type of dialog
	 * @return ready dialog
	 */
	protected final Dialog createDialog( int dialogId )
	{
        // The callback carries the same id as the dialog, so the branch run on confirm matches the
        // dialog shown.
        PlaybackCallback callback = new ActivityDialogCallback( this, dialogId );

        return DialogFactory.createDialog( activity, dialogId, callback );
	}

	public final boolean hasChannels()
	{
		// A null or empty user-options cursor gives false; the cursor is closed whenever it
		// exists.
		boolean result = true;
		Cursor channelCursor = TvDatabase.getUserOptions();
		if ( channelCursor == null || channelCursor.getCount() <= 0 )
		{
			result = false;
		}
		if ( channelCursor != null )
		{
			channelCursor.close();
		}
		return result;
	}
	
	public final boolean isChannelSubscribed( int chaineId )
	{
		// Defaults to true: when subscription presence is not handled, every channel counts as
		// subscribed.
		boolean result = true;
        if ( AppPreferences.getInstance().isSubscriptionPresenceHandled() )
        {
            Cursor channelCursor = TvDatabase.getChannelById( Integer.toString( chaineId ));
            if ( channelCursor != null )
            {
                int colPos = channelCursor.getColumnIndexOrThrow( "chaineSubscribed" );
                // Example: chaineSubscribed 1 keeps true, 0 gives false, and no row for the id
                // gives false.
                if ( channelCursor.getCount() <= 0 || -1 == colPos || channelCursor.getInt( colPos ) <= 0 )
                {
                    result = false;
                }
                channelCursor.close();
            }
            else
            {
                result = false;
            }
		}
		return result;
	}

	/**
	 * Send app status message
	 * @param status ID of status message
	 */
	protected final void sendStatusMessage( int status )
	{
		Message message = Message.obtain();
		// Every status uses what 1 with the status code in arg1.
		message.what = 1;
		message.arg1 = status;

		if ( handler != null )
			handler.sendMessage( message );
	}

	/**
	 * Binds to EPG service
	 * @param invokeNow if true and the service is already bound, requests the plan immediately
	 */
	public final void bindEpgService( boolean invokeNow )
	{
		// serviceBound is set before the connection arrives; the plan request then comes from
		// EpgServiceConnection for player activities.
		if ( epgService == null ) // If epgService is not already bound
		{
			Intent intent = new Intent( activity.getApplication(), EPGContentProvider.class );
			activity.bindService( intent, serviceConnection, Context.BIND_AUTO_CREATE );

			serviceBound = true;
		} else if ( invokeNow )
        {
            requestServicePlan( this );
        }
	}

    /**
     * Requests service plan from the server
     */
    public final void requestServicePlan( ResultListener resultListener )
    {
        // Only plan initialisation for player and video activities
        if ( EventHandler.getInstance() != null )
        {
            if ( epgService != null )
            {
                // Both branches do the same: splash text, a SERVICE_PLAN request with the given
                // listener, and a log event; any other activity type gets no request.
                if ( activity instanceof OrangeTVPlayer ||
                    activity instanceof OrangeTVPlayerTablet )
                {
                    // Show query and request plan
                    EventHandler.getInstance().sendSplashText( activity.getString( R.string.str_splash_connecting ));
                    epgService.enqueue( new Request( RequestType.SERVICE_PLAN, null, resultListener ));
                    // Log event
                    StatEnabler.getInstance().logEvent( "service_plan_req" );
                } else if ( activity instanceof VideoActivity )
                {
                    // Show query and request plan
                    EventHandler.getInstance().sendSplashText( activity.getString( R.string.str_splash_connecting ));
                    epgService.enqueue( new Request( RequestType.SERVICE_PLAN, null, resultListener ));
                    // Log event
                    StatEnabler.getInstance().logEvent( "service_plan_req" );
                }
            }
        }
    }

    /**
     * Queues SUBSCRIBE or UNSUBSCRIBE with the caller's bundle; with no service connected the
     * request is dropped.
     */
    private void sendSubscription( boolean subscribe, Bundle bundle, ResultListener resultListener )
    {
        if ( epgService != null )
        {
            if ( subscribe )
            {
                epgService.enqueue( new Request( RequestType.SUBSCRIBE, bundle, resultListener ));
            } else
            {
                epgService.enqueue( new Request( RequestType.UNSUBSCRIBE, bundle, resultListener ));
            }
        }
    }

    // ResultListener implementation

	@Override
	public final void onResult( int requestCode, Bundle data ) {
		// Wraps the service result as message 34, requestCode in arg1 and data as the bundle, so
		// it is handled on the handler's thread.
		Message msg = Message.obtain();
		msg.what = 34;
		msg.arg1 = requestCode;
		msg.setData( data );

		if ( handler != null )
		{
			handler.sendMessage( msg );
		}
	}

	@Override
	public final void onError( int errorStatus )
	{
		// Status 1 updates the splash text if the activity is still set and logs start_app; 2 logs
		// it quietly; other values are ignored.
		switch( errorStatus )
		{
			case 1:
			{
				if ( activity != null )
				{
					EventHandler.getInstance().sendSplashText( activity.getString( R.string.str_splash_loading ));
				}
				StatEnabler.getInstance().logEvent( "start_app" );
				break;
			} case 2:
			{
				StatEnabler.getInstance().logEventQuiet( "start_app" );
				break;
			}
		}
	}

    /**
     * Start EPG update
     */
    private void startEpgUpdate()
    {
        // ChannelIconCacheTask sets planRetrieved when its pass ends, so no further cache run is
        // scheduled until message 50 or 51 clears it.
        if ( !planRetrieved )
        {
		        // Start update timer caching channel icons
		        if ( updateTimer != null )
		        {
		            // Cancelling the old timer keeps at most one caching task pending.
		            updateTimer.cancel();
		        }
		        updateTimer = new ScheduledTask();
		        updateTimer.scheduleOnce( new ChannelIconCacheTask( this ));
        }
    }

}
