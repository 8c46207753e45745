package com.orange.otvp;

import android.content.Context;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.orange.otvp.log.LogUtil;
import com.orange.owtves.R;
import com.orange.authentication.TunnelClient;

import java.io.IOException;
import java.lang.reflect.Method;
import java.util.concurrent.Semaphore;

/**
 * The {@code VideoFlow} class implements the {@link MediaPlayer.OnCompletionListener},
 * {@link MediaPlayer.OnErrorListener}, {@link MediaPlayer.OnPreparedListener},
 * {@link MediaPlayer.OnInfoListener}, {@link MediaPlayer.OnBufferingUpdateListener} and 
 * {@link MediaPlayer.OnVideoSizeChangedListener} interfaces to provide the main video play
 * functionality.
 */
public class VideoFlow implements MediaPlayer.OnBufferingUpdateListener, MediaPlayer.OnCompletionListener,
        MediaPlayer.OnErrorListener, MediaPlayer.OnInfoListener, MediaPlayer.OnPreparedListener,
        MediaPlayer.OnVideoSizeChangedListener {

    /**
     * TAG also prefixes the three bundle keys below, for example "VideoFlow_link_key". Renaming
     * the class therefore changes those keys too.
     */
    static final String TAG = VideoFlow.class.getSimpleName();
    /**
     * Read once when the class loads. onPrepared matches these against DeviceQuirk.
     */
    private static final String deviceModel = Build.MODEL;
    private static final String deviceManufacturer = Build.MANUFACTURER;

    static final String LINK_KEY = TAG + "_link_key";

    static final String ERROR_STRING_KEY = TAG + "_error_string";

    static final String ERROR_CODE_KEY = TAG + "_error_code";

    /**
     * Compared with partIndex in onCompletion. It stays 0 until setPartCount is called.
     */
    private int partCount;

    private ScheduledTask connectTimer;

    ScheduledTask statusTimer;

    MediaPlayer mediaPlayer;

    SurfaceHolder surfaceHolder;

    final VideoHandler handler;

    /** The player state (initial state is set to NULL). */
    PlayerState state = PlayerState.NULL;

    final Context context;

    /** The listener class. */
    VideoFlowListener listener = null;

    boolean surfaceReady = false;

    /**
     * Takes the value of channelId each time the state enters PLAYBACK. It starts as "0".
     */
    private String lastChannelId = "0";

    /** The error text. */
    String errorMessage = "";

    int errorCode = 0;

    String streamButtonText = null;

    String streamButtonUrl = null;

    String externalButtonText = null;

    String externalButtonUrl = null;

    /** The flag indicating an error performing any video related action. */
    boolean hasError = false;

    /**
     * True when the bundle held pass_subscribe_url. StreamFetchThread clears it once a resolve
     * call returns.
     */
    boolean awaitingSubscribe = false;

    /**
     * Stays -1 until setPartIndex is called. It is passed to StreamFetchThread and used only for
     * non-live resources.
     */
    int partIndex = -1;

    /**
     * partIndex when the stream now playing was requested (set on CONNECTING). onCompletion compares the two.
     */
    private int playedPart = -1;

    /**
     * The transformed URL actually given to MediaPlayer, including any AuthPolicy parameter. It is
     * empty until the first preparePlayer call.
     */
    String playUrl = "";

    private SurfaceHolder.Callback surfaceCallback = new SurfaceStateCallback(this);

    TaskCallback authCallback = new AuthCheckCallback(this);
    
    /** The semaphore used to synchronize threads fetching stream URLs. */
    Semaphore fetchSemaphore = new Semaphore(1);

    /** The id of the current channel. */
    String channelId;
   
    /** The id of Tvod channel. */
    String tvodChannelId;
    
    /** The id of Tvod item. */
    String tvodItemId;

    /**
     * 0 means live throughout this class. Any other value is handled as TVOD.
     */
    int resourceType;
    
    /** The SurfaceView used for displaying video. */
    private SurfaceView surfaceView;

    String passSubscribeUrl;

    /**
     * The constructor keeps the given references and reads the stream information from the bundle.
     * 
     * @param context
     *            the current application context.
     * @param videoView
     *            the surface view used for displaying video.
     * @param componentBundle
     *            the bundle containing the information about composant.
     * @param listener
     *            the {@link VideoFlow} event listener.
     */
    public VideoFlow(Context context, SurfaceView videoView, Bundle componentBundle, VideoFlowListener listener) {
        // keep reference to the context
        this.context = context;
        // keep reference to the listener
        this.listener = listener;
        // save the surface view
        this.surfaceView = videoView;
        
        // Bundle.getInt gives 0 for a missing key, so a bundle without RESOURCE_TYPE is treated as
        // live.
        this.resourceType = componentBundle.getInt("RESOURCE_TYPE");     
        this.passSubscribeUrl = componentBundle.getString("pass_subscribe_url");

        // A subscription URL in the bundle marks the flow as waiting on subscription until a fetch
        // resolves.
        if(passSubscribeUrl != null) {
            awaitingSubscribe = true;
        }
        // A missing chaineId or tvod_channel_id becomes "0", not null.
        this.channelId = Integer.toString(componentBundle.getInt("chaineId"));
        this.tvodChannelId = Integer.toString(componentBundle.getInt("tvod_channel_id"));
        this.tvodItemId = componentBundle.getString("tvod_item_id");   
        // initialize the handler
        handler = new VideoHandler(this, (byte) 0);
    }

    /**
     * Creates a new {@code MediaPlayer}, attaches the listeners to it and prepares
     * it asynchronously for the given link.
     * 
     * @param link
     *            the stream link to play.
     */
    void preparePlayer(String link) {
        // release the previous player, if any
        if (mediaPlayer != null) {
            // Only one player exists at a time. The old one is released before the new one is
            // built.
            mediaPlayer.release();
        }
        mediaPlayer = new MediaPlayer();
        mediaPlayer.setScreenOnWhilePlaying(true);
        mediaPlayer.setOnCompletionListener(this);
        mediaPlayer.setOnPreparedListener(this);
        mediaPlayer.setOnErrorListener(this);
        // The info listener is attached only on API 15 and above. Below that, buffering messages
        // come only from onBufferingUpdate and onVideoSizeChanged.
        if (Build.VERSION.SDK_INT >= 15) {
            mediaPlayer.setOnInfoListener(this);
        }
        mediaPlayer.setOnBufferingUpdateListener(this);
        mediaPlayer.setOnVideoSizeChangedListener(this);
        try {
            // surfaceHolder is null until the first CONNECTING state. An IllegalArgumentException
            // here is ignored, so preparation still goes on.
            mediaPlayer.setDisplay(surfaceHolder);
        } catch (IllegalArgumentException e) {}
        try {
            // Also cancels both timers before the new source is set.
            resetPlayer();
            playUrl = TunnelClient.getInstance().decodeText(link);
            // append the authentication policy parameter, if required and not present yet
            if (WifiNetworkHandler.isWifiUseEnabled(context) && WifiNetworkHandler.isCookieMode(context)
                    && !playUrl.contains("&AuthPolicy=2") && !playUrl.contains("?AuthPolicy=2")) {
                if (playUrl.endsWith("?")) {
                    playUrl = playUrl + "AuthPolicy=2";
                } else if (playUrl.contains("?")) {
                    playUrl = playUrl + "&AuthPolicy=2";
                } else {
                    playUrl = playUrl + "?AuthPolicy=2";
                }
            }
            LogUtil.logDebug(TAG, ">> MediaPlayer setDataSource(" + playUrl + ")");
            mediaPlayer.setDataSource(playUrl);
            LogUtil.logDebug(TAG, ">> MediaPlayer prepareAsync called");
            // Returns at once. Playback starts in onPrepared, and later failures arrive through
            // onError.
            mediaPlayer.prepareAsync();
        } catch (IllegalArgumentException e) {
            if (AppPreferences.getInstance().isLoggingEnabled()) {
                e.printStackTrace();
            }
            // All three exception kinds show the same message. Stack traces are printed only in
            // debug mode.
            showError(R.string.str_warning_video_stream_unavailable);
        } catch (IllegalStateException e) {
            if (AppPreferences.getInstance().isLoggingEnabled()) {
                e.printStackTrace();
            }
            showError(R.string.str_warning_video_stream_unavailable);
        } catch (IOException e) {
            showError(R.string.str_warning_video_stream_unavailable);
            if (AppPreferences.getInstance().isLoggingEnabled()) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Called once the new surface exists: starts the authentication check, which fetches the
     * stream link when it may connect.
     */
    final synchronized void reinitSurface() {
        cancelConnectTimer();
        connectTimer = new ScheduledTask();
        connectTimer.schedulePeriodic(authCallback, 250L, 250L);
    }

    public final void clearButtonData() {
        streamButtonText = null;
        streamButtonUrl = null;
        externalButtonText = null;
        externalButtonUrl = null;
    }

    /**
     * Releases and nullifies all the resources
     */
    protected final void release() {
        // reset the state to NULL
        setState(PlayerState.NULL);
        // remove all the callbacks and messages from the handler queue
        handler.removeCallbacksAndMessages(null);
        // cancel the timers
        cancelTimers();
        // release the player
        if (mediaPlayer != null) {
            // The state is set to NULL while the listener is still attached, so the listener sees
            // that transition. The release runs on another thread, which then nulls mediaPlayer;
            // until it runs, the field still holds the old player.
            new PlayerReleaseThread(this).start();
        }
        // nullify the listener
        listener = null;
        // clear the error flag
        hasError = false;
    }

    final void cancelTimers() {
        cancelConnectTimer();
        cancelStatusTimer();
    }

    /**
     * Synchronized because cancelTimers is also called from AuthCheckCallback, outside this class.
     */
    private synchronized void cancelConnectTimer() {
        if (connectTimer != null) {
            connectTimer.cancel();
            connectTimer = null;
        }
    }

    private synchronized void cancelStatusTimer() {
        if (statusTimer != null) {
            statusTimer.cancel();
            statusTimer = null;
        }
    }
    
    // *******************************************************************************
    // ******************** MediaPlayer.OnCompletionListener implementation **********
    // *******************************************************************************
    @Override
    public void onCompletion(MediaPlayer mp) {
        LogUtil.logDebug(TAG, ">> MediaPlayer onCompletion: Playback completed <<");

        // Live playback (type 0) always reconnects on completion. TVOD reconnects while partIndex
        // < partCount, or when the progress ticker (PlaybackFragment.updateTvodPart) has already
        // moved partIndex past the part that ended, so the last part is played too. Going through
        // NULL lets the fragment take the new part as its current one, as the part buttons do.
        if (0 == resourceType) {
            LogUtil.logDebug(TAG, "Live streaming, attempting to re-connect");
            setState(PlayerState.CONNECTING);
        } else {
            if (partIndex < partCount || partIndex > playedPart) {
                LogUtil.logDebug(TAG, "TVOD playback, attempting to re-connect, part = " + partIndex + "/" + partCount);
                setState(PlayerState.NULL);
                setState(PlayerState.CONNECTING);
            } else {
                LogUtil.logDebug(TAG, "TVOD playback, stopping, part = " + partIndex + "/" + partCount);
                setState(PlayerState.TVODSTOPPING);
            } 
        }
    }

    // *******************************************************************************
    // ******************** MediaPlayer.OnPreparedListener implementation ************
    // *******************************************************************************
    @Override
    public void onPrepared(MediaPlayer mp) {
        LogUtil.logDebug(TAG, ">> MediaPlayer onPrepared: Starting playback <<");

        // call custom method implicitly, if supported (stereoscopic TV support)
        AppPreferences appPreferences = AppPreferences.getInstance();
        // The paused preference is used as the stereo on/off flag. Both calls are reflective and
        // only log when the method is absent.
        invokeSetStereoView(appPreferences.isPaused());
        invokeConvert(appPreferences.isPaused());
        
        // The player is started before isPlaying is read, so the check below sees the started
        // state.
        mp.start();
        
        boolean isMediaPlaying = false;
        try {
            isMediaPlaying = mp.isPlaying();
        } catch (IllegalStateException e) {}
        
        // check if this device is one of the listed quirk models
        boolean isThisSamsungGt = false;
        // The lowercased model is matched against the quirk list, and the manufacturer against the
        // enum name ignoring case. For example, "samsung" with "GT-N7100" matches SAMSUNG.
        if (!TextUtils.isEmpty(deviceModel) && !TextUtils.isEmpty(deviceManufacturer)) {
            // iterate over the device quirks
            for (DeviceQuirk quirk : DeviceQuirk.values()) {
                if (quirk.supportedModels.contains(deviceModel.toLowerCase()) &&
                        quirk.toString().equalsIgnoreCase(deviceManufacturer)) {
                    isThisSamsungGt = true;
                    break;
                }
            }
        }
        // only performed below Android SDK version 16 (Jellybean) and not on the quirk models
        boolean isAndroidVersionOrNewer = Build.VERSION.SDK_INT >= 16;
        // Message 8 is sent only below API 16, never on quirk devices, and only when the player is
        // playing while CONNECTING.
        if (!isAndroidVersionOrNewer && !isThisSamsungGt) {
            // check if playing, otherwise might throw an exception
            if (isMediaPlaying && state.equals(PlayerState.CONNECTING)) {
                handler.sendEmptyMessage(8);
            }
        }
    }

    // *******************************************************************************
    // ******************** MediaPlayer.OnErrorListener implementation ***************
    // *******************************************************************************
    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        LogUtil.logError(TAG, "MediaPlayer onError: " + what + " " + extra);
        // on error, set the flag and show the message
        hasError = true;
        // A failure during PLAYBACK shows "stream unavailable". A failure in any other state shows
        // "connection timed out".
        if (state.equals(PlayerState.PLAYBACK)) {
            showError(R.string.str_warning_video_stream_unavailable);
        } else {
            showError(R.string.str_warning_connection_timed_out);
        }
        // return true to prevent the onCompletion() callback on error
        return true;
    }

    // *******************************************************************************
    // ************* MediaPlayer.OnBufferingUpdateListener implementation ************
    // *******************************************************************************
    @Override
    public void onBufferingUpdate(MediaPlayer mp, int percent) {
        LogUtil.logDebug(TAG, ">> MediaPlayer onBufferingUpdate: percent " + percent + " <<");

        // send the buffering progress
        if (percent > 0) {
            Message msg = Message.obtain();
            msg.what = 4;
            msg.arg1 = percent;
            handler.sendMessage(msg);
        }
        // check for 100%
        if (percent == 100) {
            handler.sendEmptyMessage(5);
        }
    }

    // *******************************************************************************
    // ************* MediaPlayer.OnVideoSizeChangedListener implementation ***********
    // *******************************************************************************
    @Override
    public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
        LogUtil.logDebug(TAG, ">> MediaPlayer onVideoSizeChanged: " + width + ", " + height);

        // check if listener is not null
        if (listener != null) {
            listener.onVideoSizeChanged();
        }

        // the buffering did not necessarily finish but part of it was filled
        if (isMediaPlaying() && ((state == PlayerState.CONNECTING) || (state == PlayerState.BUFFERING))) {
            handler.sendEmptyMessage(5);
        }
    }

    /**
     * Get playing status.
     * 
     * @return whether the player is playing or not
     */
    private boolean isMediaPlaying() {
        // Requires a non-null mediaPlayer. Returns false when isPlaying throws
        // IllegalStateException.
        boolean isPlaying = false;
        try {
            isPlaying = mediaPlayer.isPlaying();
        } catch (IllegalStateException e) {
        }
        return isPlaying;
    }

    // *******************************************************************************
    // ************* MediaPlayer.OnInfoListener implementation ***********
    // *******************************************************************************

    @Override
    public boolean onInfo(MediaPlayer mp, int what, int extra) {
        LogUtil.logVerbose(TAG, "onInfo, what = " + what + ", extra = " + extra);
        switch (what) {
        case MediaPlayer.MEDIA_INFO_BUFFERING_START:
            LogUtil.logVerbose("JK", "VideoFlow.onInfo, INTERNAL BUFFERING START");
            // Sent as an empty message, so arg1 is 0 here, unlike the percent that
            // onBufferingUpdate carries.
            handler.sendEmptyMessage(4);
            break;
        case MediaPlayer.MEDIA_INFO_BUFFERING_END:
            LogUtil.logVerbose("JK", "VideoFlow.onInfo, INTERNAL BUFFERING STOP");
            handler.sendEmptyMessage(5);
            break;
        default:
            break;
        }
        // Returning false marks the info as not handled.
        return false;
    }

    /**
     * Both calls are reflective and only log when the device lacks the method.
     */
    public final void setStereoMode(boolean status) {
        // call custom method implicitly, if supported (stereoscopic support)
        invokeSetStereoView(status);
        invokeConvert(status);
    }
    
    /**
     * The player object is kept but reset to Idle, with stereo switched off first. hasError is
     * cleared only when a player exists.
     */
    final void resetPlayer() {
        cancelTimers();
        if (mediaPlayer != null) {
            // call custom method implicitly, if supported (stereoscopic TV support)
            invokeSetStereoView(false);
            invokeConvert(false);
            stopPlayback();
            mediaPlayer.reset();
            hasError = false;
        }
    }

    /**
     * Resumes only from PAUSING with no error. In every other state except ERROR it pauses.
     */
    public final void togglePause() {
        if (mediaPlayer != null) {
            if (state.equals(PlayerState.PAUSING) && !hasError) {
                LogUtil.logVerbose(TAG, "MediaPlayer RESUMING FROM PAUSE");
                mediaPlayer.start();
                setState(PlayerState.PLAYBACK);
            } else if (!state.equals(PlayerState.ERROR)) {
                LogUtil.logVerbose(TAG, "MediaPlayer PAUSE");
                mediaPlayer.pause();
                setState(PlayerState.PAUSING);
            }
        }
    }

    /**
     * stop() is called only while playing. In both branches the player ends reset, and
     * IllegalStateException is ignored.
     */
    private void stopPlayback() {
        if (mediaPlayer != null) {
            boolean isMediaPlaying = false;
            try {
                isMediaPlaying = mediaPlayer.isPlaying();
            } catch (IllegalStateException e) {
            }
            if (isMediaPlaying) {
                LogUtil.logVerbose(TAG, "MediaPlayer STOP");
                try {
                    if (mediaPlayer != null) {
                        mediaPlayer.stop();
                        mediaPlayer.reset();
                    }
                } catch (IllegalStateException e) {
                }
            }else{
                try {
                    if (mediaPlayer != null) {
                        mediaPlayer.reset();
                    }
                    
                } catch (IllegalStateException e) {
                }
            }
        }
    }
    
    public final boolean isRtspStream() {
        if (playUrl.length() >= 4) {
            return "rtsp".equalsIgnoreCase(playUrl.substring(0, 4));
        }
        return false;
    }

    public final boolean hasPlayUrl() {
        return !TextUtils.isEmpty(playUrl);
    }

    /**
     * Logs the analytics failure, then queues message 3 with the string resource id in arg1.
     */
    void showError(final int errorMessageId) {
        showError(errorMessageId, channelId);
    }

    void showError(final int errorMessageId, final String failedChannelId) {
        // send the start video failure event to the Analytics framework
        StatEnabler.getInstance().logEvent(
                "start_video_failure", failedChannelId, 0);

        Message msg = Message.obtain();
        msg.arg1 = errorMessageId;
        msg.what = 3;
        handler.sendMessage(msg);
    }

    /**
     * Sets the given {@link PlayerState} only if the current {@code PlayerState}
     * is different then the current one. Also takes care of notifying the 
     * listener (if any) about the state change.
     * 
     * @param newState
     *            the new state to be set to.
     */
    public final void setState(PlayerState newState) {
        // check if the requested state and the current one are equal
        if (!state.equals(newState)) {
            // save the previous state
            PlayerState oldState = state;
            // set the new state
            state = newState;
            // check the current state
            switch (state) {
            // A transition to the current state is ignored entirely. CONNECTING swaps in a fresh
            // SurfaceView at index 0 of the same parent, so a new surface comes up and
            // surfaceCreated sends message 2.
            case CONNECTING:
                playedPart = partIndex;
                // cancel timers, reset player and prepare the view
                resetPlayer();
                // remove the surface holder from the media player
                if (mediaPlayer != null) {
                    // Detaches the player from the old holder before its view is removed.
                    mediaPlayer.setDisplay(null);
                }
                // clear the previously added views from the parent view
                ViewGroup parent = (ViewGroup) surfaceView.getParent();
                parent.removeView(surfaceView);
                // create a new surface view
                SurfaceView dummyView = new SurfaceView(context);
                // The new view keeps R.id.surface_view, so lookups by that id find it.
                dummyView.setId(R.id.surface_view);
                FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
                        FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
                lp.gravity = Gravity.CENTER;
                dummyView.setLayoutParams(lp);
                // add the view to the parent view
                parent.addView(dummyView, 0);
                surfaceView = dummyView;
                // now get the hold of the new default SurfaceHolder and set the layout
                surfaceHolder = surfaceView.getHolder();
                // The new view has a new holder, so the callback must be attached again.
                surfaceHolder.addCallback(surfaceCallback);
                surfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
                // notify the listener about the surface view availability
                if (listener != null) {
                    listener.onSurfaceReady(surfaceView);
                }
                break;
            // SUSPENDING, TIMEOUT and ERROR reset the player and cancel timers. STOPPING only
            // stops playback and leaves the timers running.
            case SUSPENDING:
                // cancel timers, reset player and so on
                resetPlayer();
                break;
            case STOPPING:
                // stop playing the video
                stopPlayback();
                break;
            case TIMEOUT:
            case ERROR:
                // cancel timers, reset player and so on
                resetPlayer();
                break;
            case PLAYBACK:
                lastChannelId = channelId;
                break;
            default:
                break;
            }
            // check if listener is not null and notify about the state change
            if (listener != null) {
                // The listener is told only after the side effects above have run.
                listener.onStateChanged(state, oldState);
            }
        }
    }

    public final String getErrorMessage() {
        return errorMessage;
    }
    
    public final int getErrorCode() {
        return errorCode;
    }
    
    public final String getStreamButtonText() {
        return streamButtonText;
    }
    
    public final String getExternalButtonText() {
        return externalButtonText;
    }
    
    public final String getStreamButtonUrl() {
        return streamButtonUrl;
    }
    
    public final String getExternalButtonUrl() {
        return externalButtonUrl;
    }

    /**
     * Returns the current {@link PlayerState} of this {@code VideoFlow}.
     * 
     * @return {@code PlayerState} object.
     */
    public final PlayerState getState() {
        return state;
    }

    /**
     * Returns the current {@code channelId} this {@code VideoFlow} is associated to.
     * 
     * @return the current {@code channelId}.
     */
    public final String getChannelId() {
        return channelId;
    }

    /**
     * Sets the given channel id.
     * 
     * @param id
     *            the channel id to set.
     */
    public final void setChannelId(String id) {
        channelId = id;
    }

    public final int getVideoHeight() {
        // Returns 0 when there is no player, the state is ERROR, or hasError is set. getVideoWidth
        // follows the same rule.
        return mediaPlayer != null && state != PlayerState.ERROR && !hasError ? mediaPlayer.getVideoHeight() : 0;
    }
    
    public final int getVideoWidth() {
        return mediaPlayer != null && state != PlayerState.ERROR && !hasError ? mediaPlayer.getVideoWidth() : 0;
    }
    
    public final boolean isAwaitingSubscribe() {
        return awaitingSubscribe;
    }

    public final void setPartIndex(int index) { 
        partIndex = index;
    }

    public final int getPartIndex() { 
        return partIndex;
    }
    
    public final String getTvodChannelId() { 
        return tvodChannelId;
    }
    
    public final void setPartCount(int count) {
        partCount = count;
    }

    /**
     * After this call, completion always reconnects and fetches use channelId.
     */
    public final void setLiveResourceType() {        
        resourceType = 0;
    }

    /**
     * Returns 0 unless playing, so a paused player reports 0.
     */
    public final int getCurrentPosition() {
        int result = 0;
        if (mediaPlayer != null) {
            boolean isMediaPlaying = false;
            try {
                isMediaPlaying = mediaPlayer.isPlaying();
            } catch (IllegalStateException e) {
            }
            if (isMediaPlaying) {
                result = mediaPlayer.getCurrentPosition();
            }
        }
        return result;
    }

    private void invokeSetStereoView(boolean status) {
        try {
            // The lookup uses the runtime class, so a device subclass method is found. Any
            // failure, including a null field, is only logged.
            Class<SurfaceView> surfaceViewClass = (Class<SurfaceView>) surfaceView.getClass();
            Method setStereoView = surfaceViewClass.getMethod("setStereoView", boolean.class);
            setStereoView.invoke(surfaceView, status);
        } catch (Exception e) {
            LogUtil.logDebug(TAG, "Exception while invoking SurfaceView.setStereoView");
        }
    }

    private void invokeConvert(boolean status) {
        try {
            // Same pattern for MediaPlayer.convert. A null mediaPlayer ends in the catch.
            Class<MediaPlayer> mediaPlayerClass = (Class<MediaPlayer>) mediaPlayer.getClass();
            Method convert = mediaPlayerClass.getMethod("convert", boolean.class);
            convert.invoke(mediaPlayer, status);
        } catch (Exception e) {
            LogUtil.logDebug(TAG, "Exception while invoking MediaPlayer.convert");
        }
    }
}
