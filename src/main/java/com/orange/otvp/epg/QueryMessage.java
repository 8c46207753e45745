/*
 * Message kinds that UpdateTimer maps from message.what and handles according to the load state.
 */
package com.orange.otvp.epg;

/*package*/ enum QueryMessage {
    SERVICE_CONNECTED,
    QUERY_PROGRAMS,
    QUERY_FINISHED,
    QUIT
}
