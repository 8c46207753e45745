/*
 * Holds the single AppPreferences, which is created when this class is first used.
 */
package com.orange.otvp;

final class PreferencesHolder {
    static final AppPreferences instance = new AppPreferences((byte) 0);
}
