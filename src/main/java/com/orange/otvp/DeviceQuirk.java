package com.orange.otvp;

import java.util.Arrays;
import java.util.List;

/**
 * The enum DeviceQuirk holds the list of device quirks (specific models from 
 * different manufacturers). 
 */
enum DeviceQuirk {
    /**
     * Models are listed in lowercase because onPrepared lowercases Build.MODEL. The constant name
     * is matched against the manufacturer.
     */
    SAMSUNG(new String[] { "gt-n7100" });
    
    /** The list of supported models. */
    final List supportedModels;
    
    private DeviceQuirk(String... models) {
        supportedModels = Arrays.asList(models);
    }
}
