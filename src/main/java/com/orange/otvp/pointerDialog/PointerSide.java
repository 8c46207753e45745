/*
 * Where PointerDialog places the Pointer; NO_POINTER adds no pointer padding or layout.
 */
package com.orange.otvp.pointerDialog;

public enum PointerSide { 
    NO_POINTER, 
    LEFT_POINTER, 
    RIGHT_POINTER,
}
