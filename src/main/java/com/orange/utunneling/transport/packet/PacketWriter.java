/*
 * Encodes outgoing packets onto a stream. Each frame is a header byte, a type byte and a 32-bit
 * length, then fields that depend on the type, and every packet is flushed at once. All public
 * writers are synchronized on the writer, so packets written from different threads do not
 * interleave. Data and cancel frames use header byte 4. The acknowledge, command, byte-block and
 * list frames use 6, which is version 4 with the ACK bit in the reader's layout. Command,
 * byte-block and list frames also write a zero int after the length.
 */
package com.orange.utunneling.transport.packet;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.Buffer;
import java.nio.ByteBuffer;

public final class PacketWriter {
   private final DataOutputStream out;

   public PacketWriter(OutputStream out) {
      this.out = new DataOutputStream(out);
   }

   private void writeHeader(byte command, byte argument, int channelId, PacketAddress address) {
      try {
         // The length is 11 plus the character count of the address name; the address block itself
         // is written by writeAddress from getBytes.
         int length = 11 + address.getName().length();
         this.out.writeByte(6);
         this.out.writeByte(1);
         this.out.writeInt(length);
         this.out.writeInt(0);
         this.out.writeInt(channelId);
         this.out.writeByte(command);
         this.out.writeByte(argument);
         this.writeAddress(address);
         this.out.flush();
      } catch (Throwable error) {
         // Any failure, including a checked IOException, is rethrown unchanged through rethrow.
         // This is how writeValue and writeAddressedCommand can pass on an IOException without
         // declaring it.
         rethrow(error);
      }
   }

   private void writeAddress(PacketAddress address) throws IOException {
      // A null address writes nothing, which matches an address length of zero in writeData.
      if (address != null) {
         byte[] bytes = address.getBytes();
         // The byte count is written as an unsigned short, so more than 65535 bytes cannot be
         // encoded.
         if (bytes.length > 65535) {
            throw new IOException("Address size too big");
         } else {
            this.out.writeShort(address.getKind());
            this.out.writeShort(bytes.length);
            this.out.writeByte(address.getFlags());
            this.out.write(bytes);
         }
      }
   }

   public final synchronized int writeData(int channelId, PacketAddress address, ByteBuffer buffer) throws IOException {
      int addressLength;
      if (address == null) {
         addressLength = 0;
      } else {
         // The address block is 5 bytes of kind, count and flags plus the address, with its size
         // computed here from the name length.
         addressLength = address.getName().length() + 5;
      }

      int position = buffer.position();
      int remaining = buffer.remaining();
      this.out.writeByte(4);
      this.out.writeByte(3);
      // The length is the 2-byte address length field plus the address block plus the remaining
      // data, as the reader's type-3 check expects. Example: no address and 10 data bytes gives
      // 12.
      this.out.writeInt(2 + addressLength + remaining);
      this.out.writeInt(channelId);
      this.out.writeShort(addressLength);
      this.writeAddress(address);
      // Writes straight from the backing array, so the buffer must be array-backed. The position
      // then moves past everything written, as if the bytes had been consumed.
      this.out.write(buffer.array(), buffer.arrayOffset() + position, remaining);
      this.out.flush();
      ((Buffer) buffer).position(position + remaining);
      return remaining;
   }

   public final synchronized void writeAck(int channelId) throws IOException {
      try {
         this.out.writeByte(6);
         this.out.writeByte(2);
         this.out.writeInt(0);
         this.out.writeInt(channelId);
         this.out.flush();
      } catch (Throwable error) {
         rethrow(error);
      }
   }

   public final synchronized void writeValue(int channelId, int value) {
      this.writeHeader((byte)1, (byte)2, channelId, new PacketAddress(value));
   }

   public final synchronized void writeAddressedCommand(int channelId, PacketAddress address) {
      this.writeHeader((byte)2, (byte)1, channelId, address);
   }

   public final synchronized void writeBytes(int channelId, byte[] bytes) throws IOException {
      this.out.writeByte(6);
      this.out.writeByte(5);
      this.out.writeInt(6 + bytes.length);
      this.out.writeInt(0);
      this.out.writeInt(channelId);
      this.out.writeShort(bytes.length);
      this.out.write(bytes);
      this.out.flush();
   }

   public final synchronized void writeList(byte[] list) throws IOException {
      // The count is written as a single byte, so lists longer than 255 are refused.
      if (list.length > 255) {
         throw new IOException("List size too big");
      } else {
         this.out.writeByte(6);
         this.out.writeByte(7);
         this.out.writeInt(1 + list.length);
         this.out.writeInt(0);
         this.out.writeByte(list.length);
         this.out.write(list);
         this.out.flush();
      }
   }

   public final synchronized void writeCancel(int channelId) throws IOException {
      // A cancel is header 4 with type 6, a zero length and the channel id.
      this.out.writeByte(4);
      this.out.writeByte(6);
      this.out.writeInt(0);
      this.out.writeInt(channelId);
      this.out.flush();
   }

   // Rethrows any throwable, checked ones included, without declaring it.
   @SuppressWarnings("unchecked")
   private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
      // The generic cast is erased at run time, so the original throwable is thrown as it is, and
      // the RuntimeException return type is never produced.
      throw (T) thrown;
   }
}
