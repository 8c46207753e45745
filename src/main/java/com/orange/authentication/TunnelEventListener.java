package com.orange.authentication;

/**
 * receives the tunnel state, session data and readiness events
 */
public interface TunnelEventListener {
    void onStateChanged(TunnelState state, AuthFailureException failure);
    void onSessionData(String value);
    void onManagerReady(boolean ready);
}
