/*
 * Holds the single Density instance, created when this class is first loaded.
 */
package com.orange.otvp.epg;

final class DensityHolder
{

    static final Density instance = new Density();
}
