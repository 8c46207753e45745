package com.orange.otvp;

import android.os.Bundle;
import android.os.Message;

import com.orange.otvp.log.LogUtil;
import com.orange.owtves.R;

import java.net.SocketTimeoutException;

/**
 * The Class StreamFetchThread retrieves the play stream URL on a separate thread.
 */
final class StreamFetchThread extends Thread {
    
    /**
     * The ids are copied at construction, so this fetch uses the values from when it was created
     * even if VideoFlow changes them later.
     */
    final VideoFlow videoFlow;
    private String channelId;
    private String tvodChannelId;
    private String tvodItemId;
    private int resType;
    private int partIndex;
    private String passUrl;
    private String streamButtonUrl;

    /**
     * The constructor for the stream fetch thread in which it tries to retrieve the 
     * play stream URL.
     * 
     * @param channelId - the channel id (for the live streaming)
     * @param tvodChannelId - the channel id (for the TVOD streaming)
     * @param tvodItemId - the item id (for the TVOD streaming)
     * @param resType - the resource type
     * @param passUrl - the play URL for subscription purpose
     */
    public StreamFetchThread(VideoFlow videoFlow, String channelId, String tvodChannelId, String tvodItemId, int partIndex, String passUrl, int resType,
            String onDemandUrl) {
        this.videoFlow = videoFlow;
        this.channelId = channelId;
        this.tvodChannelId = tvodChannelId;
        this.tvodItemId = tvodItemId;
        this.partIndex = partIndex;
        this.passUrl = passUrl;
        this.resType = resType;
        this.streamButtonUrl = onDemandUrl;
    }

    @Override
    public final void run() {
        // The semaphore has one permit, so fetches resolve one at a time and later threads wait.
        // An interrupt while waiting ends the thread without sending any message.
        try {
            // acquire the permit from the semaphore
            videoFlow.fetchSemaphore.acquire();
            final StreamUrlResolver resolver = new StreamUrlResolver(videoFlow.context);
            try {
                String playUrl;
                // Live (0) resolves with channelId and part -1, and a pending streamButtonUrl
                // takes precedence over passUrl. Every other type uses the TVOD ids and partIndex.
                if(resType == 0){ 
                    LogUtil.logSubscription("VideoFlow, mUrl=" + passUrl);
                        if (streamButtonUrl == null) {   
                            playUrl = resolver.resolveStreamUrl(passUrl, channelId, null,
                                                               resType, -1);
                        } else {
                            String url = streamButtonUrl;
                            streamButtonUrl = null;
                            playUrl = resolver.resolveStreamUrl(url, channelId, null,
                                                               resType, -1);
                        }
                } else {
                    playUrl = resolver.resolveStreamUrl(passUrl, tvodChannelId, tvodItemId,
                                                   resType, partIndex);
                }                           
                // Cleared whenever the resolve call returns, even if the URL is then rejected.
                videoFlow.awaitingSubscribe = false;
                
                // check if the URL found starts with one of the supported streaming protocols
                if (playUrl.startsWith("rtsp://") || playUrl.startsWith("https://") ||
                        playUrl.startsWith("http://")) {
                    LogUtil.logDebug(VideoFlow.TAG, "@@@@@ Playing link: " + playUrl);
                    // Message 1 carries the link under LINK_KEY.
                    Bundle b = new Bundle();
                    // put the required data in the Bundle object
                    b.putString(VideoFlow.LINK_KEY, playUrl);
                    // create a new Message object
                    Message msg = Message.obtain();
                    // set the bundle to the message
                    msg.setData(b);
                    // set the appropriate code to the message
                    msg.what = 1;
                    // enqueue the message
                    videoFlow.handler.sendMessage(msg);
                } else {
                    LogUtil.logError(VideoFlow.TAG, "No proper play URL found");
                    videoFlow.showError(R.string.str_warning_video_stream_unavailable, channelId);
                }
                passUrl = null;
            } catch (VideoStreamException e) {
                LogUtil.logError(VideoFlow.TAG, "HTTP UrlParsingException, no play url found, errorCode = " + e.getErrorCode());
            	// Codes 801 to 803 add the four button strings to the bundle and send no analytics
            	// event. Every other code logs analytics and carries only the message and the
            	// code.
            	switch (e.getErrorCode()) {
                case 801:
                case 802:
                case 803:
                    Message msg = Message.obtain();
                    Bundle b = new Bundle();
                    b.putInt(VideoFlow.ERROR_CODE_KEY, e.getErrorCode());
                    b.putString(VideoFlow.ERROR_STRING_KEY, e.getMessage());
                    b.putString("StreamButtonText", e.streamButtonText);
                    b.putString("StreamButtonUrl", e.streamButtonUrl);
                    b.putString("ExternalButtonText", e.externalButtonText);
                    b.putString("ExternalButtonUrl", e.externalButtonUrl);
                    msg.setData(b);
                    msg.what = 3;
                    videoFlow.handler.sendMessage(msg);
                    break;
                // special cases
                default:
                    // send the start video failure event to the Analytics framework
                    StatEnabler.getInstance().logEvent("start_video_failure",
                            channelId, 0);
                    Message msg1 = Message.obtain();
                    Bundle b1 = new Bundle();
                    b1.putString(VideoFlow.ERROR_STRING_KEY, e.getMessage());
                    b1.putInt(VideoFlow.ERROR_CODE_KEY, e.getErrorCode());
                    msg1.setData(b1);
                    msg1.what = 3;
                    videoFlow.handler.sendMessage(msg1);
                    break;
                }
            } catch (SocketTimeoutException e) {
                // send the start video failure event to the Analytics framework
                StatEnabler.getInstance().logEvent("start_video_failure", channelId, 0);
                // create the bundle and the message, and set variables
                Message msg = Message.obtain();
                Bundle b = new Bundle();
                b.putString(VideoFlow.ERROR_STRING_KEY, e.getMessage());
                // Timeouts are reported as message 3 with error code 0.
                b.putInt(VideoFlow.ERROR_CODE_KEY, 0);
                msg.setData(b);
                // set the appropriate code to the message
                msg.what = 3;
                // enqueue the message
                videoFlow.handler.sendMessage(msg);
            } catch (SubscriptionNeededException e) {
                // The exception's own bundle is forwarded unchanged as message 6, with no
                // analytics event.
                Message msg = Message.obtain();
                msg.setData(e.getBundle());
                msg.what = 6;
                videoFlow.handler.sendMessage(msg);
            } catch (ServicePlanNeededException e) {
                // Bearer tracking stops before the failure is reported with error code 1.
                WifiNetworkHandler.getInstance().stopBearerTracking();
                // send the start video failure event to the Analytics framework
                StatEnabler.getInstance().logEvent("start_video_failure",
                        channelId, 0);
                Message msg = Message.obtain();
                Bundle b = new Bundle();
                b.putString(VideoFlow.ERROR_STRING_KEY, e.getMessage());
                b.putInt(VideoFlow.ERROR_CODE_KEY, 1);
                // set the bundle to the message
                msg.setData(b);
                // set the appropriate code to the message
                msg.what = 3;
                // enqueue the message to the handler
                videoFlow.handler.sendMessage(msg);
            } finally {
                // release the permit from the semaphore, also after a runtime error
                videoFlow.fetchSemaphore.release();
            }
        } catch (InterruptedException e) {
            // do nothing, just exit the thread
        }
    }
}
