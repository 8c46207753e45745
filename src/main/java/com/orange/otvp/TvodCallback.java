/*
 * Declares an empty public interface that gives implementers no methods.
 */
package com.orange.otvp;

public interface TvodCallback {
}
