package com.orange.eapsim;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.LinkedList;

import javax.crypto.Mac;

/**
 * Helper class for constructing a selected message for EAP protocols.
 * <p>
 * An instance of this class holds attributes that are to be added to
 * a single message.
 * <p>
 * Every outgoing message shall be built by using an instance of this
 * class.
 */
final class MessageWriter {

  // Peer to be used for MAC computation
  private final EapPeer peer;

  // All the attributes for this instance of message
  private final LinkedList attributes;

  // Header bytes, written in this order after the code byte
  private final byte identifier;
  private final byte eapType;
  private final byte subtype;

  // Append MAC if set
  private final boolean withMac;

  // Optional extra data appended to the MAC input
  private byte[] macKey;

  /**
   * Constructs a message without a MAC.
   */
  public MessageWriter(
    EapPeer peer, byte identifier, byte eapType, byte subtype) {
    this(peer, identifier, eapType, subtype, false);
  }

  /**
   * Constructs a message.
   *
   * @param peer Peer that is used to generate MAC.
   *
   * @param identifier EAP identifier, written right after the code byte.
   *
   * @param eapType EAP type, written right after the length field.
   *
   * @param subtype EAP-SIM/AKA subtype, written right after eapType.
   *
   * @param withMac Append an AT_MAC attribute computed over the
   * whole message to this message?
   */
  public MessageWriter(
    EapPeer peer, byte identifier, byte eapType, byte subtype,
    boolean withMac) {
    this.attributes = new LinkedList();
    this.peer = peer;
    this.identifier = identifier;
    this.eapType = eapType;
    this.subtype = subtype;
    this.withMac = withMac;
  }

  /**
   * Converts number of byte into number of word.
   *
   * @param len Number of bytes to be converted.
   *
   * @return Number of word.
   *
   * @throws EapException If the number of word is more than 255.
   */
  private static int toWordCount(int len)
    throws EapException {
    int count = (len + 7) >> 2;
    if (count <= 255) {
      return count;
    }
    else {
      throw new EapException();
    }
  }

  /**
   * Prepares data to create an attribute.
   *
   * @param type Attribute type.
   *
   * @param wordCount Number of words for the attribute.
   *
   * @return Descriptor for the attribute.
   */
  private ByteBuffer startAttribute(byte type, int wordCount) {
    ByteBuffer descriptor = ByteBuffer.allocate(wordCount << 2);
    descriptor.put(type);
    descriptor.put((byte)wordCount);
    this.attributes.add(descriptor.array());
    return descriptor;
  }

  /**
   * Builds a message.
   *
   * @return Completed response message.
   *
   * @throws EapException If the message fails to build.
   */
  public final ByteBuffer build()
    throws EapException {
    // Sum up all attributes
    int totalLength = 8;
    for(Object attribute: this.attributes) {
      totalLength += ((byte [])attribute).length;
    }

    // Reserve slot for MAC if user asks
    if (this.withMac) {
      totalLength += 20;
    }

    // Packet length is double-byte
    if (totalLength <= 65535) {
      ByteBuffer descriptor = ByteBuffer.allocate(totalLength);
      descriptor.put((byte) 2);
      descriptor.put(this.identifier);
      descriptor.putShort((short)totalLength);
      descriptor.put(this.eapType);
      descriptor.put(this.subtype);
      descriptor.putShort((short)0);
      for(Object attribute: this.attributes) {
        descriptor.put((byte [])attribute);
      }
      // If MAC is requested, append an AT_MAC attribute (type 11)
      // with a zeroed value, compute the MAC over the whole message
      // and write it into that value
      if (this.withMac) {
        Mac mac = this.peer.getHmac();
        descriptor.put((byte) 11);
        descriptor.put((byte)5);
        descriptor.putShort((short)0);
        try {
          mac.update(descriptor.array());
          if (this.macKey != null) {
            // Append the extra data (if there exists one)
            // to the MAC input
            mac.update(this.macKey);
          }
          descriptor.put(mac.doFinal(), 0, 16);
        }
        catch (IllegalStateException e) {
          throw new EapException();
        }
      }
      ((Buffer) descriptor).rewind();
      return descriptor;
    }
    else {
      throw new EapException();
    }
  }

  /**
   * Adds an attribute that has only a short value.
   * <p>
   * Note that there exists type of attributes that has only
   * a short value for integer or special flag, which is all
   * handled by this method.
   *
   * @param type Attribute type.
   *
   * @param v Short value for the attribute.
   */
  public final void writeShortAttribute(byte type, short v) {
    ByteBuffer storage = startAttribute(type, 1);
    storage.putShort(v);
  }

  /**
   * Adds an attribute, whose type of length-value is a byte[].
   *
   * @param type Attribute type.
   *
   * @param data Data to be added.
   *
   * @throws EapException If the data is too long.
   */
  public final void writeLengthPrefixed(byte type, byte[] data)
    throws EapException {
    ByteBuffer storage = startAttribute(type, toWordCount(data.length));
    storage.putShort((short) data.length);
    storage.put(data);
  }

  /**
   * Adds an attribute of type 4 that is storing a byte stream.
   *
   * @param data Data to be added.
   *
   * @throws EapException If the data is too long.
   */
  public final void writeBytes(byte[] data)
    throws EapException {
    ByteBuffer storage = startAttribute((byte) 4, toWordCount(data.length));
    storage.put(data);
  }

  /**
   * Adds an attribute of type 7 whose value is two reserved
   * zero bytes followed by the given byte stream.
   *
   * @param data Data to be added.
   *
   * @throws EapException If the data is too long.
   */
  public final void writeEncryptedData(byte[] data)
    throws EapException {
    ByteBuffer storage = startAttribute((byte) 7, toWordCount(data.length));
    storage.putShort((short)0);
    storage.put(data);
  }

  /**
   * Attaches extra data that is appended to the message
   * when computing the MAC.
   *
   * @param key Byte sequence to be concatenated to the
   * message.
   */
  public final void setMacKey(byte[] key) {
    this.macKey = key;
  }

}
