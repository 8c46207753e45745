/*
 * Configuration for the USSOG4 method. The erase flag chooses ERASE or LOAD for stored session
 * data, and createManager builds a Ussog4AuthManager.
 */
package com.orange.authentication;

import android.content.Context;

public final class Ussog4AuthConfig extends AuthConfig {

    public Ussog4AuthConfig(boolean erase) {
        super(erase);
    }

    @Override
    final AuthMethod getType() {
        return AuthMethod.USSOG4;
    }

    @Override
    final AuthSession createManager(Context context, TunnelEventListener listener) {
        return new Ussog4AuthManager(context, this, listener);
    }
}
