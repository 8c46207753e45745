/*
 * Receives events from EpgXmlHandler: channel start and close, each kept program, and epg end.
 */
package com.orange.otvp.parser;

import com.orange.otvp.epg.Program;

public interface EpgCallback {
	void onEpgEnd();
	void onChannelParsed(String epgId, String channelId);
	void onChannelStart(String channelId) throws EpgParseException;
	void onProgram(String epgId, Program p) throws EpgParseException;
}
