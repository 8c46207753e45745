/*
 * Holds three public constant arrays, firstAppAttrs, platformAttrs and secondAppAttrs, of four,
 * one and two ids.
 */
package com.orange.otvp;

/**
 * Attribute resource id arrays.
 */
public final class StyleableIds {

    public static final int[] firstAppAttrs = { 2130771968, 2130771969,
            2130771970, 2130771971 };

    public static final int[] platformAttrs = { 16842828 };

    public static final int[] secondAppAttrs = { 2130771972, 2130771973 };
}
