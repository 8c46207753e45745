/*
 * Value holder for one event definition from the stats XML; buildStatXml writes its three ids into
 * each line.
 */
package com.orange.otvp;

final class StatEvent
{
	final StatEnabler owner;
	
	int zoneId;
	int pageId;
	int actionId;
	String description;

	StatEvent(StatEnabler owner, int zoneId, int pageId, int actionId, String description)
	{
		this.owner = owner;

		this.zoneId = zoneId;
		this.pageId = pageId;
		this.actionId = actionId;
		this.description = description;
	}
}
