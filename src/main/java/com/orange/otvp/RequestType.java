/*
 * Request kinds; the value selects RequestThread's switch branch and URL template.
 */
package com.orange.otvp;

public enum RequestType {
	SERVICE_PLAN, CURRENT_PROGRAMS, CHANNEL_DATA, PROGRAMS_FOR_DATE,
	VOD_CATALOG, VOD_DETAIL, CHECK_PIN, SUBSCRIBE_CATALOG, SUBSCRIBE,
	UNSUBSCRIBE, MY_ACCESS_RIGTHS
}
