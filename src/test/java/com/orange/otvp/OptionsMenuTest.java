/*
 * Tests the Live screen's options menu. setUp starts the app on Live, and each test builds a fresh
 * RoboMenu through onPrepareOptionsMenu, selects an item by id and answers the dialog it opens.
 * Item 0 opens the volume and brightness dialog, item 1 the video portal prompt and item 2 the
 * quit prompt. Every button click is followed by a 200 ms run of queued work before state is
 * checked.
 */
package com.orange.otvp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.provider.Settings;
import android.widget.SeekBar;
import android.widget.TextView;

import com.orange.owtves.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/** The options menu, as a user opens it on the Live tab. */
@RunWith(RobolectricTestRunner.class)
public class OptionsMenuTest {
    private AppRunner runner;

    @Before
    public void setUp() throws Exception {
        runner = new AppRunner();
        runner.startOnLive();
    }

    @After
    public void tearDown() {
        runner.stop();
    }

    @Test
    public void settingsAppliesVolumeAndBrightnessAndCancelRestoresThem() {
        AudioManager audio = (AudioManager) runner.activity.getSystemService(Context.AUDIO_SERVICE);
        // Known starting values for the music stream and system brightness, read by the dialog
        // when it opens.
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 3, 0);
        Settings.System.putInt(runner.activity.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, 128);

        VolumeBrightnessDialog dialog = openSettings();
        SeekBar volume = dialog.findViewById(R.id.seekbar_volume);
        // The volume bar opens at the stream's current volume of 3.
        assertEquals(3, volume.getProgress());
        volume.setProgress(9);
        // OK keeps the new value: the music stream ends at 9.
        click(dialog, AlertDialog.BUTTON_POSITIVE);
        assertEquals(9, audio.getStreamVolume(AudioManager.STREAM_MUSIC));

        dialog = openSettings();
        ((SeekBar) dialog.findViewById(R.id.seekbar_volume)).setProgress(2);
        ((SeekBar) dialog.findViewById(R.id.seekbar_brightness)).setProgress(80);
        // Moving the bars applies volume and brightness at once, before any button is pressed;
        // brightness progress 80 becomes window brightness 0.8.
        runner.runUntil(() -> false, 200);
        assertEquals(2, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        assertEquals(0.8f, runner.activity.getWindow().getAttributes().screenBrightness, 0.001f);
        // Cancel puts back what held before this dialog opened: volume 9 from the earlier OK, and
        // window brightness 0.5.
        click(dialog, AlertDialog.BUTTON_NEGATIVE);
        assertEquals(9, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        assertEquals(0.5f, runner.activity.getWindow().getAttributes().screenBrightness, 0.001f);
    }

    @Test
    public void videoPortalItemOpensThePortalAndEndsTheApp() {
        AlertDialog dialog = select(1);
        assertEquals(runner.activity.getString(R.string.str_orange_world_video_redirection), message(dialog));
        click(dialog, AlertDialog.BUTTON_POSITIVE);
        // OK on the portal prompt starts a VIEW intent for the backend's portal/wap address and
        // finishes the activity with result code 1.
        Intent opened = shadowOf((Activity) runner.activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals(runner.backend.getBaseUrl() + "portal/wap", opened.getDataString());
        assertTrue(runner.activity.isFinishing());
        assertEquals(1, shadowOf((Activity) runner.activity).getResultCode());
    }

    @Test
    public void quitItemAsksFirstAndEndsTheAppOnOk() {
        AlertDialog dialog = select(2);
        assertEquals(runner.activity.getString(R.string.str_warning_do_you_want_to_quit), message(dialog));
        // The negative button dismisses the prompt and the activity keeps running; a second prompt
        // is opened for the positive case.
        click(dialog, AlertDialog.BUTTON_NEGATIVE);
        assertFalse(runner.activity.isFinishing());

        dialog = select(2);
        click(dialog, AlertDialog.BUTTON_POSITIVE);
        assertTrue(runner.activity.isFinishing());
        assertEquals(1, shadowOf((Activity) runner.activity).getResultCode());
    }

    private RoboMenu menu() {
        RoboMenu menu = new RoboMenu(runner.activity);
        runner.activity.onPrepareOptionsMenu(menu);
        return menu;
    }

    private VolumeBrightnessDialog openSettings() {
        // The latest dialog before the menu call is remembered, so the wait ends only once a
        // different dialog is shown, within 2000 ms.
        Dialog before = ShadowDialog.getLatestDialog();
        runner.activity.onOptionsItemSelected(menu().findItem(0));
        assertTrue(runner.runUntil(() -> ShadowDialog.getLatestDialog() != before, 2000));
        return (VolumeBrightnessDialog) ShadowDialog.getLatestDialog();
    }

    private AlertDialog select(int itemId) {
        runner.activity.onOptionsItemSelected(menu().findItem(itemId));
        // No wait here: the alert must already be showing when onOptionsItemSelected returns.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        return dialog;
    }

    private void click(AlertDialog dialog, int which) {
        dialog.getButton(which).performClick();
        // Let the click's queued work run for 200 ms before the caller checks the outcome.
        runner.runUntil(() -> false, 200);
    }

    private static String message(AlertDialog dialog) {
        // The alert's message text sits in the platform's message view.
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }
}
