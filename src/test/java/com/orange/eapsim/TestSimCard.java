package com.orange.eapsim;

import com.orange.utunneling.card.SimCard;
import com.orange.utunneling.card.SimCardState;
import com.orange.utunneling.card.SimFileData;
import com.orange.utunneling.card.SimInfo;

import java.nio.ByteBuffer;
import java.security.MessageDigest;
import java.util.Arrays;

/**
 * Test helper: a card with a fixed secret key. Its answers are SHA-1 digests of the key and the
 * challenge, so the test server can compute the same values.
 */
final class TestSimCard implements SimCard {
  private static final byte[] KI = "0123456789abcdef".getBytes();

  static byte[] digest(byte[]... parts) {
    try {
      MessageDigest sha1 = MessageDigest.getInstance("SHA1");
      sha1.update(KI);
      for (byte[] part : parts) {
        sha1.update(part);
      }
      return sha1.digest();
    } catch (Exception e) {
      throw new AssertionError(e);
    }
  }

  @Override
  public SimCardState getCardType() {
    return SimCardState.USIM;
  }

  /** SRES = first 4 bytes, Kc = next 8 bytes of SHA1(Ki | RAND). */
  @Override
  public SimInfo getInfo(byte[] rand) {
    final ByteBuffer answer = ByteBuffer.wrap(digest(rand));
    return new SimInfo() {
      public int getSlot() {
        return answer.getInt(0);
      }

      public long getSerialNumber() {
        return answer.getLong(4);
      }
    };
  }

  /** IK = SHA1(Ki | RAND | AUTN | 1), CK = ...| 2, RES = ...| 3, each cut to 16, 16, 8 bytes. */
  @Override
  public SimFileData getFiles(final byte[] rand, final byte[] autn) {
    return new SimFileData() {
      public byte[] getFileHeader() {
        return Arrays.copyOf(digest(rand, autn, new byte[] {1}), 16);
      }

      public byte[] getFileData() {
        return Arrays.copyOf(digest(rand, autn, new byte[] {2}), 16);
      }

      public byte[] getFileChecksum() {
        return Arrays.copyOf(digest(rand, autn, new byte[] {3}), 8);
      }
    };
  }
}
