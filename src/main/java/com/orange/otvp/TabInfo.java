package com.orange.otvp;

/**
 * One tab or More entry, as AppPreferences.getTabInfo reads it from the screen's preference file.
 * Resource ids are 0 when the screen entry had none.
 */
public final class TabInfo {
    final Screen screen;
    /** Title shown in the title bar (title_nameId). */
    final int titleResId;
    /** Tab label (short_nameId), also matched against getFirstTab and getTvodPosition. */
    final int labelResId;
    /** Text of the More list row (long_nameId). */
    final int textId;
    /** Tab icon. */
    final int iconResId;
    /** Icon of the More list row. */
    final int iconId;
    /** Whether a More entry may be moved into the tab bar. */
    final boolean allowTabPosition;
    /** Statistics name of the screen; may be null. */
    final String trackingName;

    TabInfo(Screen screen, int titleResId, int labelResId, int textId, int iconResId, int iconId,
            boolean allowTabPosition, String trackingName) {
        this.screen = screen;
        this.titleResId = titleResId;
        this.labelResId = labelResId;
        this.textId = textId;
        this.iconResId = iconResId;
        this.iconId = iconId;
        this.allowTabPosition = allowTabPosition;
        this.trackingName = trackingName;
    }
}
