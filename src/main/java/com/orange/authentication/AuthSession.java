/*
 * Holds the state shared by every authentication manager. It uses the config's storage mode to
 * decide where session data lives, and it tracks the tunnel state and manager readiness. Changes
 * are reported to a TunnelEventListener. Subclasses call setState, setManagerReady and saveSession
 * as their connection progresses. They read tuning values from the config map through
 * getBooleanParam and getIntParam. Fields are swapped under the object lock, but listener
 * callbacks run outside it on the calling thread, and after detach, later calls send no events.
 */
package com.orange.authentication;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Log;

class AuthSession {
    private final String sessionKey;
    private final String sessionData;
    private final SharedPreferences preferences;

    private final AuthConfig config;

    private TunnelState state = TunnelState.UNINITIALIZED;
    private TunnelEventListener listener;
    private boolean managerReady;

    AuthSession(Context context, AuthConfig config, TunnelEventListener listener, boolean isManagerReady) {
        this.config = config;
        this.listener = listener;
        managerReady = isManagerReady;
        // ERASE and LOAD both use a private preferences file keyed by the method name, for example
        // "UTUNNELING". ERASE ignores any stored value, so the session starts with null data. LOAD
        // reads the stored value, or null if it is absent.
        switch (this.config.getMode()) {
            case ERASE:
                preferences = context.getSharedPreferences("com.orange.authentication", Context.MODE_PRIVATE);
                sessionKey = this.config.getType().toString();
                sessionData = null;
                break;

            case LOAD:
                preferences = context.getSharedPreferences("com.orange.authentication", Context.MODE_PRIVATE);
                sessionKey = this.config.getType().toString();
                sessionData = preferences.getString(sessionKey, null);
                break;

            // SET keeps no preferences and uses the method name plus '=' as a prefix. For example,
            // a config name of "USSOG4=abc" yields session data "abc". A null or empty name yields
            // null, and any other text throws IllegalArgumentException.
            case SET: {
                preferences = null;
                sessionKey = this.config.getType().toString() + '=';
                String configurationData = this.config.getName();
                if (!TextUtils.isEmpty(configurationData)) {
                    if (configurationData.startsWith(sessionKey)) {
                        sessionData = configurationData.substring(sessionKey.length());
                    } else {
                        throw new IllegalArgumentException("Invalid session data");
                    }
                } else {
                    sessionData = null;
                }
                break;
            }

            // Any other mode, such as NONE, has no storage, no key and no loaded data.
            default:
                preferences = null;
                sessionKey = null;
                sessionData = null;
                break;
        }
    }

    final String getSessionData() {
        return sessionData;
    }

    public final TunnelState getState() {
        return state;
    }
    /**
     * Events fire only on a real change and only while a listener is attached. The first move away
     * from UNINITIALIZED also reports readiness once. For example, UNINITIALIZED to
     * NOT_AUTHENTICATED with managerReady false sends onStateChanged and then
     * onManagerReady(false).
     */
    final void setState(TunnelState newState, AuthFailureException failure) {
        TunnelState oldState;
        synchronized(this) {
            oldState = state;
            state = newState;
        }
        // The listener is read once into a local, so a concurrent detach cannot null it between
        // the check and the call.
        TunnelEventListener eventListener = listener;
        if ((eventListener != null) && (oldState != newState)) {
            Log.i("orange.authentication.manager", "stateChanged: " + oldState + ">" + newState + " " + failure);
            eventListener.onStateChanged(newState, failure);
            if(oldState == TunnelState.UNINITIALIZED){
                Log.i("orange.authentication.manager", "managerReady: " + managerReady);
                eventListener.onManagerReady(managerReady);
            }
        }
    }

    public void detach() {
        listener = null;
    }

    /**
     * A null value is ignored. With preferences (ERASE or LOAD), the value is stored under the
     * method key with a synchronous commit. Otherwise it goes to the listener with the key prefix,
     * for example "abc" becomes "USSOG4=abc", the form the SET branch parses back. An empty value
     * is sent bare as "".
     */
    final void saveSession(String value) {
        if (value != null) {
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                editor.putString(sessionKey, value);
                editor.commit();
            } else {
                TunnelEventListener eventListener = listener;
                if(eventListener != null) {
                    if (value.length() == 0) {
                        eventListener.onSessionData("");
                    } else {
                        eventListener.onSessionData(sessionKey + value);
                    }
                }
            }
        }
    }

    /**
     * The listener hears only changes. Setting the same value twice sends one event at most.
     */
    final void setManagerReady(boolean isReady) {
        boolean lastStatus;
        synchronized(this) {
            lastStatus = managerReady;
            managerReady = isReady;
        }
        TunnelEventListener eventListener = listener;
        if ((eventListener != null) && (lastStatus != isReady)) {
            Log.i("orange.authentication.manager", "managerReady: " + isReady);
            eventListener.onManagerReady(isReady);
        }
    }

    /**
     * A missing key yields defaultValue. A String goes through Boolean.parseBoolean, so any text
     * other than a case-insensitive "true" gives false, not the default. Types other than String
     * or Boolean throw.
     */
    final boolean getBooleanParam(String name, boolean defaultValue) {
        boolean value = defaultValue;
        Object parameter = config.get(name);
        if (parameter != null) {
            if (parameter instanceof String) {
                value = Boolean.parseBoolean((String) parameter);
            } else if (parameter instanceof Boolean) {
                value = (Boolean) parameter;
            } else {
                throw new IllegalArgumentException(name + " parameter: boolean expected");
            }
        }
        return value;
    }

    /**
     * An absent key gives 32768. A String is parsed, so "4096" gives 4096, and non-numeric text
     * throws NumberFormatException. Types other than String or Integer throw
     * IllegalArgumentException.
     */
    final int getIntParam(String name) {
        int value = 32768;
        Object parameter = config.get(name);
        if (parameter == null) {
            value = 32768;
        } else if (parameter instanceof String) {
            value = Integer.parseInt((String) parameter);
        } else if (parameter instanceof Integer) {
            value = (Integer) parameter;
        } else {
            throw new IllegalArgumentException(name + " parameter: integer expected");
        }
        return value;
    }

    final AuthConfig getConfig() {
        return config;
    }

    /**
     * Returns the value unchanged here. TunnelManager overrides it, and TunnelClient.decodeText
     * calls it on the active manager.
     */
    public String decodeBody(String value) {
        return value;
    }
}
