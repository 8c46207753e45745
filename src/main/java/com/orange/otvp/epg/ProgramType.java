/*
 * Kinds of program block; ProgramLayout drops the info line for LOOP_CHANNEL.
 */
package com.orange.otvp.epg;

public enum ProgramType {

    NORMAL, LOOP_CHANNEL,
    NO_INFO
}
