package com.orange.eapsim;

import com.orange.utunneling.card.SimCard;
import com.orange.utunneling.card.SimException;
import com.orange.utunneling.card.SimInfo;

import java.nio.ByteBuffer;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

/**
 * Peer instance for EAP-SIM protocol.
 * <p>
 * This class provides a simpler interface for network components
 * to get the EAP-SIM credential without bothering with message
 * parsing and exchanging tasks.
 *
 * @see EapPeer#processPacket(java.nio.ByteBuffer)
 * @see EapPeer#getResult()
 */
public final class SimAuthenticator extends EapPeer {

  // Protocol version
  private final short version;

  // Seed nonce
  private final byte[] nonce;

  // Attribute data returned by the server in the first phase
  private byte[] serverData;

  /**
   * Constructor for SIM authentication.
   *
   * @param simCard Interface to the SIM card that is to be queried
   * with questions from this peer instance.
   *
   * @throws NoSuchAlgorithmException If the algorithm for generating
   * random numbers is not found.
   */
  public SimAuthenticator(SimCard simCard)
    throws NoSuchAlgorithmException {
    this(NetworkIdentity.appendWlanRealm("1"), simCard);
  }

  /**
   * Constructor for SIM authentication using a specified identity.
   *
   * @param identity Network identity for the peer.
   *
   * @param simCard Interface to the SIM card that is to be queried
   * with questions from this peer instance.
   *
   * @throws NoSuchAlgorithmException If the algorithm for generating
   * random numbers is not found.
   */
  private SimAuthenticator(String identity, SimCard simCard)
    throws NoSuchAlgorithmException {
    super((byte) 18, identity, simCard);
    this.version = 1;
    this.nonce = new byte[16];
    SecureRandom random = SecureRandom.getInstance(Sha1Constants.RANDOM_ALGORITHM);
    random.nextBytes(this.nonce);
  }

  /**
   * Prepares an appropriate message response for a message
   * from the server.
   * <p>
   * Implements logic that is specific to the SIM challenge.
   * <p>
   * The processPacket() method in the base class does not
   * have to be modified.
   *
   * @param identifier Packet identifier to be passed to
   * the response.
   *
   * @param data Incoming message from the server.
   *
   * @return Prepared response.
   *
   * @throws EapException If there is an unexpected failure.
   */
  @Override
  final MessageWriter handleMessage(byte identifier, MessageReader data)
    throws EapException, SimException {
    MessageWriter builder;
    switch (data.getMessageType()) {
    case 10:
      // Server requesting for deciding on a protocol version
      ByteBuffer attributeBuffer = data.getIdentity();
      // This byte stream is to be hashed for an update to
      // the MAC algorithm
      this.serverData = new byte[attributeBuffer.remaining()];
      attributeBuffer.get(this.serverData);
      builder = new MessageWriter(this, identifier,
        (byte) 18, (byte) 10);
      builder.writeEncryptedData(this.nonce);
      builder.writeShortAttribute((byte) 16, this.version);
      builder.writeLengthPrefixed((byte) 14, getIdentity().getBytes());
      break;

    case 11:
      // RAND attribute (type 1)
      attributeBuffer = data.getAttribute((byte) 1);
      if (this.serverData == null) {
        // First phase has not been processed
        throw new EapException();
      }
      // RANDs are 16-byte units
      if (attributeBuffer.remaining() % 16 != 0) {
        // Must align with 16-byte units
        throw new EapException();
      }
      int n = attributeBuffer.remaining() / 16;
      if (n < 2 || n > 3) {
        throw new EapException();
      }
      byte[] rand = new byte[16];
      // 32-bit values from the SIM card, one per RAND
      ByteBuffer identityKeyBytes = ByteBuffer.allocate(n * 4);
      // 64-bit values from the SIM card, one per RAND
      ByteBuffer imsis = ByteBuffer.allocate(n * 8);
      for(int index = 0; index < n; ++index) {
        attributeBuffer.get(rand);
        SimInfo info = getSimCard().getInfo(rand);
        identityKeyBytes.putInt(info.getSlot());
        imsis.putLong(info.getSerialNumber());
      }
      getSha1().update(getIdentity().getBytes());
      getSha1().update(imsis.array());
      getSha1().update(this.nonce);
      getSha1().update(this.serverData);
      // leading \x00\x01
      getSha1().update((byte)0);
      getSha1().update((byte)1);
      deriveKeys();
      // The collected 32-bit values are appended to the MAC input of the response
      byte[] macKey = identityKeyBytes.array();
      // Verify the MAC, with the nonce appended to the MAC input
      data.verifyMac(this.nonce);
      builder = new MessageWriter(this, identifier,
        (byte) 18, (byte) 11, true);
      builder.setMacKey(macKey);
      updateState(data, builder);
      break;

    default:
      // Unsupported subtype
      throw new EapException();
    }
    return builder;
  }

}
