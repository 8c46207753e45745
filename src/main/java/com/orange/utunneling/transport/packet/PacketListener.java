/*
 * Receives each packet that PacketReader decodes. There is one callback per packet type or
 * command, with the channel id where the callback takes one.
 */
package com.orange.utunneling.transport.packet;

import java.nio.ByteBuffer;

public interface PacketListener {
   void onAcknowledge(int channelId);

   void onByteCommand(byte type);

   void onData(int channelId, PacketAddress address, ByteBuffer data);

   void onFlagClear(int channelId, byte flag);

   void onFlagSet(int channelId, byte flag);

   void onReset();

   void onStatusSet(int value, byte argument, byte status);

   void onUnknownCommand(byte command);

   void onValueSet(int channelId, byte argument, int value);
}
