/*
 * Holds four lookup tables, one for each of four enums. Each table is indexed by a constant's
 * ordinal and holds a fixed case number counting up from 1, so a switch can branch on stable
 * numbers rather than on ordinals. The static initializer fills the tables once, when the class is
 * first used, and any slot it does not assign stays 0.
 */
package com.orange.otvp;

final class EnumSwitchMaps {

    /**
     * Sized from values().length, so every ordinal has a slot. The nine listed constants get 1 to
     * 9, CONNECTING being 1 and TIMEOUT 9, while SUSPENDING, which VideoHandler uses, is not
     * numbered and keeps 0.
     */
    static final int[] $SwitchMap$com$orange$otvp$PlayerState = new int[PlayerState.values().length];
    static final int[] $SwitchMap$com$orange$otvp$LayoutMode;
    static final int[] $SwitchMap$com$orange$otvp$EpgState;
    static final int[] $SwitchMap$com$orange$otvp$ScaleMode;

    EnumSwitchMaps() {
    }

    static {
        // Each assignment has its own try, so a constant missing at run time raises
        // NoSuchFieldError for that slot only. The error is swallowed and the remaining slots are
        // still filled.
        try {
            $SwitchMap$com$orange$otvp$PlayerState[PlayerState.CONNECTING.ordinal()] = 1;
        }
        catch (NoSuchFieldError nosuchfielderror) { }
        try {
            $SwitchMap$com$orange$otvp$PlayerState[PlayerState.BUFFERING.ordinal()] = 2;
        }
        catch (NoSuchFieldError nosuchfielderror) { }
        try {
            $SwitchMap$com$orange$otvp$PlayerState[PlayerState.PAUSING.ordinal()] = 3;
        }
        catch (NoSuchFieldError nosuchfielderror) { }
        try {
            $SwitchMap$com$orange$otvp$PlayerState[PlayerState.PLAYBACK.ordinal()] = 4;
        }
        catch (NoSuchFieldError nosuchfielderror) { }
        try {
            $SwitchMap$com$orange$otvp$PlayerState[PlayerState.ERROR.ordinal()] = 5;
        }
        catch (NoSuchFieldError nosuchfielderror) { }
        try {
            $SwitchMap$com$orange$otvp$PlayerState[PlayerState.NULL.ordinal()] = 6;
        }
        catch (NoSuchFieldError nosuchfielderror) { }
        try {
            $SwitchMap$com$orange$otvp$PlayerState[PlayerState.STOPPING.ordinal()] = 7;
        }
        catch (NoSuchFieldError nosuchfielderror) { }
        try {
            $SwitchMap$com$orange$otvp$PlayerState[PlayerState.TVODSTOPPING.ordinal()] = 8;
        }
        catch (NoSuchFieldError nosuchfielderror) { }
        try {
            $SwitchMap$com$orange$otvp$PlayerState[PlayerState.TIMEOUT.ordinal()] = 9;
        }
        catch (NoSuchFieldError nosuchfielderror) { }
        // The other three tables are created inside the static block, after the PlayerState
        // entries, and each gets two entries numbered 1 and 2.
        $SwitchMap$com$orange$otvp$LayoutMode = new int[LayoutMode.values().length];
        try {
            $SwitchMap$com$orange$otvp$LayoutMode[LayoutMode.NORMAL.ordinal()] = 1;
        }
        catch (NoSuchFieldError nosuchfielderror) { }
        try {
            $SwitchMap$com$orange$otvp$LayoutMode[LayoutMode.OVERLAY.ordinal()] = 2;
        }
        catch (NoSuchFieldError nosuchfielderror) { }
        $SwitchMap$com$orange$otvp$EpgState = new int[EpgState.values().length];
        try {
            $SwitchMap$com$orange$otvp$EpgState[EpgState.HIDDEN.ordinal()] = 1;
        }
        catch (NoSuchFieldError nosuchfielderror) { }
        try {
            $SwitchMap$com$orange$otvp$EpgState[EpgState.EXPANDED.ordinal()] = 2;
        }
        catch (NoSuchFieldError nosuchfielderror) { }
        $SwitchMap$com$orange$otvp$ScaleMode = new int[ScaleMode.values().length];
        try {
            $SwitchMap$com$orange$otvp$ScaleMode[ScaleMode.NORMAL.ordinal()] = 1;
        }
        catch (NoSuchFieldError nosuchfielderror) { }
        try {
            $SwitchMap$com$orange$otvp$ScaleMode[ScaleMode.MOVIE.ordinal()] = 2;
        }
        catch (NoSuchFieldError nosuchfielderror) { }
    }
}
