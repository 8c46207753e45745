package com.orange.otvp.epg;

/** EpgListener is an interface enabling clients to be informed of working of {@link EpgManager}.
 */
interface EpgListener {

	/** Informs that the programs of the given date were updated.
	 * @param newDate The updated date
	 */
	void onProgramsUpdated(EpgDay newDate);

}
