package com.orange.utunneling.auth;

import android.util.Log;

import com.orange.tunnel.protocol.AuthSocket;
import com.orange.tunnel.protocol.Tunnel;
import com.orange.utunneling.card.SimCard;
import com.orange.eapsim.PeerErrorCode;

/**
 * Tunnel that requests network authorization from the TTG using the given card.
 */
public final class TtgAuthenticator extends Tunnel {

	private final String apn;
	private TtgAuthSession handler;
	private boolean useUsim;
	private SimCard card;
	
	/**
	 * Creates a new network authentication using the specified access point name and the specified card.
	 * 
	 * @param apn the access point name.
	 * @param byCard the card used for authentication.
	 * @param useUsim whether a USIM card is authenticated with its own USIM method.
	 */
	public TtgAuthenticator(String apn, Object byCard, boolean useUsim) {
		this.apn = apn;
		// Throws ClassCastException unless byCard is a SimCard.
		card = (SimCard)byCard;
		this.useUsim = useUsim;
	}

	@Override
	protected final AuthSocket createAuthSocket(byte tunnelType) {
		// Only tunnel type 1, the single byte sent by getAuthRequest, gets a session. Any other
		// type, or a failed session construction, yields null.
		if (tunnelType == 1) {
			try {
				// Kept so getFailureReason can report the session's failure reason later.
				handler = new TtgAuthSession(this, apn, card, useUsim);
				return handler;
			} catch (Exception e) {
				Log.w("orange.utunneling.ttg", "Authentication failure: ", e);
			}
		}
		return null;
	}

	@Override
	protected final byte[] getAuthRequest() {
		return new byte[] { 1 };
	}
	
	/**
	 * Gets the failure reason of the authentication.
	 * 
	 * @return the failure reason, or {@link PeerErrorCode#UNKNOWN} if
	 *         no authentication session has been created.
	 */
	public final PeerErrorCode getFailureReason() {
		return handler != null ? handler.getStatus() : PeerErrorCode.UNKNOWN;
	}

}
