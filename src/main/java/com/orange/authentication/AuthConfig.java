/*
 * Base class for authentication configurations. It is a HashMap of named tuning parameters that
 * AuthSession reads. It also holds a storage mode: NONE by default, or ERASE or LOAD chosen by the
 * erase flag. Subclasses give the method type and build the matching session.
 */
package com.orange.authentication;

import android.content.Context;

import java.util.HashMap;

/**
 * the base class for authentication manager configurations
 */
public abstract class AuthConfig extends HashMap {
    private final StorageMode mode;
    private final String name;

    AuthConfig() {
        mode = StorageMode.NONE;
        name = null;
    }

    /**
     * An erase value of true makes AuthSession start with no session data. An erase value of false
     * makes it read the value stored for this method.
     */
    AuthConfig(boolean erase) {
        if (erase) {
            mode = StorageMode.ERASE;
        } else {
            mode = StorageMode.LOAD;
        }
        name = null;
    }

    final StorageMode getMode() {
        return mode;
    }

    final String getName() {
        return name;
    }

    abstract AuthMethod getType();

    abstract AuthSession createManager(Context context, TunnelEventListener listener) throws TunnelInitException;
}
