/*
 * Full-screen playback activity hosting a PlaybackFragment, which it creates in onCreate and
 * delegates most work to. A screen-bright wake lock that is not reference counted is acquired in
 * onStart, onResume and on the ACTIVE state, and released in onPause, onStop and on IDLE. Leaving
 * by back, destroy or search returns the fragment's channel id under "chaineId" and releases the
 * player. The options menu is rebuilt from preferences and fragment state each time it opens, and
 * its item ids are mapped to fragment calls.
 */
package com.orange.otvp;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.provider.Settings;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.WindowManager;

import com.orange.owtves.R;

public class VideoActivity extends FragmentActivity implements StateListener{
	private PowerManager powerManager; //OS power management
	private PowerManager.WakeLock wakeLock; //keeps the screen on during playback
	private PlaybackFragment playbackFragment;
	
	@Override
    public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		// FLAG_SECURE stops the window from appearing in screenshots or on displays that are not
		// secure; it is applied only from API 17 on.
		if(Build.VERSION.SDK_INT >= 17){
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
		}
		setContentView(R.layout.otvp_playback_screen);
		powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
		wakeLock = powerManager.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK, "OTVP");
		// Without reference counting, one release cancels any number of acquires, so the repeated
		// acquires in onStart, onResume and onStateChanged need no matching releases.
		wakeLock.setReferenceCounted(false);
		FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
		playbackFragment = new PlaybackFragment();
		playbackFragment.setStateListener(this);
		transaction.add(R.id.playback_screen_layout, playbackFragment);
		transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_CLOSE);
		transaction.commit();
    }

	@Override
    protected void onPause(){
    	 // The player is suspended before the base pause and the lock is released after it.
    	 playbackFragment.onPlayerSuspend();
    	 super.onPause();
    	 wakeLock.release();
    }
    
	@Override
    protected void onResume(){
    	 playbackFragment.onPlayerResume();
    	 super.onResume();
    	 wakeLock.acquire();
    }
    
    @Override
    protected void onStop(){
    	super.onStop();
    	wakeLock.release();
    	ReminderManager.unregisterAlertActivity(VideoActivity.this);
    }
    
    @Override
    protected void onDestroy(){
       	String channelId = playbackFragment.getChannelId();
       	// The channel is returned only when the id is non-empty; the player is released in either
       	// case.
       	if (!TextUtils.isEmpty(channelId)) {
       		Intent intent = new Intent();
    		intent.putExtra("chaineId", channelId);
       		this.setResult(RESULT_OK, intent);
       	}
       	playbackFragment.releasePlayer();
		super.onDestroy();
    }
    
    @Override
	public boolean onSearchRequested(){
		String channelId = playbackFragment.getChannelId();
		if(!TextUtils.isEmpty(channelId)) {
			Intent intent = new Intent();
			intent.putExtra("chaineId", channelId);
			// Search uses result code 13 instead of RESULT_OK, then finishes and consumes the key.
			setResult(13, intent);
		}
		playbackFragment.releasePlayer();
		finish();
		return true;
	}
    
    @Override
	public void onBackPressed(){
		LayoutMode ps = playbackFragment.getOverlayState();
		// While switching to TVOD, back is handled as in NORMAL mode and leaves the screen.
		if(playbackFragment.isSwitchingToTvod()){
			ps = LayoutMode.NORMAL;
		}
		switch(ps){
			case NORMAL: {
		       	String channelId = playbackFragment.getChannelId();
		       	if (!TextUtils.isEmpty(channelId)) {
		       		Intent intent = new Intent();
		    		intent.putExtra("chaineId", channelId);
		       		this.setResult(RESULT_OK, intent);
		       	}
		       	playbackFragment.releasePlayer();
	            finish();
				super.onBackPressed();
				break;
			}
			case OVERLAY:
				// With the overlay shown, back only hides it.
				playbackFragment.hideOverlayIfShown();
				break;
			default:
				break;
		}
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event){
		if(keyCode == KeyEvent.KEYCODE_VOLUME_UP || 
				keyCode == KeyEvent.KEYCODE_VOLUME_DOWN){
            AudioManager audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
            // Volume keys unmute the music stream and clear the tracking flag, which the menu
            // reads to choose between its mute items, before the default volume handling runs.
            audioManager.setStreamMute(AudioManager.STREAM_MUSIC, false);
            AppPreferences.getInstance().setTracking(false);
	    	return super.onKeyDown(keyCode, event);
	    }
		else if(keyCode == KeyEvent.KEYCODE_ENTER || keyCode == KeyEvent.KEYCODE_DPAD_CENTER || 
				keyCode == KeyEvent.KEYCODE_DPAD_DOWN || keyCode == KeyEvent.KEYCODE_DPAD_LEFT || 
				keyCode == KeyEvent.KEYCODE_DPAD_RIGHT || keyCode == KeyEvent.KEYCODE_DPAD_UP){
			// Enter and D-pad keys are consumed and do nothing.
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
	
	@Override
    public boolean onPrepareOptionsMenu(Menu menu){
    	Context ctx = getApplicationContext();
    	// The menu is cleared and rebuilt on every open so its items match the current state.
    	menu.clear();
        if(!AppPreferences.getInstance().isTracking()){
        	MenuItem muteOn = menu.add(Menu.NONE, 4, 0, ctx.getString(R.string.str_menu_mute_on));
        	muteOn.setIcon(R.drawable.otvp_menu_mute_on);
        }
        else{
        	MenuItem muteOff = menu.add(Menu.NONE, 5, 0, ctx.getString(R.string.str_menu_mute_off));
        	muteOff.setIcon(R.drawable.otvp_menu_mute);
        }
        if(playbackFragment.isPlaybackState()){
	        switch(playbackFragment.getDisplayMode()){
		        case NORMAL:
		        	// Movie and fullscreen items appear only when the video aspect does not match
		        	// and the display is not 4:3.
		        	if(!playbackFragment.isVideoAspectMatching() && 
		        			!playbackFragment.isFourByThreeDisplay()){
			        	MenuItem fullScreenMode = menu.add(Menu.NONE, 8, 0, ctx.getString(R.string.str_menu_movie_mode));
			        	fullScreenMode.setIcon(R.drawable.otvp_menu_to_movie_mode);
		        	}
		        	break;
		        case MOVIE:
		        	if(!playbackFragment.isVideoAspectMatching() && 
		        			!playbackFragment.isFourByThreeDisplay()){
				    	MenuItem fullScreenMode = menu.add(Menu.NONE, 7, 0, ctx.getString(R.string.str_menu_fullscreen));
				    	fullScreenMode.setIcon(R.drawable.otvp_menu_full_screen);
		        	}
			    	break;
		        default:
		        	break;
	        }
        }
        //stereo 3D
        try {
        	// Used as a probe: if it throws, no 3D item is added. The paused preference holds the
        	// 3D state.
        	playbackFragment.getStereoViewMethod();
			if(!AppPreferences.getInstance().isPaused())
			{
	        	MenuItem stereo_on = menu.add(Menu.NONE, 9, 0, "3D ON");
	        	stereo_on.setIcon(R.drawable.otvp_menu_mute_on);
			}
			else
			{
	        	MenuItem stereo_off = menu.add(Menu.NONE, 10, 0, "3D OFF");
	        	stereo_off.setIcon(R.drawable.otvp_menu_mute);
			}
		} catch (Exception e) {
		}        
		
        // Item ids: 0 settings, 1 redirection, 2 quit, 4 and 5 mute, 7 and 8 display mode, 9 and
        // 10 3D.
        MenuItem settings = menu.add(Menu.NONE, 0, 0, ctx.getString(R.string.str_menu_settings));
    	settings.setIcon(R.drawable.otvp_menu_settings);
    	MenuItem owv = menu.add(Menu.NONE, 1, 0, ctx.getString(R.string.str_menu_orange_world_video));
    	owv.setIcon(R.drawable.otvp_menu_owv);
    	MenuItem quit = menu.add(Menu.NONE, 2, 0, ctx.getString(R.string.str_quit));
    	quit.setIcon(R.drawable.otvp_menu_quit);
        return true;
    }
	
	 @Override
	public boolean onOptionsItemSelected(MenuItem item) {
        boolean ret = true;
         
        AppPreferences appPreference = AppPreferences.getInstance();
         
        switch(item.getItemId()) {
            case 0:
            	playbackFragment.showSettingsDialog();
            	break;
            case 9:
            {
            	// Turning 3D on also sets the paused preference, so the next menu offers the 3D
            	// off item.
            	playbackFragment.setStereoRequested(true);
        		appPreference.setPaused(true);
            	break;
            }
            case 10:
            {
            	playbackFragment.setStereoRequested(false);
            	appPreference.setPaused(false);	            	
            	break;
            }
        	case 4:
        		playbackFragment.setAudioMuted(Boolean.valueOf(true));
        		break;
        	case 5:
        		playbackFragment.setAudioMuted(Boolean.valueOf(false));
        		break;
            case 1:
            	// The string resource id is used as the dialog id, and onCreateDialog passes it to
            	// the fragment.
            	showDialog(R.string.str_orange_world_video_redirection);
                break;
            case 2:
            	showDialog(R.string.str_warning_do_you_want_to_quit);
                break;
            case 7:
            	playbackFragment.setMovieMode(false);
            	break;
            case 8:
            	playbackFragment.setMovieMode(true);
                break;
            default:
            	// Unknown ids return false so the system handles them.
            	ret = false;
        }
         
        return ret;
    }
	 
	@Override
    protected void onStart(){
    	// EventHandler is pointed at the overlay handler before the activity becomes visible.
    	EventHandler.getInstance().setHandler(playbackFragment.getOverlayHandler());
		// With automatic brightness the window override is reset; otherwise the window uses the
		// system brightness percentage.
		if(isAutoBrightnessEnabled()){
			DeviceUtils.resetWindowBrightness(getWindow());
		}
		else{
			DeviceUtils.setWindowBrightness(getWindow(), 
					DeviceUtils.getScreenBrightnessPercent(this));
		}
    	super.onStart();
		wakeLock.acquire();
		ReminderManager.registerAlertActivity(VideoActivity.this);
    }
	
	@Override
	protected Dialog onCreateDialog(int resId){
		return playbackFragment.createDialog(resId);
	}
	
	public final String getChannelId(){
		return playbackFragment.getChannelId();
	}
	
	public final int getResourceType(){
		return playbackFragment.getResourceType();
	}

	@Override
	public final void onStateChanged(ActivityState ps){
		switch (ps) {
			case ACTIVE:
				wakeLock.acquire();
				break;
			case IDLE:
				wakeLock.release();
				break;
			default:
				break;
		}
	}
	
	/**
	 * Returns false when the setting cannot be read.
	 */
	private boolean isAutoBrightnessEnabled(){
		boolean isAutoBrightness = false;
		try{
			int mode = Settings.System.getInt(getApplicationContext().getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE);
			isAutoBrightness = (mode == Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC);
		}
		catch(Settings.SettingNotFoundException snfe){
			if(AppPreferences.getInstance().isLoggingEnabled()){
				snfe.printStackTrace();
			}
		}
		return isAutoBrightness;
	}

	public final void setChannelId(String chId) {
		playbackFragment.switchToChannel(chId);
	}
}
