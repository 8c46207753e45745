package com.orange.otvp.epg;

/** Arret du manager epg */
public enum AbortPolicy {
	LET_CURRENT_REQUEST_FINISH,	//! On attend la fin du process courant
	/**
	 * Only this value makes stop() also abort the network request in progress.
	 */
	ABORT_CURRENT_REQUEST		//! On interrompt la requete courante
}
