/*
 * Creates the package's single EpgManager once, when this holder class first initializes.
 */
package com.orange.otvp.epg;

/*package*/ final class EpgControllerHolder {

    static final EpgManager controller = new EpgManager((byte)0);
}
