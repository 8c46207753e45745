/*
 * Handles the confirm button of a dialog: opens the player's external-button URL with a VIEW
 * intent, closes the playback activity and posts a message with what 15 to the app-wide handler.
 */
package com.orange.otvp;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Message;

import com.orange.otvp.log.LogUtil;

final class BrowserDialogClickListener implements android.content.DialogInterface.OnClickListener {
    BrowserDialogClickListener(PlaybackFragment videofragment) {
        fragment = videofragment;
    }

    @Override
    public final void onClick(DialogInterface dialoginterface, int i) {
        LogUtil.logSubscription((new StringBuilder("OK button clicked, browser URL=")).append(fragment.player.getExternalButtonUrl()).toString());
        Uri uri = Uri.parse(fragment.player.getExternalButtonUrl());
        Intent intent = new Intent("android.intent.action.VIEW", uri);
        fragment.startActivity(intent);
        // The activity finishes right after the browser intent starts, so the playback screen is
        // not kept behind the browser.
        fragment.activity.finish();
        Message message = Message.obtain();
        message.what = 15;
        // If no app-wide handler is registered, the message is dropped.
        if (OrangeTVPlayer.messageHandler != null)
            OrangeTVPlayer.messageHandler.sendMessage(message);
    }

    final PlaybackFragment fragment;
}
