/*
 * Writes data frames and several other frame kinds into a byte array with PacketWriter, reads them
 * back with PacketReader into a Recorder and compares the callback log as one string. Reading
 * stops at the EOFException raised once the array is used up.
 */
package com.orange.utunneling.transport.packet;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

/**
 * Frames written by PacketWriter, read back by PacketReader.
 */
public class PacketFramingTest {

  /** Records each callback as text. */
  private static final class Recorder implements PacketListener {
    /**
     * Each callback appends one short entry and leaves out flag, argument and status bytes, so the
     * log checks only order, types and channel ids.
     */
    final List<String> events = new ArrayList<String>();

    public void onAcknowledge(int channelId) {
      events.add("ack " + channelId);
    }

    public void onByteCommand(byte type) {
      events.add("type " + type);
    }

    public void onData(int channelId, PacketAddress address, ByteBuffer data) {
      byte[] bytes = new byte[data.remaining()];
      data.get(bytes);
      // Data without an address prints "-"; with one, name, kind and flags, which for the frame on
      // channel 9 read back as "media.example:6970/0".
      String from = address == null ? "-" : address.getName() + ":" + address.getKind() + "/" + address.getFlags();
      events.add("data " + channelId + " " + from + " " + new String(bytes));
    }

    public void onFlagClear(int channelId, byte flag) {
      events.add("clear " + channelId);
    }

    public void onFlagSet(int channelId, byte flag) {
      events.add("set " + channelId);
    }

    public void onReset() {
      events.add("reset");
    }

    public void onStatusSet(int value, byte argument, byte status) {
      events.add("status " + value);
    }

    public void onUnknownCommand(byte command) {
      events.add("command " + command);
    }

    public void onValueSet(int channelId, byte argument, int value) {
      events.add("value " + channelId);
    }
  }

  @Test
  public void framesWrittenAreReadBackInOrder() throws Exception {
    ByteArrayOutputStream stream = new ByteArrayOutputStream();
    PacketWriter writer = new PacketWriter(stream);
    ByteBuffer payload = ByteBuffer.wrap("xxhello".getBytes());
    // Position 2 skips "xx", so only "hello" is framed: writeData returns 5 and leaves nothing
    // remaining in the buffer.
    payload.position(2);
    assertEquals(5, writer.writeData(7, null, payload));
    assertEquals(0, payload.remaining());
    writer.writeData(9, new PacketAddress("media.example", 6970), ByteBuffer.wrap("rtp".getBytes()));
    // These five writes show up as the five type entries, in the same order, between the two data
    // frames; data 7 - bye arriving intact afterwards shows their bodies were fully consumed.
    writer.writeCancel(9);
    writer.writeValue(0, 5000);
    writer.writeAddressedCommand(1, new PacketAddress("host", 554));
    writer.writeBytes(3, "identity".getBytes());
    writer.writeList(new byte[] {1});
    writer.writeData(7, null, ByteBuffer.wrap("bye".getBytes()));

    Recorder recorder = new Recorder();
    PacketReader reader = new PacketReader(new ByteArrayInputStream(stream.toByteArray()), 64, recorder);
    try {
      while (true) {
        reader.readPacket();
      }
    } catch (EOFException end) {
      // all frames read
    }
    // Frames of the client-only types (1, 5, 7 and RECV 6) are skipped whole, keeping the
    // stream aligned for the next data frame
    assertEquals("[data 7 - hello, data 9 media.example:6970/0 rtp, type 6, type 1, type 1, type 5, type 7, data 7 - bye]",
        recorder.events.toString());
  }
}
