/*
 * Reuses the otvp package's application class unchanged, under this package's own class name.
 */
package com.orange.owtves;

public class OTVPApplication extends com.orange.otvp.OTVPApplication{
    public OTVPApplication() {
        super();
    }
}
