/*
 * Immutable holder for one channel's identity and display data, built once from raw strings and
 * integer flags. The string id is also kept parsed as a long, and the integer visibility flag
 * becomes a boolean.
 */
package com.orange.otvp.epg;

public final class ChannelInfo {

    private final String id;

    private final long numericId;

    private final String name;

    private final String logoUrl;

    private final boolean visible;

    private final int position;

    public ChannelInfo(String _id, String _name, String _logoUrl, int _visible, int _pos) {
        id = _id;
        // Parsing here means a non-numeric or null id makes the constructor throw
        // NumberFormatException.
        numericId = Long.parseLong(id);
        name = _name;
        logoUrl = _logoUrl;
        // Zero means visible; any other value, e.g. 1, gives false.
        visible = (_visible == 0);
        position = _pos;
    }

    public final String getId() {
        return id;
    }

    public final long getNumericId() {
        return numericId;
    }

    public final String getName() {
        return name;
    }

    public final String getLogoUrl() {
        return logoUrl;
    }

    public final boolean isVisible() {
        return visible;
    }

    public final int getPosition() {
        return position;
    }
}
