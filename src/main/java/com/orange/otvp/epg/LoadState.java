/*
 * Names the stages of a loading lifecycle, from INIT through QUITTING.
 */
package com.orange.otvp.epg;

enum LoadState {

    INIT, READY, QUERYING, STOPPING, QUITTING
}
