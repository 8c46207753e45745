package com.orange.utunneling.transport.packet;

import java.nio.charset.StandardCharsets;

/**
 * Address block of a packet: a kind (the port number), flags and the host name bytes. The name
 * is kept as ISO-8859-1 text, so its length is always the byte count written by PacketWriter.
 */
public final class PacketAddress {
   private int kind;
   private byte flags;
   private byte[] bytes;

   public PacketAddress() {
      this(null, 0);
   }

   /**
    * An address holding only a value, such as the port a receive socket opens with.
    */
   public PacketAddress(int value) {
      this(null, value);
   }

   public PacketAddress(String host, int port) {
      this.kind = port;
      this.bytes = host == null ? new byte[0] : host.getBytes(StandardCharsets.ISO_8859_1);
   }

   /**
    * Replaces the content with an address read from a packet. The array is kept, not copied.
    */
   public final void update(int kind, byte flags, byte[] bytes) {
      this.kind = kind;
      this.flags = flags;
      this.bytes = bytes;
   }

   public final String getName() {
      return new String(this.bytes, StandardCharsets.ISO_8859_1);
   }

   public final byte[] getBytes() {
      return this.bytes;
   }

   public final int getKind() {
      return this.kind;
   }

   public final byte getFlags() {
      return this.flags;
   }
}
