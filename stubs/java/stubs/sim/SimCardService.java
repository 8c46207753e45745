// Stand-in for the SIM card device the app reaches through
// getSystemService("com.orange.authentication.simcard") (type com.orange.utunneling.card.SimCard).
// It holds the subscriber key Ki and answers the GSM (RAND -> SRES, Kc) and UMTS (RAND, AUTN -> IK, CK, RES)
// challenges from it. The algorithm stands in for the operator's A3/A8 and f2-f5 (the network side, stubs.ttg,
// computes the same from the same key): SHA-1 of Ki, a function number and the challenge.
package stubs.sim;

import com.orange.utunneling.card.SimCard;
import com.orange.utunneling.card.SimCardState;
import com.orange.utunneling.card.SimFileData;
import com.orange.utunneling.card.SimInfo;

import java.nio.ByteBuffer;
import java.security.MessageDigest;
import java.util.Arrays;

public final class SimCardService implements SimCard {
	public static final String SERVICE = "com.orange.authentication.simcard";

	private final byte[] ki;
	private final SimCardState type;

	public SimCardService(byte[] ki, SimCardState type) {
		this.ki = ki.clone();
		this.type = type;
	}

	/** SHA-1(Ki | function | parts...). */
	public static byte[] derive(byte[] ki, int function, byte[]... parts) {
		try {
			MessageDigest sha1 = MessageDigest.getInstance("SHA-1");
			sha1.update(ki);
			sha1.update((byte) function);
			for (byte[] part : parts) {
				sha1.update(part);
			}
			return sha1.digest();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	/** GSM answer to one RAND: SRES (4 bytes) then Kc (8 bytes). */
	public static byte[] gsm(byte[] ki, byte[] rand) {
		return Arrays.copyOf(derive(ki, 0, rand), 12);
	}

	/** UMTS answer: IK (16), CK (16), RES (8). */
	public static byte[][] umts(byte[] ki, byte[] rand, byte[] autn) {
		return new byte[][] {Arrays.copyOf(derive(ki, 1, rand, autn), 16), Arrays.copyOf(derive(ki, 2, rand, autn), 16),
				Arrays.copyOf(derive(ki, 3, rand, autn), 8)};
	}

	public SimCardState getCardType() {
		return type;
	}

	public SimInfo getInfo(byte[] rand) {
		final ByteBuffer answer = ByteBuffer.wrap(gsm(ki, rand));
		return new SimInfo() {
			public int getSlot() {
				return answer.getInt(0);
			}

			public long getSerialNumber() {
				return answer.getLong(4);
			}
		};
	}

	public SimFileData getFiles(byte[] rand, byte[] autn) {
		final byte[][] answer = umts(ki, rand, autn);
		return new SimFileData() {
			public byte[] getFileHeader() {
				return answer[0];
			}

			public byte[] getFileData() {
				return answer[1];
			}

			public byte[] getFileChecksum() {
				return answer[2];
			}
		};
	}
}
