/*
 * Seventeen screen constants; their declaration order sets each ordinal.
 */
package com.orange.otvp;

public enum Screen {

	SPLASH,
	PROMOTION,
	LIVE,
	GUIDE,
	MORE,
	GRID,
	FILTEREDGRID,
	SUBSCRIPTIONS,
	TV_PACKS,
	ABOUT,
	APPSHOP,
	VIDEO,
	MY_RIGHTS,
	CHANNEL_WARNING,
	TVOD,
	LAUNCH_VOD_APP,
	LAUNCH_OCS_APP
	
}
