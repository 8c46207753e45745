/*
 * Handles VideoFlow's playback messages on the handler's thread, dispatching on message.what. The
 * messages start playback, rebuild the surface, record errors, track buffering and playback, and
 * report subscription results to the listener. While the controller's state is NULL, no message is
 * processed. Most branches end by setting a new PlayerState on the controller.
 */
package com.orange.otvp;

import android.content.Intent;
import android.os.Handler;
import android.os.Message;

import com.orange.otvp.log.LogUtil;
import com.orange.owtves.R;

final class VideoHandler extends Handler {
    private VideoHandler(VideoFlow videoflow) {
        this.controller = videoflow;
    }

    @Override
    public final void handleMessage(Message message) {
        if (!controller.state.equals(PlayerState.NULL)) {
            // A start message (what 1) is acted on only outside SUSPENDING and ERROR with no
            // pending error. Otherwise no later check matches 1, so the message is ignored.
            if (message.what == 1 && !controller.state.equals(PlayerState.SUSPENDING) && !controller.state.equals(PlayerState.ERROR) && !controller.hasError) {
                String s = message.getData().getString(VideoFlow.LINK_KEY);
                LogUtil.logVerbose(VideoFlow.TAG, (new StringBuilder("Processing START_PLAYBACK message, playing link: ")).append(s).toString());
                controller.preparePlayer(s);
                return;
            }
            if (message.what == 2) {
                // A surface message (what 2) re-initialises the surface only when it is ready;
                // otherwise it is dropped.
                if (controller.surfaceReady) {
                    controller.reinitSurface();
                    return;
                }
            } else {
                if (message.what == 3) {
                    LogUtil.logDebug(VideoFlow.TAG, "Error occured");
                    // A nonzero arg1 is a string resource id, used as the error text with code 0.
                    // Otherwise both the text and the code come from the message's bundle.
                    if (message.arg1 != 0) {
                        controller.errorMessage = controller.context.getString(message.arg1);
                        controller.errorCode = 0;
                    } else {
                        controller.errorMessage = message.getData().getString(VideoFlow.ERROR_STRING_KEY);
                        controller.errorCode = message.getData().getInt(VideoFlow.ERROR_CODE_KEY);
                    }
                    // Only codes 801, 802 and 803 copy the stream and external button texts and
                    // URLs from the bundle. Other codes leave earlier values in place.
                    switch (controller.errorCode) {
                        case 801: 
                        case 802: 
                        case 803: 
                            controller.streamButtonText = message.getData().getString("StreamButtonText");
                            controller.streamButtonUrl = message.getData().getString("StreamButtonUrl");
                            controller.externalButtonText = message.getData().getString("ExternalButtonText");
                            controller.externalButtonUrl = message.getData().getString("ExternalButtonUrl");
                            break;
                    }
                    LogUtil.logVerbose(VideoFlow.TAG, (new StringBuilder("VideoHandler error: ")).append(controller.errorMessage.toString()).append(" state: ").append(controller.state.toString()).toString());
                    // A socket timeout during PLAYBACK becomes TIMEOUT, while a timeout in any
                    // other state shows the timed-out warning instead of setting ERROR. Any other
                    // error sets ERROR.
                    if (controller.errorMessage.contains("SocketTimeoutException") && controller.state == PlayerState.PLAYBACK)
                    	controller.setState(PlayerState.TIMEOUT);
                    else if (controller.errorMessage.contains("SocketTimeoutException"))
                    	controller.showError(R.string.str_warning_connection_timed_out);
					else
						controller.setState(PlayerState.ERROR);
					
                } else if (message.what == 4) {
                    // Buffering (what 4) reports the arg1 progress to the listener, if one is set,
                    // before entering BUFFERING.
                    if (controller.listener != null) {
                        controller.listener.onBufferingProgress(message.arg1);
                    }
                    controller.setState(PlayerState.BUFFERING);
                } else if (message.what == 8) {
                    // what 8 and what 5 both enter PLAYBACK.
                    controller.setState(PlayerState.PLAYBACK);
                    return;
                } else if (message.what == 5) {
                    controller.setState(PlayerState.PLAYBACK);
                } else if (message.what == 6) {
                    // what 6 puts the whole bundle and the channel id into an intent and reports
                    // it as result 5. channelId must be numeric text for Integer.parseInt.
                    Intent intent = new Intent();
                    intent.putExtra("pass_subscription", message.getData());
                    intent.putExtra("channel_id_pass", Integer.parseInt(controller.channelId));
                    if (controller.listener != null) {
                        controller.listener.onResult(5, intent);
                    }
                } else if (message.what == 7 && controller.listener != null) {
                    controller.listener.onResult(6, null);
                    return;
                }
            }
        }
    }

    /**
     * Package-visible constructor that ignores the byte and forwards to the private one.
     */
    VideoHandler(VideoFlow videoflow, byte byte0) {
        this(videoflow);
    }

    final VideoFlow controller;
}
