package com.orange.otvp;

/**
 * <p>Enumeration describing two possible image display mode.</p>
 */
public enum ImageMode {
    
    /**
     * Image height wraps its content.
     */
    FILL_PARENT,
    
    /**
     * Image height is computed from the aspect ratio.
     */
    RATIO_DEPENDENT;
    
}
