/*
 * Assigns each Screen constant a fixed case number from 1 to 15, indexed by the constant's
 * ordinal, so a switch on a Screen can branch on these numbers rather than on ordinals. The array
 * is sized to Screen.values().length and filled once when the class initializes; an entry never
 * assigned stays 0.
 */
package com.orange.otvp;

final class ScreenSwitchMap {
    /**
     * Index is Screen.ordinal() and value is the case number; for example, TV_PACKS maps to 10
     * wherever it sits in the enum.
     */
    static final int[] $SwitchMap$com$orange$otvp$Screen = new int[Screen.values().length];

    static {
        // Each assignment has its own try, so a constant missing at run time raises
        // NoSuchFieldError that is caught and skipped while the other entries still get filled.
        try {
            $SwitchMap$com$orange$otvp$Screen[Screen.PROMOTION.ordinal()] = 1;
        } catch (NoSuchFieldError ignored) {

        }

        try {
            $SwitchMap$com$orange$otvp$Screen[Screen.LIVE.ordinal()] = 2;
        } catch (NoSuchFieldError ignored) {

        }

        try {
            $SwitchMap$com$orange$otvp$Screen[Screen.MORE.ordinal()] = 3;
        } catch (NoSuchFieldError ignored) {

        }

        try {
            $SwitchMap$com$orange$otvp$Screen[Screen.GUIDE.ordinal()] = 4;
        } catch (NoSuchFieldError ignored) {

        }

        try {
            $SwitchMap$com$orange$otvp$Screen[Screen.ABOUT.ordinal()] = 5;
        } catch (NoSuchFieldError ignored) {

        }

        try {
            $SwitchMap$com$orange$otvp$Screen[Screen.MY_RIGHTS.ordinal()] = 6;
        } catch (NoSuchFieldError ignored) {

        }

        try {
            $SwitchMap$com$orange$otvp$Screen[Screen.GRID.ordinal()] = 7;
        } catch (NoSuchFieldError ignored) {

        }

        try {
            $SwitchMap$com$orange$otvp$Screen[Screen.FILTEREDGRID.ordinal()] = 8;
        } catch (NoSuchFieldError ignored) {

        }

        try {
            $SwitchMap$com$orange$otvp$Screen[Screen.SUBSCRIPTIONS.ordinal()] = 9;
        } catch (NoSuchFieldError ignored) {

        }

        try {
            $SwitchMap$com$orange$otvp$Screen[Screen.TV_PACKS.ordinal()] = 10;
        } catch (NoSuchFieldError ignored) {

        }

        try {
            $SwitchMap$com$orange$otvp$Screen[Screen.LAUNCH_VOD_APP.ordinal()] = 11;
        } catch (NoSuchFieldError ignored) {

        }

        try {
            $SwitchMap$com$orange$otvp$Screen[Screen.LAUNCH_OCS_APP.ordinal()] = 12;
        } catch (NoSuchFieldError ignored) {

        }

        try {
            $SwitchMap$com$orange$otvp$Screen[Screen.TVOD.ordinal()] = 13;
        } catch (NoSuchFieldError ignored) {

        }

        try {
            $SwitchMap$com$orange$otvp$Screen[Screen.CHANNEL_WARNING.ordinal()] = 14;
        } catch (NoSuchFieldError ignored) {

        }

        try {
            $SwitchMap$com$orange$otvp$Screen[Screen.SPLASH.ordinal()] = 15;
        } catch (NoSuchFieldError ignored) {

        }

    }
}
