/*
 * Holds the loader singleton, created when this class first initialises.
 */
package com.orange.otvp;

final class BitmapLoaderHolder {
	final static BitmapLoader instance = new BitmapLoader();
}
