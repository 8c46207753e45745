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
	private boolean networkAvailable;
	private boolean refreshPending;
	private boolean tabletMode;
	private String token;
	/**
	 * Channel ids are kept as strings, and "0" is the value resetSession restores.
	 */
	private String currentChannel = "0";
	private String previousChannel = "0";
	private String userId, deviceId;
	/**
	 * -1 until setChannelNumber is called.
	 */
	private int channelNumber = -1;
	private boolean subscribed;
	private String lastChannelName;
	private boolean parentalEnabled;


	/**
	 * Set in onCreate, so getInstance returns null before the framework has called it.
	 */
	private static OTVPApplication instance;
	private boolean debugMode = false;


	private int retryCount, maxRetries;
	private boolean pinRequired;
	private boolean offline;
	private String sessionCookie;
	private String defaultText = "";
	private String pendingTitle = "";
	private boolean pinVerified= false;

	private String selectedChannel = null;
	private int zoneId = 0;
	private int pageIndex=-1;
	
	private PendingAction appState = PendingAction.NO;

	private boolean parentalLocked = false;
	public final void setPageIndex(int page){
		this.pageIndex=page;
	}
	public final int getPageIndex(){
		return this.pageIndex;
	}

	public final void setSelectedChannel(String id) {
		this.selectedChannel = id;
	}


	public final String getSelectedChannel() {
		return this.selectedChannel;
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
	public final void setParentalLocked(boolean locked) {
		parentalLocked = locked;
	}


	public final boolean isParentalLocked() {
		return parentalLocked;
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

	public final boolean isNetworkAvailable() {
		return networkAvailable;
	}

	public final void setNetworkAvailable(final boolean networkAvailable) {
		this.networkAvailable = networkAvailable;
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
	 * Set token
	 * @param token
	 */
	public final void setToken(final String token) {
		this.token = token;
	}

	/**
	 * Get token
	 * @return
	 */
	public final String getToken() {
		return token;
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
	 * Returns true if parental is enabled
	 * 
	 * @return true if parental is enabled
	 */
	public final boolean isParentalEnabled() {
		return parentalEnabled;
	}

	/**
	 * Sets the parental flag according to parameter
	 * 
	 * @param enabled
	 *            parental flag
	 */
	public final void setParentalEnabled(final boolean enabled) {
		parentalEnabled = enabled;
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
	 * Sets the retry count
	 * 
	 * @param retry
	 *            retry count
	 */
	public final void setRetryCount(final int retry) {
		this.retryCount = retry;
	}

	/**
	 * Returns the retry count
	 * 
	 * @return retry count
	 */
	public final int getRetryCount() {
		return retryCount;
	}

	/**
	 * Sets the maximum number of retries
	 * 
	 * @param retry
	 *            maximum number of retries
	 */
	public final void setMaxRetries(final int retry) {
		this.maxRetries = retry;
	}
	
	/**
	 * Returns the maximum number of retries
	 * 
	 * @return maximum number of retries
	 */
	public final int getMaxRetries() {
		return maxRetries;
	}
	
	/**
	 * Sets the session cookie
	 * 
	 * @param pageName
	 *            session cookie value
	 */
	public final void setSessionCookie(final String pageName) {
		// The argument is stored as the session cookie, whatever its name.
		this.sessionCookie = pageName;
	}

	/**
	 * Sets the clientId
	 * 
	 * @param clientId
	 */
	public final void setUserId(final String clientId) {
		this.userId = clientId;
	}

	/**
	 * Returns the clientId
	 * 
	 * @return clientId
	 */
	public final String getUserIdString() {
		return userId;
	}


	/**
	 * Sets the channel number
	 * 
	 * @param number
	 *            channel number
	 */
	public final void setChannelNumber(final int number) {
		channelNumber = number;
	}

	/**
	 * Returns the channel number
	 * 
	 * @return channel number
	 */
	public final int getChannelNumber() {
		return channelNumber;
	}

	/**
	 * Set device Id
	 * 
	 * @param deviceId device Id
	 */
	public final void setDeviceId(final String deviceId) {
		this.deviceId = deviceId;
	}

	/**
	 * Get device Id
	 * 
	 * @return device Id
	 */
	public final String getDeviceIdString() {
		return deviceId;
	}

	public final void setSubscribed(final boolean subscribed) {
		this.subscribed = subscribed;
	}

	public final boolean isSubscribed() {
		return subscribed;
	}

	public final void setOffline(final boolean isOffline) {
		this.offline = isOffline;
	}

	public final boolean isOffline() {
		return offline;
	}

	public final void setTabletMode(final boolean isTablet) {
		this.tabletMode = isTablet;
	}

	public final boolean isTabletMode() {
		return tabletMode;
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
