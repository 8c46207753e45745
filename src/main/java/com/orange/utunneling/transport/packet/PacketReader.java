/*
 * Reads packets from a stream one at a time and passes each to a PacketListener callback chosen by
 * its type byte. Every packet starts with a header byte, a type byte, a 32-bit length and a 32-bit
 * channel id, read big-endian by DataInputStream. Only version-4 headers without a CRC are
 * accepted; anything else throws IOException. Type 2 is an acknowledgement, type 3 carries an
 * optional address and data, and type 4 carries a command byte with an argument. Any other type
 * has its body read and dropped. A listener that keeps the data buffer or the address must copy it
 * before the next readPacket call.
 */
package com.orange.utunneling.transport.packet;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.Buffer;
import java.nio.ByteBuffer;

/**
 * Decodes one framed packet per readPacket call and hands it to the listener. The payload array,
 * its buffer and the address object are reused on every call, the scratch array while the address
 * length stays the same.
 */
public final class PacketReader {
   private final DataInputStream input;
   private final byte[] payload;
   private final ByteBuffer payloadBuffer;
   private final PacketListener listener;
   /**
    * The one address instance that is passed to onData for every addressed packet.
    */
   private final PacketAddress address = new PacketAddress();
   /**
    * Resized whenever the current address length differs from the previous one.
    */
   private byte[] scratch = new byte[0];

   /**
    * maxPayloadSize limits the body of data packets, unknown commands and unknown types; a larger
    * body throws "Data size too big".
    */
   public PacketReader(InputStream stream, int maxPayloadSize, PacketListener listener) {
      this.input = new DataInputStream(stream);
      this.payload = new byte[maxPayloadSize];
      this.payloadBuffer = ByteBuffer.wrap(this.payload);
      this.listener = listener;
   }

   public final void readPacket() throws IOException {
      byte header = this.input.readByte();
      // upper six bits hold the version, bit 1 requests an ACK, bit 0 flags a CRC
      int version = header & 252;
      boolean ackRequested = (header & 2) != 0;
      boolean crcPresent = (header & 1) != 0;
      // Example: header byte 6 gives version 4 with the ACK bit set and no CRC, so it passes here;
      // header byte 5 has the CRC bit set and is refused.
      if (version != 4) {
         throw new IOException("Version not supported: " + version);
      } else if (crcPresent) {
         throw new IOException("CRC not supported");
      } else {
         byte type = this.input.readByte();
         // The length counts every byte that follows the channel id, and each branch below checks
         // its own layout against it.
         int length = this.input.readInt();
         int channelId = this.input.readInt();
         switch(type) {
         case 2:
            // Acknowledgements carry no body and may not request an ACK themselves.
            if (ackRequested) {
               throw new IOException("ACK not supported");
            }

            if (length != 0) {
               throw new IOException("Inconsistent packet");
            }

            this.listener.onAcknowledge(channelId);
            break;
         case 3:
            if (ackRequested) {
               throw new IOException("ACK not supported");
            }

            int addressLength = this.input.readUnsignedShort();
            // The length covers the two-byte address length field, the address block and the data,
            // so the data is what remains. Example: length 20 with addressLength 8 leaves 20 - 8 -
            // 2 = 10 data bytes.
            int dataLength = length - addressLength - 2;
            if (dataLength < 0) {
               throw new IOException("Inconsistent packet");
            }

            if (dataLength > this.payload.length) {
               throw new IOException("Data size too big");
            }

            PacketAddress packetAddress;
            if (addressLength == 0) {
               packetAddress = null;
            } else {
               int addressKind = this.input.readUnsignedShort();
               int addressBytesLength = this.input.readUnsignedShort();
               // The address block holds a kind (2 bytes), a byte count (2), flags (1) and then
               // the address bytes, hence the extra 5. Example: 3 address bytes need an
               // addressLength of 8.
               if (addressLength != addressBytesLength + 5) {
                  throw new IOException("Inconsistent packet");
               }

               byte addressFlags = this.input.readByte();
               if (this.scratch.length != addressBytesLength) {
                  this.scratch = new byte[addressBytesLength];
               }

               this.input.readFully(this.scratch, 0, addressBytesLength);
               // update receives the scratch array, which is refilled by the next addressed packet
               // whose address has the same byte count.
               this.address.update(addressKind, addressFlags, this.scratch);
               packetAddress = this.address;
            }

            // The buffer is rewound and limited to dataLength before the callback, so the listener
            // sees exactly this packet's data, starting at position 0.
            this.input.readFully(this.payload, 0, dataLength);
            ((Buffer) this.payloadBuffer).rewind();
            ((Buffer) this.payloadBuffer).limit(dataLength);
            this.listener.onData(channelId, packetAddress, this.payloadBuffer);
            break;
         case 4:
            if (ackRequested) {
               throw new IOException("ACK not supported");
            }

            byte command = this.input.readByte();
            byte commandArgument = this.input.readByte();
            // For commands, the length covers the command, the argument and the two-byte inner
            // length, which must equal length minus 4. Example: length 8 needs an inner length of
            // 4.
            int commandLength = length - 4;
            if (this.input.readShort() != commandLength) {
               throw new IOException("Inconsistent packet");
            }

            switch(command) {
            default:
               if (length != commandLength + 4) {
                  throw new IOException("Inconsistent packet");
               }

               // Unrecognised commands have their body read into the payload array and dropped, so
               // the stream stays aligned; only the command byte reaches the listener.
               if (commandLength > this.payload.length) {
                  throw new IOException("Data size too big");
               }

               this.input.readFully(this.payload, 0, commandLength);
               this.listener.onUnknownCommand(command);
               break;
            case 1:
               // Each known command fixes its body size: 4 bytes for a value, none for flag clear,
               // flag set and reset, and 5 for a status value followed by a status byte.
               if (commandLength != 4) {
                  throw new IOException("Inconsistent packet");
               }

               int value = this.input.readInt();
               this.listener.onValueSet(channelId, commandArgument, value);
               break;
            case 2:
               if (commandLength != 0) {
                  throw new IOException("Inconsistent packet");
               }

               this.listener.onFlagClear(channelId, commandArgument);
               break;
            case 5:
               if (commandLength != 0) {
                  throw new IOException("Inconsistent packet");
               }

               this.listener.onFlagSet(channelId, commandArgument);
               break;
            case 6:
               if (commandLength != 0) {
                  throw new IOException("Inconsistent packet");
               }

               this.listener.onReset();
               break;
            case 7:
               if (commandLength != 5) {
                  throw new IOException("Inconsistent packet");
               }

               int statusValue = this.input.readInt();
               byte status = this.input.readByte();
               this.listener.onStatusSet(statusValue, commandArgument, status);
            }
            break;
         default:
            // Other packet types carry an opaque body of length bytes. It is consumed so that the
            // next readPacket starts on a header, and only the type is reported.
            if (length > this.payload.length) {
               throw new IOException("Data size too big");
            }

            this.input.readFully(this.payload, 0, length);
            this.listener.onByteCommand(type);
         }

      }
   }
}
