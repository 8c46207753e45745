/*
 * A dialog with two seek bars, one for music stream volume and one for screen brightness, that
 * passes every bar change to EventHandler instead of applying it itself. onStart stores the
 * current volume and brightness percent as saved values, fills the bars, then posts
 * BrightnessCheckTask, which disables the brightness bar while automatic brightness is on.
 * onWindowFocusChanged repeats that check without the warning. Back sends the saved values again,
 * mutes if auto mute applies, and dismisses. The autoMuted field and the tracking preference
 * together decide muting and unmuting.
 */
package com.orange.otvp;

import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.media.AudioManager;
import android.os.Handler;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.SeekBar;

import com.orange.owtves.R;

/**
 * The standard dialog handling volume/brightness display.
 */
public final class VolumeBrightnessDialog extends AlertDialog implements SeekBar.OnSeekBarChangeListener {
	/**
	 * Both stay -1 until onStart runs, so the getters return -1 before the dialog has started.
	 */
	private int savedBrightness = -1;
	private int savedVolume = -1;
	/**
	 * Read once at construction from the tracking preference and never changed afterwards.
	 */
	private boolean autoMuted; // is auto mute activated ?
	private SeekBar volumeSeekBar;
	SeekBar brightnessSeekBar;
	private Handler handler = new Handler();
	/**
	 * Run through handler from onStart; it keeps this dialog to reach brightnessSeekBar.
	 */
	private Runnable brightnessCheckTask = new BrightnessCheckTask(this);

	protected VolumeBrightnessDialog(final Context context) {
		super(context);

		final LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		final View view = inflater.inflate(R.layout.otvp_settings_dialog, null);
		setView(view);

		volumeSeekBar = (SeekBar) view.findViewById(R.id.seekbar_volume);
		volumeSeekBar.setOnSeekBarChangeListener(this);

		final AudioManager audioManager = (AudioManager) getContext().getSystemService(Context.AUDIO_SERVICE);
		// The bar runs from 0 to the stream's maximum index, so progress is a volume index
		// directly; a maximum of 15 gives 16 positions.
		volumeSeekBar.setMax(audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC));

		brightnessSeekBar = (SeekBar) view.findViewById(R.id.seekbar_brightness);
		brightnessSeekBar.setOnSeekBarChangeListener(this);

		autoMuted = AppPreferences.getInstance().isTracking();
	}

	final boolean isBrightnessAuto() {
		final ContentResolver cResolver = getContext().getContentResolver();
		boolean res = false;
		try {
			// A missing setting counts as manual mode, so the bar stays enabled.
			int value = Settings.System.getInt(cResolver, Settings.System.SCREEN_BRIGHTNESS_MODE);
			res = (value == Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC);
		} catch (final Settings.SettingNotFoundException e) {
			if (AppPreferences.getInstance().isLoggingEnabled()) {
				e.printStackTrace();
			}
		}
		return res;
	}

	public final int getVolumeProgress() {
		return volumeSeekBar.getProgress();
	}

	@Override
	public final void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		if (hasFocus) {
			// check if automatic is set. If yes, disable brightness seekBar
			if (isBrightnessAuto()) {
				brightnessSeekBar.setEnabled(false);
			} else {
				brightnessSeekBar.setEnabled(true);
			}
		}
	}

	@Override
	protected final void onStart() {
		final Context context = getContext();
		// sets seekBars with current settings
		AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
		// Saved values are read before setProgress, which may fire onProgressChanged and send
		// these same values to EventHandler.
		savedVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
		if (volumeSeekBar != null) {
			volumeSeekBar.setProgress(savedVolume);
		}
		savedBrightness = DeviceUtils.getScreenBrightnessPercent(context);
		if (brightnessSeekBar != null) {
			brightnessSeekBar.setProgress(savedBrightness);
		}
		super.onStart();
		// The 100 ms delay lets the check, and its possible warning, run after the dialog has
		// started.
		handler.postDelayed(brightnessCheckTask, 100);
	}

	@Override
	public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
		// Progress is forwarded as is; for brightness it is the percent scale that onStart filled.
		if (seekBar.equals(brightnessSeekBar)) {
			EventHandler.getInstance().sendBrightness(brightnessSeekBar.getProgress());
		} else if (seekBar.equals(volumeSeekBar)) {
			final int currentProgress = volumeSeekBar.getProgress();
			EventHandler.getInstance().sendVolume(currentProgress);
			// automatically unmutes if volume is greater than 0 and if the user
			// has set it
			if (currentProgress > 0 && autoMuted && AppPreferences.getInstance().isTracking()) {
				((AudioManager) getContext().getSystemService(Context.AUDIO_SERVICE)).setStreamMute(AudioManager.STREAM_MUSIC,
						false);
				// Clearing tracking lets muteVolume mute again later, since it only acts while
				// tracking is false.
				AppPreferences.getInstance().setTracking(false);
			}
		}
	}

	@Override
	public final void onStartTrackingTouch(SeekBar seekBar) {
	}

	@Override
	public final void onStopTrackingTouch(SeekBar seekBar) {
	}

	/**
	 * Returns the last saved brightness. return the saved brightness
	 */
	public final int getSavedBrightness() {
		return savedBrightness;
	}

	/**
	 * Returns the last saved volume. return the saved volume
	 */
	public final int getSavedVolume() {
		return savedVolume;
	}

	/**
	 * Mute volume depending on user's setting.
	 */
	public final void muteVolume() {
		// Mutes only when auto mute was on at construction and the stream is not already marked
		// muted.
		if (autoMuted && !AppPreferences.getInstance().isTracking()) {
			((AudioManager) getContext().getSystemService(Context.AUDIO_SERVICE)).setStreamMute(AudioManager.STREAM_MUSIC, true);
			AppPreferences.getInstance().setTracking(true);
		}
	}

	@Override
	public final boolean onKeyDown(int keyCode, KeyEvent event) {
		// Returning true consumes the key; Back, centre, enter and the four arrows never reach
		// AlertDialog.
		boolean res = true;
		if (KeyEvent.KEYCODE_BACK == keyCode) {
			// Back discards changes made on the bars by sending the values saved in onStart.
			EventHandler.getInstance().sendBrightness(savedBrightness);
			EventHandler.getInstance().sendVolume(savedVolume);
			muteVolume();
			dismiss();
		} else if (KeyEvent.KEYCODE_DPAD_CENTER != keyCode && KeyEvent.KEYCODE_ENTER != keyCode
				&& KeyEvent.KEYCODE_DPAD_UP != keyCode && KeyEvent.KEYCODE_DPAD_LEFT != keyCode
				&& KeyEvent.KEYCODE_DPAD_RIGHT != keyCode && KeyEvent.KEYCODE_DPAD_DOWN != keyCode) {
			res = super.onKeyDown(keyCode, event);
		}
		return res;
	}
}
