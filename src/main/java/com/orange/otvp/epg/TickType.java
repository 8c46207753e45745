/*
 * Major ticks mark step 0 of an interval, minor ticks the other steps.
 */
package com.orange.otvp.epg;

enum TickType {

    MAJOR, MINOR
}
