package com.orange.eapsim;

import java.nio.Buffer;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.HashMap;

import javax.crypto.Mac;

/**
 * Helper class for parsing one raw message from the server.
 * <p>
 * A single object of this class is to be bound to one message only.
 * Any change to the message can be reflected to this class but
 * users shall ensure that this binding is kept until all manipulations
 * are over.
 * <p>
 * Upon being constructed, the order of attributes are not
 * preserved. User must search attribute by type.
 */
final class MessageReader {

  // Peer instance that is used to verify MAC
  private final EapPeer peer;

  // Message type
  private final byte messageType;
  private final HashMap attributes;
  
  private final int length;

  /**
   * Constructs a message.
   *
   * @param peer Peer that is used to generate MAC.
   *
   * @param buffer Raw byte stream of incoming message.
   *
   * @throws EapException If the message fails to parse.
   */
  MessageReader(EapPeer peer, ByteBuffer buffer)
    throws EapException {
    try {
      this.attributes = new HashMap();
      this.length = buffer.limit();
      this.peer = peer;
      this.messageType = buffer.get();
      // Skip the two reserved octets
      buffer.getShort();
      while(buffer.hasRemaining()) {
        byte type = buffer.get();
        int length =
          (((int)buffer.get() & 0xff) << 2) - 2;
        // Slice the attribute from original buffer
        int indexAfterLength = buffer.position();
        ByteBuffer sb = ByteBuffer.wrap(
          buffer.array(), buffer.arrayOffset() + indexAfterLength, length);
        this.attributes.put(type, sb);
        // Move over to the next attribute
        ((Buffer) buffer).position(indexAfterLength + length);
      }
    }
    catch (BufferUnderflowException e) {
      throw new EapException();
    }
  }

  /**
   * Gets an attribute with a certain type.
   *
   * @param type Attribute type.
   *
   * @return Complete byte stream of the attribute with a
   * certain type.
   *
   * @throws EapException If no attribute with such type
   * is found.
   */
  private ByteBuffer getAttributeBuffer(byte type)
    throws EapException {
    ByteBuffer buffer = (ByteBuffer)this.attributes.get(type);
    if (buffer != null) {
      return buffer.duplicate();
    }
    else {
      throw new EapException();
    }
  }

  /**
   * Gets type code of this message.
   *
   * @return Message type.
   */
  public final byte getMessageType() {
    return this.messageType;
  }

  /**
   * Gets the attribute value with a certain type.
   * <p>
   * This method returns an attribute with a certain type
   * but skips the first two bytes of its value.
   *
   * @param type Attribute type.
   *
   * @return Cleaned attribute data byte stream.
   *
   * @throws EapException If no attribute with such type
   * is found.
   */
  public final ByteBuffer getAttribute(byte type)
    throws EapException {
    try {
      ByteBuffer buffer = getAttributeBuffer(type);
      buffer.getShort();
      return buffer;
    }
    catch (BufferUnderflowException e) {
      throw new EapException();
    }
  }

  /**
   * Verifies MAC and the attributes of this message.
   * <p>
   * The received MAC value is zeroed in the byte stream
   * of this message before the MAC is recomputed.
   *
   * @param extra Extra data to be applied when computing
   * the MAC.
   *
   * @throws EapException If the MAC is corrupted.
   */
  public final void verifyMac(byte[] extra)
    throws EapException {
    // Get the AT_MAC attribute (type 11)
    // There are 2 bytes of padding before the MAC
    ByteBuffer buffer = getAttribute((byte) 11);
    // Mark the start position of the MAC field on the byte stream
    int macIndex = buffer.arrayOffset() + buffer.position();
    // Extract the MAC
    byte[] receivedMac = new byte[16];
    try {
      buffer.get(receivedMac);
    }
    catch (BufferUnderflowException e) {
      // The attribute is too short to hold a full MAC
      throw new EapException();
    }
    // Zero out the MAC on the byte stream
    Arrays.fill(buffer.array(), macIndex, macIndex + 16, (byte) 0x00);
    try {
      // Compute hash
      Mac mac = this.peer.getHmac();
      mac.update(buffer.array(), 0, this.length);
      if (extra != null) {
        mac.update(extra);
      }
      byte[] digest = mac.doFinal();
      // Compare
      for(int mcIndex = 0; mcIndex < 16; ++mcIndex) {
    	  if(receivedMac[mcIndex] != digest[mcIndex]) {
    		  throw new MacMismatchException();
    	  }
      }
    }
    catch (IllegalStateException e) {
      throw new EapException();
    }
  }

  /**
   * Checks if this message contains result indication.
   * <p>
   * Result indication is the AT_RESULT_IND attribute.
   *
   * @return true if this message contains result indication;
   * false otherwise.
   */
  public final boolean hasResultIndication() {
    // AT_RESULT_IND, type 135
    return this.attributes.containsKey((byte) -121);
  }

  /**
   * Gets notification code of this message.
   * <p>
   * The code is the value of the AT_NOTIFICATION attribute.
   *
   * @return Notification code.
   *
   * @throws EapException
   */
  public final short getNotificationCode()
    throws EapException {
    try {
      // AT_NOTIFICATION, type 12
      return getAttributeBuffer((byte) 12).getShort();
    }
    catch (BufferUnderflowException e) {
      throw new EapException();
    }
  }

  /**
   * Gets the length-prefixed value of the attribute with
   * type 15 from this message.
   *
   * @return Attribute value, limited to its declared length.
   *
   * @throws EapException
   */
  public final ByteBuffer getIdentity()
    throws EapException {
    ByteBuffer buffer = getAttributeBuffer((byte) 15);
    try {
      // First 16 bits is the declared length of the value
      int length = (((int)buffer.getShort()) & 0xffff) + buffer.position();
      // Sanity check
      if ( length > buffer.limit()) {
        throw new EapException();
      }
      ((Buffer) buffer).limit(length);
      return buffer;
    }
    catch (BufferUnderflowException e) {
      throw new EapException();
    }
  }

}
