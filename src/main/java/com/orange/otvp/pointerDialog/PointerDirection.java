/*
 * Which edge of the Pointer view the shape's tip touches.
 */
package com.orange.otvp.pointerDialog;

public enum PointerDirection { 
    LEFT, 
    RIGHT
}
