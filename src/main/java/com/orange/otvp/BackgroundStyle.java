package com.orange.otvp;

/**
 * Describes the different background styles handled by the EpisodesDialogController class
 *
 */
enum BackgroundStyle {

	/**
	 * Use gradient style (based on the title color)
	 */
	GRADIENT,

	/**
	 * Use solid background color (based on a simple color from the ressources)
	 */
	SOLID
}
