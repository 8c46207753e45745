package com.orange.eapsim;

import com.orange.utunneling.card.SimCard;
import com.orange.utunneling.card.SimData;
import com.orange.utunneling.card.SimException;
import com.orange.utunneling.card.SimFileData;
import com.orange.utunneling.card.SimTimeoutException;

import java.nio.ByteBuffer;
import java.security.NoSuchAlgorithmException;

/**
 * Peer instance for EAP-AKA protocol.
 * <p>
 * This class provides a simpler interface for network components
 * to get the EAP-AKA credential without bothering with message
 * parsing and exchanging tasks.
 *
 * @see EapPeer#processPacket(java.nio.ByteBuffer)
 * @see EapPeer#getResult()
 */
public final class AkaAuthenticator extends EapPeer {

  /**
   * Constructor for AKA authentication.
   *
   * @param simCard Interface to the SIM card that is to be queried
   * with questions from this peer instance.
   *
   * @throws NoSuchAlgorithmException If the requested hashing
   * algorithm can not be found.
   */
  public AkaAuthenticator(SimCard simCard)
    throws NoSuchAlgorithmException {
    super((byte) 23, NetworkIdentity.appendWlanRealm("0"), simCard);
  }

  /**
   * Prepares an appropriate message response for a message
   * from the server.
   * <p>
   * Implements logic that is specific to the AKA challenge.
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
    MessageWriter builder = null;
    switch (data.getMessageType()) {
    case 1:
      try {
        ByteBuffer rand = data.getAttribute((byte) 1);
        ByteBuffer autn = data.getAttribute((byte) 2);
        byte[] rand_content = new byte[rand.remaining()];
        byte[] autn_content = new byte[autn.remaining()];
        rand.get(rand_content);
        autn.get(autn_content);
        SimFileData files = getSimCard().getFiles(rand_content, autn_content);
        // Use this information for key derivation
        getSha1().update(getIdentity().getBytes());
        getSha1().update(files.getFileHeader());
        getSha1().update(files.getFileData());
        // Derive the key
        deriveKeys();
        byte[] simResponse = files.getFileChecksum();
        data.verifyMac(null); // No extra data
        builder = new MessageWriter(this, identifier,
          (byte) 23, (byte) 1, true);
        builder.writeLengthPrefixed((byte) 3, simResponse);
        updateState(data, builder);
      }
      catch (SimTimeoutException e){
        builder = new MessageWriter(this, identifier,
          (byte) 23, (byte) 2);
      }
      catch (SimData e){
        builder = new MessageWriter(this, identifier,
          (byte) 23, (byte) 4);
        if(e.getData() != null && e.getData().length == 14){
          builder.writeBytes(e.getData());
        }else{
          throw new EapException();
        }
      }
      break;

    case 5:
      // Server is requesting for user identification
      builder = new MessageWriter(this, identifier,
        (byte) 23, (byte) 5);
      builder.writeLengthPrefixed((byte) 14, getIdentity().getBytes());
      break;

    default:
      // Unsupported subtype
      throw new EapException();
    }
    return builder;
  }

}
