/*
 * Runs an EAP exchange on the tunnel's auth socket with a SIM or AKA peer chosen from the card.
 * Each received frame goes to processPacket and any reply is written back. Success, failure or an
 * exception makes the tunnel finish authentication, and getAuthState maps the peer's result onto
 * TunnelState.
 */
package com.orange.utunneling.auth;

import android.util.Log;

import com.orange.tunnel.protocol.AuthSocket;
import com.orange.tunnel.protocol.Tunnel;
import com.orange.tunnel.protocol.TunnelState;
import com.orange.eapsim.AkaAuthenticator;
import com.orange.eapsim.EapPeer;
import com.orange.eapsim.NetworkIdentity;
import com.orange.eapsim.PeerErrorCode;
import com.orange.eapsim.SimAuthenticator;
import com.orange.utunneling.card.SimCard;
import com.orange.utunneling.card.SimCardState;

import java.nio.ByteBuffer;
import java.security.NoSuchAlgorithmException;

final class TtgAuthSession extends AuthSocket {

	private final EapPeer processor;
	private final byte[] identity;
	
	TtgAuthSession(Tunnel tunnel, String apn, SimCard card, boolean useAuth) throws NoSuchAlgorithmException {
		super(tunnel);
		if (apn == null || card == null)
			throw new NullPointerException();
		// AKA is used only when useAuth is set and the card is a USIM; any other card, or a USIM
		// with useAuth false, gets SIM authentication.
		if (useAuth && card.getCardType() == SimCardState.USIM) {
			processor = new AkaAuthenticator(card);
		} else {
			processor = new SimAuthenticator(card);
		}
		// Built once using the platform default charset; the NAI comes from the chosen peer, so
		// the peer must exist first.
		identity = ("W-APN : '" + NetworkIdentity.appendRealm(apn) + "' NAI : '" + processor.getIdentity() + "' ").getBytes();
	}

	@Override
	public final boolean onReceive(ByteBuffer frame) {
		try {
			ByteBuffer packet = processor.processPacket(frame);
			if (packet != null)
				writeData(null, packet);
			switch (processor.getResult()) {
			case SUCCESS:
				getTunnel().finishAuthentication();
				break;
			case FAILURE:
				Log.w("orange.utunneling.ttg", "Authentication failure: " + processor.getFailureReason());
				getTunnel().finishAuthentication();
				break;
			default:
				break;
			}
		} catch (Exception e) {
			Log.w("orange.utunneling.ttg", "Authentication failure: ", e);
			getTunnel().finishAuthentication();		
		}
		// True is returned on every path, including failures and exceptions.
		return true;
	}

	@Override
	protected final byte[] createAuthPayload() {
		return identity;
	}
	
	@Override
	protected final TunnelState getAuthState() {
		TunnelState state;
		switch (processor.getResult()) {
		case IN_PROGRESS:
			state = TunnelState.AUTHENTICATING;
			break;
		case SUCCESS:
			state = TunnelState.AUTHENTICATED;
			break;
		default:
			state = TunnelState.AUTHENTICATION_FAILURE;
			break;
		}
		return state;
	}
	
	public final PeerErrorCode getStatus() {
		return processor.getFailureReason();
	}

}
