package com.orange.otvp;

import android.app.Application;
import android.content.res.Configuration;

import java.io.File;

/**
 * This application class is instanciated as a singleton at the application
 * creation. The main role of this class is to contain different values
 * associated to the application.
 */
public class OTVPApplication extends Application {

	private WifiNetworkHandler session;

	/**
	 * Zero until resetSession stamps it with System.currentTimeMillis.
	 */
	private long startTime;
	private boolean mainActivityVisible;
	private boolean refreshPending;
	private boolean returnedFromVideo;
	private String userAgent;
	/**
	 * Channel ids are kept as strings, and "0" is the value resetSession restores.
	 */
	private String currentChannel = "0";
	private String previousChannel = "0";
	private String tvodEpisodeId, pendingLinkUrl;
	/**
	 * -1 until setTvodRequestedChannelId is called.
	 */
	private int tvodRequestedChannelId = -1;
	private boolean subscribed;
	private String lastChannelName;
	private boolean restoreGuideDay;


	/**
	 * Set in onCreate, so getInstance returns null before the framework has called it.
	 */
	private static OTVPApplication instance;
	private boolean debugMode = false;


	private int tvodChannelId, tvodProgramId;
	private boolean pinRequired;
	private boolean tvodFromLivePlayer;
	private String tvodProgramTitle;
	private String defaultText = "";
	private String pendingTitle = "";
	private boolean pinVerified= false;

	private String guideDay = null;
	private int zoneId = 0;
	private int lastBearerType=-1;
	
	private PendingAction appState = PendingAction.NO;

	private boolean onLiveboxWifi = false;
	public final void setLastBearerType(int bearerType){
		this.lastBearerType=bearerType;
	}
	public final int getLastBearerType(){
		return this.lastBearerType;
	}

	public final void setGuideDay(String day) {
		this.guideDay = day;
	}


	public final String getGuideDay() {
		return this.guideDay;
	}

	public final void setZoneId(int zoneId) {
		this.zoneId = zoneId;
	}


	public final int getZoneId() {
		return this.zoneId;
	}
	public final void resetPinVerified(){
		pinVerified = false;
	}
	public final void setOnLiveboxWifi(boolean onLivebox) {
		onLiveboxWifi = onLivebox;
	}


	public final boolean isOnLiveboxWifi() {
		return onLiveboxWifi;
	}


	public final PendingAction getAppState() {
		return appState;
	}
	public final void setAppState(PendingAction state) {
		appState = state;
	}

	/**
	 * Constructor.
	 */
	public OTVPApplication() {

	}

	/**
	 * Returns the application instance
	 * 
	 * @return application instance
	 */
	public static OTVPApplication getInstance() {
		// Null until onCreate has run.
		return instance; 
	}

	@Override
	public void onCreate() 
	{
		// Assigned before super.onCreate and the helpers below, so any code they run can already
		// reach getInstance.
		instance = this;

		super.onCreate();

		session = WifiNetworkHandler.getInstance();

		// Applied at startup here and again on every configuration change.
		DeviceUtils.applyTabletLayout(this.getApplicationContext());
	}

	@Override
	public void onConfigurationChanged(final Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

		// Both are reapplied on each configuration change: the locale first, then the tablet
		// layout.
		DeviceUtils.configureLocale(this.getApplicationContext());
		DeviceUtils.applyTabletLayout(this.getApplicationContext());
	}

	/**
	 * Set the debug mode for application
	 * 
	 * @param debug
	 *            debug mode
	 */
	public final void setDebugMode(final boolean debug) {
		debugMode = debug;
	}

	/**
	 * Returns application session start time
	 * 
	 * @return time
	 */
	public final long getStartTime() {
		return startTime;
	}

	public final boolean isMainActivityVisible() {
		return mainActivityVisible;
	}

	public final void setMainActivityVisible(final boolean mainActivityVisible) {
		this.mainActivityVisible = mainActivityVisible;
	}



	public final void clearRefreshPending() {
		this.refreshPending = false;
	}

	public final boolean isRefreshPending() {
		return refreshPending;
	}

	/**
	 * Called when the service plan answer says the plan is up to date: no refresh is pending.
	 */
	public final void onServicePlanUpToDate() {
		clearRefreshPending();
	}
	/**
	 * Set the WebView user agent
	 * @param userAgent
	 */
	public final void setUserAgent(final String userAgent) {
		this.userAgent = userAgent;
	}

	/**
	 * Get the WebView user agent
	 * @return
	 */
	public final String getUserAgent() {
		return userAgent;
	}

	/**
	 * Set current channel
	 * @param channel
	 */
	public final void setCurrentChannel(final String channel) {
		this.currentChannel = channel;
	}

	/**
	 * Get current channel
	 * @return
	 */
	public final String getCurrentChannel() {
		return currentChannel;
	}

	/**
	 * Set previous channel
	 * @param channel
	 */
	public final void setPreviousChannel(final String channel) {
		this.previousChannel = channel;
	}

	/**
	 * Set pending title
	 * @param title
	 */
	public final void setPendingTitle(final String title) {
		this.pendingTitle = title;
	}

	/**
	 * Returns true if the guide is to show the saved day again
	 * 
	 * @return true if the saved guide day is to be restored
	 */
	public final boolean shouldRestoreGuideDay() {
		return restoreGuideDay;
	}

	/**
	 * Sets whether the guide is to show the saved day again
	 * 
	 * @param enabled
	 *            restore flag
	 */
	public final void setRestoreGuideDay(final boolean enabled) {
		restoreGuideDay = enabled;
	}

	/**
	 * Reset session information (session start time) 
	 */
	public final void resetSession() {
		// Starts a new session by stamping the start time and resetting the current channel to
		// "0". The previous channel keeps its value.
		startTime = System.currentTimeMillis();

		currentChannel = "0";
	}


	/**
	 * Sets the pinRequired flag
	 * 
	 * @param enabled
	 *            pin required flag
	 */
	public final void setPinRequired(final boolean enabled) {
		pinRequired = enabled;
	}

	/**
	 * Returns the pin required flag
	 * 
	 * @return pin required flag
	 */
	public final boolean isPinRequired() {
		return pinRequired;
	}

	/**
	 * Sets the catch-up channel id
	 * 
	 * @param channelId
	 *            catch-up channel id
	 */
	public final void setTvodChannelId(final int channelId) {
		this.tvodChannelId = channelId;
	}

	/**
	 * Returns the catch-up channel id
	 * 
	 * @return catch-up channel id
	 */
	public final int getTvodChannelId() {
		return tvodChannelId;
	}

	/**
	 * Sets the selected catch-up program id
	 * 
	 * @param programId
	 *            catch-up program id
	 */
	public final void setTvodProgramId(final int programId) {
		this.tvodProgramId = programId;
	}
	
	/**
	 * Returns the selected catch-up program id
	 * 
	 * @return catch-up program id
	 */
	public final int getTvodProgramId() {
		return tvodProgramId;
	}
	
	/**
	 * Sets the selected catch-up program title
	 * 
	 * @param title
	 *            catch-up program title
	 */
	public final void setTvodProgramTitle(final String title) {
		this.tvodProgramTitle = title;
	}

	/**
	 * Sets the chosen catch-up episode id
	 * 
	 * @param episodeId
	 */
	public final void setTvodEpisodeId(final String episodeId) {
		this.tvodEpisodeId = episodeId;
	}

	/**
	 * Returns the chosen catch-up episode id
	 * 
	 * @return episode id
	 */
	public final String getTvodEpisodeId() {
		return tvodEpisodeId;
	}


	/**
	 * Sets the channel id the live player asked the catch-up screen to open
	 * 
	 * @param channelId
	 *            channel id
	 */
	public final void setTvodRequestedChannelId(final int channelId) {
		tvodRequestedChannelId = channelId;
	}

	/**
	 * Returns the channel id the live player asked the catch-up screen to open
	 * 
	 * @return channel id
	 */
	public final int getTvodRequestedChannelId() {
		return tvodRequestedChannelId;
	}

	/**
	 * Set the link to open when the dialog is confirmed
	 * 
	 * @param pendingLinkUrl link
	 */
	public final void setPendingLinkUrl(final String pendingLinkUrl) {
		this.pendingLinkUrl = pendingLinkUrl;
	}

	/**
	 * Get the link to open when the dialog is confirmed
	 * 
	 * @return link
	 */
	public final String getPendingLinkUrl() {
		return pendingLinkUrl;
	}

	public final void setSubscribed(final boolean subscribed) {
		this.subscribed = subscribed;
	}

	public final boolean isSubscribed() {
		return subscribed;
	}

	public final void setTvodFromLivePlayer(final boolean fromLivePlayer) {
		this.tvodFromLivePlayer = fromLivePlayer;
	}

	public final boolean isTvodFromLivePlayer() {
		return tvodFromLivePlayer;
	}

	public final void setReturnedFromVideo(final boolean fromVideo) {
		this.returnedFromVideo = fromVideo;
	}

	public final boolean isReturnedFromVideo() {
		return returnedFromVideo;
	}
	
	public final void setLastChannelName(final String name) {
		this.lastChannelName = name;
	}

	public final String getLastChannelName() {
		return lastChannelName;
	}



	/**
	 * Delete all application data files except the lib folder
	 */
	public final void clearCache() {

		// The parent of the cache directory is the app's data directory, so this deletes every
		// entry there, not only cached files.
		final File userFiles = this.getCacheDir();

		final File cacheDir = new File(userFiles.getParent());
		if (cacheDir.exists()) {
			String[] fileNames = cacheDir.list();

			for (String fileName : fileNames) {
				// Only the top-level entry named lib is spared. A lib folder nested deeper is
				// still deleted.
				if (!fileName.equals("lib")) {
					deleteRecursive(new File(cacheDir, fileName));
				}
			}
		}
	}

	/**
	 * Delete a file or all files in a directory
	 * 
	 * @param fileOrDirectory
	 */
	private static boolean deleteRecursive(final File fileOrDirectory) {

		// Children go first because File.delete fails on a non-empty directory. The first failed
		// delete stops the walk and returns false, leaving the remaining entries in place.
		if (fileOrDirectory != null && fileOrDirectory.isDirectory()) {

			final String[] files = fileOrDirectory.list();

			for (int i = 0; i < files.length; i++) {

				if (!deleteRecursive(new File(fileOrDirectory, files[i]))) 
					return false;
			}
		}

		// Removes a plain file, or a directory once it is empty, and returns false if that delete
		// fails.
		return fileOrDirectory.delete();
	}
}
