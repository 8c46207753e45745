/*
 * A single Android Handler that keeps the tunnel client's authentication in step with
 * connectivity. start() selects an auth config from resource strings (token, utunneling or cookie
 * mode) and registers with NetworkMonitor. From then on, handleMessage() reacts to each
 * connectivity message: it refreshes the Wi-Fi SSID flag, debounces bearer-type changes through a
 * delayed BearerChangeTask, closes idle HTTP connections, and initializes or resets the tunnel.
 * AuthCallback writes the static authentication fields, and isAuthenticationPending() combines
 * them with the current network and mode. The other static helpers query the network type, the
 * APN, airplane mode and the SIM operator.
 */
package com.orange.otvp;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;

import com.orange.authentication.AuthConfig;
import com.orange.authentication.AuthFailureException;
import com.orange.authentication.TokenAuthConfig;
import com.orange.authentication.TunnelAuthConfig;
import com.orange.authentication.TunnelClient;
import com.orange.authentication.TunnelInitException;
import com.orange.authentication.TunnelState;
import com.orange.authentication.Ussog4AuthConfig;

import com.orange.owtves.R;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpUriRequest;

public class WifiNetworkHandler extends Handler {

    private static final String TAG = WifiNetworkHandler.class.getSimpleName();

    /**
     * Operator code saved by the last isSupportedOperatorSim() call. isFranceOperatorSim() reads
     * only this saved value, so it returns false until isSupportedOperatorSim() has run.
     */
    private static String simOperator;

    /** Default handler. */
    private WifiNetworkHandler() {
    }

    /**
     * @return Default handler.
     */
    public static WifiNetworkHandler getInstance() {
        // HandlerHolder creates the instance on first access, and class initialization makes that
        // creation thread-safe. The no-argument Handler constructor binds the handler to the
        // Looper of the thread that makes this first call.
        return HandlerHolder.instance;
    }

    /** State reported by the authentication manager callback. */
    static boolean authenticated = false;
    /**
     * Written by AuthCallback and read by isAuthenticationPending(); initAuthentication() resets authStatus and
     * authError before each new session.
     */
    static TunnelState authStatus;
    static AuthFailureException authError = null;

    /**
     * The last request passed to execute2(). It is kept so that abortRequest() can cancel it from
     * another thread, and it is not cleared when the call finishes.
     */
    HttpUriRequest currentRequest;

    /** The network monitor. */
    NetworkMonitor connectivity = NetworkMonitorHolder.instance;

    /** The application context. */
    Context context;

    /**
     * Caches the result of TunnelAuthConfig.isSupported(). The cache is filled only in utunneling
     * mode; in any other mode cachedUtunneling stays false.
     */
    private boolean cachedUtunneling = false;
    private boolean cacheFilled = false;

    /**
     * Set at the end of start() and cleared by stop(). While it is false, handleMessage() only
     * notes that an idle close is pending.
     */
    private boolean started = false;
    /**
     * Set when a CONNECTED message arrives while the handler is stopped. The next start() then
     * closes idle connections and clears the flag.
     */
    private boolean pendingIdleClose = false;

    /**
     * bearerType uses -1 for "unknown". bearerChangePending is true exactly while bearerChangeTask
     * is posted and has not yet run or been removed.
     */
    private boolean bearerTracking = false;
    int bearerType = -1;
    boolean bearerChangePending = false;
    private Runnable bearerChangeTask = null;

    /**
     * Start the handler.
     * @param context The application context.
     */
    public final void start(final Context context) throws TunnelInitException {
        // The context field must be set first, because isUtunnelingMode(this.context),
        // initAuthentication() and updateWifiConnected() all read it.
        this.context = context;

        if (isWifiUseEnabled(context) || ReminderManager.enabled) {
            // Initialization is skipped only when utunneling is configured and supported and the
            // connected network is mobile. In that case the tunnel is first set up by
            // handleMessage() once Wi-Fi reports CONNECTED.
            if (!isUtunnelingSupported(context) || getConnectedNetworkType(context) != ConnectivityManager.TYPE_MOBILE || !isUtunnelingMode(context)) {
                initAuthentication(context, false);
            }
            connectivity.addHandler(this);
            connectivity.register(context);
        }

        if (pendingIdleClose) {
            TunnelClient.getInstance().getHttpClient().getConnectionManager().
            closeIdleConnections(0, TimeUnit.MILLISECONDS);
            pendingIdleClose = false;
        }
        // The bearer is read directly here, since no monitor message may have arrived yet. This
        // also refreshes the Livebox Wi-Fi flag.
        bearerType = getActiveNetworkType(context);
        updateWifiConnected(bearerType);
        started = true;
    }

    public final void abortRequest() {
        if (currentRequest != null) {
            currentRequest.abort();
        }
    }

    /** Stop the handler. */
    public final void stop() {
        // started is cleared before the reset, so messages handled from now on only record
        // pendingIdleClose and never reinitialize the tunnel.
        started = false;
        TunnelClient.getInstance().reset();
    }

    public final int getBearerType() {
        return bearerType;
    }

    public final void startBearerTracking() {
        // While tracking is on, handleMessage() treats a type change as a candidate that must last
        // for bearer_change_timeout ms, instead of copying it straight away.
        bearerTracking = true;
    }

    public final void stopBearerTracking() {
        bearerTracking = false;
        // Cancels a scheduled BearerChangeTask so that no restart or error event fires after
        // tracking stops.
        removeCallbacks(bearerChangeTask);
        bearerChangePending = false;
    }

    /**
     * Call execute several times until a successful response is obtained, or
     * until the max number of attempts is reached.
     * @param request The HttpUriRequest that is sent
     * @return The HttpResponse from the server
     */
    public final HttpResponse execute2(final HttpUriRequest request) throws IOException {
        // Only a NullPointerException from the HTTP client causes a retry; other IOExceptions
        // propagate at once. Tracing the counter: attempts starts at 1 and each NPE increments it.
        // After the fourth NPE it reaches 5, which fails the "< 5" test, so an IOException is
        // thrown after four calls in total.
        HttpResponse response = null;
        int attempts = 1;
        do {
            if (AppPreferences.getInstance().isLoggingEnabled()) {
                Log.d(TAG, "HttpClient attempt " + attempts);
            }
            try {
                // Stored before execute() so that abortRequest() can reach the request while the
                // call is blocking.
                currentRequest = request;
                response = TunnelClient.getInstance().getHttpClient().execute(request);
            } catch (NullPointerException e) {
                attempts++;
                if (attempts < 5) {
                    if (AppPreferences.getInstance().isLoggingEnabled()) {
                        Log.d(TAG, "NullPointerException from HttpClient, trying again");
                    }
                } else {
                    if (AppPreferences.getInstance().isLoggingEnabled()) {
                        e.printStackTrace();
                    }
                    throw new IOException("NullPointerException from HttpClient");
                }
                continue;
            }
            break;
        } while (attempts <= 5);
        return response;
    }

    /**
     * Reconnect logic.
     * @param context The application context.
     */
    public final void reconnect(final Context context) throws TunnelInitException {
        // The reset is required because initAuthentication() does nothing while the manager is
        // initialized. isReconnect only affects the cookie-mode config.
        TunnelClient authManager = TunnelClient.getInstance();
        if (authManager.isInitialized()) {
            authManager.reset();
        }
        initAuthentication(context, true);
    }

    /**
     * Does nothing if the manager is already initialized, so repeated Wi-Fi CONNECTED messages do
     * not restart a session. The mode is read through the stored context field, while resource
     * values come from the parameter. If the mode is not token, cookie or utunneling,
     * TunnelInitException is thrown before anything is initialized.
     */
    private void initAuthentication(final Context context, final boolean isReconnect) throws TunnelInitException {
        TunnelClient authManager = TunnelClient.getInstance();

        if (!authManager.isInitialized()) {

            // Resetting the status means isAuthenticationPending() cannot see an AUTHENTICATED
            // value left over from the previous session.
            authStatus = TunnelState.UNINITIALIZED;

            String wifiAuthSecret = context.getString(R.string.wifi_auth_secret);

            AuthConfig authConfig = null;

            // Utunneling mode without device support falls back to the token config. The same rule
            // is used in isAuthenticationPending() and in AuthCallback.onSessionData().
            if (isTokenMode(this.context) || (isUtunnelingMode(this.context) && !HandlerHolder.instance.isUtunnelingSupported(this.context))) {
                authConfig = new TokenAuthConfig(context.getString(R.string.app_name), wifiAuthSecret);
            } else if (isUtunnelingMode(this.context)) {
                // The port stays 0 if the resource is not a valid integer.
                int wifiUtunnelingPort = 0;
                try {
                    wifiUtunnelingPort = Integer.parseInt(context.getString(R.string.wifi_utunneling_port));
                } catch (NumberFormatException e) {
                    // Do nothing.
                }
                authConfig = new TunnelAuthConfig(
                        context.getString(R.string.wifi_utunneling_host),
                        wifiUtunnelingPort,
                        context.getString(R.string.wifi_utunneling_apn));
                authConfig.put("AUTORECONNECT", false);
            } else if (isCookieMode(this.context)) {
                authConfig = new Ussog4AuthConfig(isReconnect);
            } else {
                throw new TunnelInitException();
            }

            if (AppPreferences.getInstance().isLoggingEnabled()) {
                Log.d(TAG, "Initialize authentication manager");
            }

            // Cleared so that isAuthenticationPending() does not treat an error from an earlier session
            // as a failure of this one.
            authError = null;

            // A new AuthCallback is created for each initialization; it routes the session's
            // events back to this handler.
            authManager.initialize(context, authConfig, new AuthCallback(this));
        }
    }

    public final boolean isUtunnelingSupported(final Context context) {
        // The mode check uses the stored context, and the support check uses the parameter.
        // Outside utunneling mode this method returns false without asking the device.
        if (!cacheFilled && isUtunnelingMode(this.context)) {
            cachedUtunneling = TunnelAuthConfig.isSupported(context);
            cacheFilled = true;
        }
        return cachedUtunneling;
    }

    /**
     * Are we connected?
     * @param context The application context.
     * @return Is the network connected?
     */
    public static boolean isNetworkConnected(final Context context) {
        ConnectivityManager connManager = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo mNetwork = connManager.getActiveNetworkInfo();
        // Requires the active network to be fully connected; a network that is still connecting
        // counts as not connected.
        return (mNetwork != null && mNetwork.isConnected());
    }

    /**
     * Must requests wait for authentication?
     * @param context The application context.
     * @return True while an authentication attempt is still useful, false once requests can go.
     */
    public static boolean isAuthenticationPending(final Context context) {
        // Returns false when there is no active network. On mobile, it returns false if Wi-Fi use
        // is disabled, if the mode is neither token, cookie nor unsupported utunneling, or if the
        // manager is already authenticated; otherwise it returns true. On Wi-Fi with Wi-Fi use
        // enabled, it returns false once the manager is authenticated (supported utunneling also
        // requires status AUTHENTICATED) or after a reported failure. Example: in token mode on
        // Wi-Fi before any callback, authenticated is false and authStatus is UNINITIALIZED, so
        // the result is true.
        ConnectivityManager connManager = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = connManager.getActiveNetworkInfo();
        if (activeNetwork == null || !activeNetwork.isConnectedOrConnecting()) {
            return false;
        }
        if (getConnectedNetworkType(context) == ConnectivityManager.TYPE_MOBILE) {
            // User need to turn on WiFi
            if (!isWifiUseEnabled(context)) {
                return false;
            }
            // On mobile, only the token-style modes (token, cookie, or utunneling without support)
            // wait for authentication.
            if (!isTokenMode(context) && !isCookieMode(context) && (!isUtunnelingMode(context) || HandlerHolder.instance.isUtunnelingSupported(context))) {
                return false;
            }
            // Already authenticated
            if (authenticated) {
                return false;
            }
        }
        if (isWifiUseEnabled(context) && getConnectedNetworkType(context) == ConnectivityManager.TYPE_WIFI) {
            if (isUtunnelingMode(context) && HandlerHolder.instance.isUtunnelingSupported(context)) {
                if (authenticated && authStatus == TunnelState.AUTHENTICATED) {
                    return false;
                }
                // A failed attempt requires all three conditions: the manager is not ready, the
                // status is NOT_AUTHENTICATED, and an error is recorded.
                if (!authenticated && authStatus == TunnelState.NOT_AUTHENTICATED && authError != null) {
                    return false;
                }
            } else if (isTokenMode(context) || isCookieMode(context) || (isUtunnelingMode(context) && !HandlerHolder.instance.isUtunnelingSupported(context))) {
                if (authenticated) {
                    return false;
                }
                if (!authenticated && authStatus == TunnelState.NOT_AUTHENTICATED && authError != null) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * @param context The application context.
     * @return The current airplane mode state.
     */
    public static boolean isAirplaneModeOn(final Context context) {
        // An unset value reads as 0, which means airplane mode is off.
        return Settings.System.getInt(context.getContentResolver(),
                Settings.System.AIRPLANE_MODE_ON, 0) != 0;
    }

    /**
     * The connectivity type.
     * @param context The application context.
     * @return The type of the currently connected network (or -1).
     */
    public static int getConnectedNetworkType(final Context context) {
        // Wi-Fi is checked first, so it wins when both Wi-Fi and mobile are connected or
        // connecting. The result is -1 when neither is.
        int type = -1;
        ConnectivityManager connectivityManager = (ConnectivityManager) context
            .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connectivityManager
            .getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        if (networkInfo != null && networkInfo.isConnectedOrConnecting()) {
            type = networkInfo.getType();
        } else {
            networkInfo = connectivityManager
                .getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
            if (networkInfo != null && networkInfo.isConnectedOrConnecting()) {
                type = networkInfo.getType();
            }
        }
        return type;
    }

    /**
     * The connectivity type.
     * @param context The application context.
     * @return The type of a currently available network (or -1).
     */
    public static int getAvailableNetworkType(final Context context) {
        // Same Wi-Fi-first order as getConnectedNetworkType(), but tests isAvailable() instead of
        // connected-or-connecting.
        int retVal = -1;
        ConnectivityManager connectivityManager = (ConnectivityManager) context
            .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connectivityManager
            .getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        if (networkInfo != null && networkInfo.isAvailable()) {
            retVal = networkInfo.getType();
        } else {
            networkInfo = connectivityManager
                .getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
            if (networkInfo != null && networkInfo.isAvailable()) {
                retVal = networkInfo.getType();
            }
        }
        return retVal;
    }

    /**
     * Checks the preferred APN.
     * @param context The application context.
     * @return True on WiFi, otherwise whether the APN is in the list of valid names.
     */
    public static boolean isValidApn(final Context context) {
        // Returns false when there is no preferred APN or it has no negativeLabel, even on Wi-Fi.
        // Otherwise it returns true when Wi-Fi is available, and on any other type it matches
        // negativeLabel exactly against the valid_apn_names resource array.
        ValueHolder apn = ApnLookup.getPreferredApn(context);
        if (apn == null || apn.negativeLabel == null) {
            return false;
        }
        switch (getAvailableNetworkType(context)) {
            case ConnectivityManager.TYPE_WIFI: {
                return true;
            }
            default: {
                final String apnName = apn.negativeLabel;
                final List<String> validNames = new ArrayList<String>();
                Collections.addAll(validNames, context.getResources()
                    .getStringArray(R.array.valid_apn_names));
                return validNames.contains(apnName);
            }
        }
    }
    /**
     * @param context The application context.
     * @return The current APN name.
     */
    public static String getApnName(final Context context) {
        // Returns an empty string when there is no preferred APN; otherwise it returns the APN's
        // title field as is.
        String apnName = "";
        ValueHolder apn = ApnLookup.getPreferredApn(context);
        if (apn != null) {
            apnName = apn.title;
        }
        return apnName;
    }
    /**
     * @param context The application context.
     * @return True if the active network is WiFi.
     */
    public static boolean isWifiNetwork(final Context context) {
        // Uses the active network, not the Wi-Fi-first order of getConnectedNetworkType().
        return (getActiveNetworkType(context)
                == ConnectivityManager.TYPE_WIFI);
    }

    /**
     * @param context The application context.
     * @return The WiFi use setting.
     */
    public static boolean isWifiUseEnabled(final Context context) {
        // Only the exact resource value "true" enables Wi-Fi use.
        return context.getString(R.string.wifi_use_enabled).contentEquals("true");
    }

    /**
     * @param context The application context.
     * @return True if the WiFi auth mode is token.
     */
    public static boolean isTokenMode(final Context context) {
        // All three mode checks compare the same wifi_use_mode resource case-insensitively, so at
        // most one of them can be true at a time.
        final String mode = context.getString(R.string.wifi_use_mode);
        if (mode != null) {
            return (mode.toLowerCase().contentEquals("token"));
        } else {
            return false;
        }
    }

    public static boolean isUtunnelingMode(final Context context) {
        final String mode = context.getString(R.string.wifi_use_mode);
        if (mode != null) {
            return (mode.toLowerCase().contentEquals("utunneling"));
        } else {
            return false;
        }
    }

    public static boolean isCookieMode(final Context context) {
        final String mode = context.getString(R.string.wifi_use_mode);
        if (mode != null) {
            return (mode.toLowerCase().contentEquals("cookie"));
        } else {
            return false;
        }
    }

    /**
     * @param context The application context.
     * @return The active network connection type.
     */
    public static int getActiveNetworkType(final Context context) {
        // Returns -1 when the connectivity service or the active network is missing.
        int networkType = -1;
        final ConnectivityManager connectivityManager = (ConnectivityManager) context
            .getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivityManager != null) {
            final NetworkInfo networkInfo = connectivityManager
                .getActiveNetworkInfo();
            if (networkInfo != null) {
                networkType = networkInfo.getType();
            }
        }
        return networkType;
    }

    /**
     * Process the WiFi messages.
     * @param msg The message to process.
     */
    @Override
    public void handleMessage(final Message msg) {
        NetworkInfo active = connectivity.getActiveNetwork();
        TunnelClient authManager = TunnelClient.getInstance();

        if (AppPreferences.getInstance().isLoggingEnabled()) {
            Log.v(TAG, "NetworkConnectivityListener handleMessage");
        }

        // A message without an active network changes nothing at all, not even the bearer type or
        // the Wi-Fi flag.
        if (active != null && authManager != null) {

            ConnectionState connectionState = connectivity.getState();
            int type = active.getType();

            updateWifiConnected(type);

            if (bearerTracking) {
                // The first type seen while tracking becomes the baseline that later types are
                // compared with.
                if (bearerType == -1) {
                    bearerType = type;
                }
                // If the type returns to the baseline before the delay expires, the task is
                // cancelled. For example, Wi-Fi to mobile and back to Wi-Fi within the timeout
                // produces no event.
                if (bearerChangePending) {
                    if (bearerType == type) {
                        removeCallbacks(bearerChangeTask);
                        bearerChangePending = false;
                    }
                } else {
                    // The first differing type schedules one BearerChangeTask. Further changes
                    // while it is pending do not reschedule it, because the task reads the active
                    // network only when it runs.
                    if (bearerType != type) {
                        bearerChangeTask = new BearerChangeTask(this, type);
                        postDelayed(
                                bearerChangeTask,
                                Integer.parseInt(context.getString(R.string.bearer_change_timeout))
                        );
                        bearerChangePending = true;
                    }
                }
            } else {
                // Without tracking, the bearer type simply follows each message.
                bearerType = type;
            }
            if (started) {
                // Every CONNECTED message while started closes all idle pooled connections, so
                // later requests open fresh connections instead of reusing ones made before the
                // change.
                if (connectionState == ConnectionState.CONNECTED) {
                    TunnelClient.getInstance().getHttpClient().getConnectionManager().
                    closeIdleConnections(0, TimeUnit.MILLISECONDS);
                }

                // Wi-Fi connecting (re)initializes authentication, which does nothing if the
                // manager is already initialized. If initialization fails, code 3 is sent and the
                // manager is reset.
                if (type == ConnectivityManager.TYPE_WIFI
                    && connectionState == ConnectionState.CONNECTED) {
                    try {
                        if (AppPreferences.getInstance().isLoggingEnabled()) {
                            Log.d(TAG, "handleMessage Initialize authentication manager");
                        }
                        initAuthentication(context, false);
                    } catch (TunnelInitException e) {
                        EventHandler.getInstance().sendCode(3);
                        authManager.reset();
                    }
                } else if (type == ConnectivityManager.TYPE_WIFI
                        && connectionState == ConnectionState.NOT_CONNECTED
                        && WifiNetworkHandler.isUtunnelingMode(context)
                        && HandlerHolder.instance.isUtunnelingSupported(context)) {
                    if (AppPreferences.getInstance().isLoggingEnabled()) {
                        Log.v(TAG, "NetworkConnectivityListener shutdown");
                    }
                    TunnelClient.getInstance().reset();
                }
            } else {
                if (connectionState == ConnectionState.CONNECTED) {
                    // Deferred until the next start(), which performs the idle close.
                    pendingIdleClose = true;
                }
            }
        }
    }

    /**
     * The flag becomes true only when ACCESS_WIFI_STATE is granted, the type is Wi-Fi, and the
     * current SSID contains the SSID resource string. contains() also matches when getSSID() wraps
     * the name in double quotes.
     */
    private void updateWifiConnected(final int networkType) {
        boolean connected = false;

        if (context.getPackageManager().checkPermission(Manifest.permission.ACCESS_WIFI_STATE, context.getPackageName()) == PackageManager.PERMISSION_GRANTED) {
            if (networkType == ConnectivityManager.TYPE_WIFI) {
                String ssid = ((WifiManager) context.getSystemService(Context.WIFI_SERVICE)).getConnectionInfo().getSSID();
                String liveboxSsid = context.getString(R.string.livebox_ssid);
                connected = ((ssid != null) && (liveboxSsid != null) && ssid.contains(liveboxSsid));
            }
        }

        // The flag is written on every call, so any failed condition clears an earlier true value.
        OTVPApplication.getInstance().setOnLiveboxWifi(connected);
    }

    public static boolean isSimReady(final Context context) {
        boolean simReady = false;
        TelephonyManager telMgr = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        // Any SIM state other than SIM_STATE_READY, such as absent or locked, gives false.
        if (TelephonyManager.SIM_STATE_READY == telMgr.getSimState()) {
            simReady = true;
        }
        return simReady;
    }

    public static boolean isFranceOperatorSim() {
        boolean isFranceSim = false;
        // Compares the saved operator code against two fixed values.
        if (!TextUtils.isEmpty(simOperator) && (simOperator.equals("20801") || simOperator.equals("20802"))) {
            if (AppPreferences.getInstance().isLoggingEnabled()) {
                Log.v(TAG, "Exampletel France SIM detected, mcc+mnc = " + simOperator);
            }
            isFranceSim = true;
        }
        return isFranceSim;
    }

    /**
     * Reads the SIM's operator code (MCC followed by MNC), saves it in simOperator for
     * isFranceOperatorSim(), and returns true only if it equals one of the fixed codes checked
     * below. An empty or unavailable code gives false.
     */
    public static boolean isSupportedOperatorSim(final Context context) {
        boolean isSupportedSim = false;
        if (AppPreferences.getInstance().isLoggingEnabled()) {
            Log.v(TAG, "Detecting SIM card..");
        }
        TelephonyManager manager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        simOperator = manager.getSimOperator();
        if (TextUtils.isEmpty(simOperator)) {
            simOperator = "";
            if (AppPreferences.getInstance().isLoggingEnabled()) {
                Log.v(TAG, "SIM card detection failed. MMC+MNC empty/not available");
            }
        }
        if (isFranceOperatorSim()) {
            isSupportedSim = true;
        } else if (!TextUtils.isEmpty(simOperator) && (simOperator.equals("21403") || simOperator.equals("21409"))) {
            if (AppPreferences.getInstance().isLoggingEnabled()) {
                Log.v(TAG, "Exampletel Spain SIM detected, mcc+mnc = " + simOperator);
            }
            isSupportedSim = true;
        } else if (!TextUtils.isEmpty(simOperator) && (simOperator.equals("22803"))) {
            if (AppPreferences.getInstance().isLoggingEnabled()) {
                Log.v(TAG, "Exampletel Switzerland SIM detected, mcc+mnc = " + simOperator);
            }
            isSupportedSim = true;
        } else if (!TextUtils.isEmpty(simOperator) && (simOperator.equals("23433") || simOperator.equals("23434"))) {
            if (AppPreferences.getInstance().isLoggingEnabled()) {
                Log.v(TAG, "Exampletel UK SIM detected, mcc+mnc = " + simOperator);
                }
            isSupportedSim = true;
        } else if (!TextUtils.isEmpty(simOperator) && (simOperator.equals("26003"))) {
            if (AppPreferences.getInstance().isLoggingEnabled()) {
                Log.v(TAG, "Exampletel Poland SIM detected, mcc+mnc = " + simOperator);
                }
            isSupportedSim = true;
        /**
         * For Reunion
         */
        } else if (!TextUtils.isEmpty(simOperator) && (simOperator.equals("64700"))) {
            if (AppPreferences.getInstance().isLoggingEnabled()) {
                Log.v(TAG, "Exampletel Reunion SIM detected, mcc+mnc = " + simOperator);
            }
            isSupportedSim = true;
        }
        return isSupportedSim;
    }

    private static class HandlerHolder {

        /**
         * Created when HandlerHolder is first loaded, which happens on the first getInstance()
         * call or the first direct use of HandlerHolder.instance.
         */
        private static final WifiNetworkHandler instance = new WifiNetworkHandler();

        private HandlerHolder() {
        }

    }

}
