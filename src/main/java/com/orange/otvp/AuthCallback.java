/*
 * Receives the tunnel client's callbacks and copies them into WifiNetworkHandler's static
 * authenticated, authStatus and authError fields, which isAuthenticationPending() later reads.
 * Session data is saved in AppPreferences as a Wi-Fi token or a Wi-Fi cookie, depending on the
 * configured mode. When a manager that was ready reports that it is no longer ready, the tunnel
 * client is reset and a reconnect is requested.
 */
package com.orange.otvp;

import com.orange.authentication.AuthFailureException;
import com.orange.authentication.TunnelEventListener;
import com.orange.authentication.TunnelClient;
import com.orange.authentication.TunnelState;

final class AuthCallback implements TunnelEventListener {

    final WifiNetworkHandler owner;

    AuthCallback(final WifiNetworkHandler owner) {
        this.owner = owner;
    }

    @Override
    public void onSessionData(final String sessionData) {
        // This is the same token fallback that initAuthentication() uses: utunneling on a device
        // without support stores the data as a token. Supported utunneling, and an unknown mode,
        // store nothing.
        if (WifiNetworkHandler.isTokenMode(owner.context) || (WifiNetworkHandler.isUtunnelingMode(owner.context) && !WifiNetworkHandler.getInstance().isUtunnelingSupported(owner.context))) {
            AppPreferences.getInstance().setWifiToken(sessionData);
        } else if (WifiNetworkHandler.isCookieMode(owner.context)) {
            AppPreferences.getInstance().setWifiCookie(sessionData);
        }
    }

    @Override
    public void onManagerReady(final boolean ready) {
        // Only a change from ready to not ready triggers the reset. The flag is written after the
        // check, so the check compares against the previous value. The reconnect is sent with 0
        // when the main activity is visible and with 4000 otherwise.
        if (WifiNetworkHandler.authenticated && !ready) {

            TunnelClient authManager = TunnelClient.getInstance();
            authManager.reset();

            if (OTVPApplication.getInstance().isMainActivityVisible()) {
                EventHandler.getInstance().sendReconnect(0);
            } else {
                EventHandler.getInstance().sendReconnect(4000);
            }
        }
        WifiNetworkHandler.authenticated = ready;
    }

    @Override
    public void onStateChanged(final TunnelState newState, final AuthFailureException reason) {
        // reason may be null. isAuthenticationPending() treats a non-null error as a failed attempt.
        WifiNetworkHandler.authError = reason;
        WifiNetworkHandler.authStatus = newState;
    }

}
