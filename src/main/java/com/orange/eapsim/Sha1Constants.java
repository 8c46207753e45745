package com.orange.eapsim;

/**
 * Constants for SHA-1 hashing algorithm.
 */
interface Sha1Constants {

  /**
   * Number of 32-bit words in one SHA-1 message block.
   */
  static final int COMPRESS_TIMES_16 = 16;

  /**
   * Initial values of the SHA-1 state words.
   */
  static final int HASH_START_AT = 0x67452301;
  static final int HASH_START_BT = 0xefcdab89;
  static final int HASH_START_CT = 0x98badcfe;
  static final int HASH_START_DT = 0x10325476;
  static final int HASH_START_ET = 0xc3d2e1f0;

  /** Actual length of the SHA-1 hash segment in bytes. */
  static final int HASH_LENGTH = 20;

  /**
   * Round constants of SHA-1.
   */
  static final int[] SHA1_CONSTANTS = new int[] {
    0x5a827999, 0x6ed9eba1, 0x8f1bbcdc, 0xca62c1d6
  };

  /** Offset table for pre-scaling word expansion. */
  static final int[] WORD_OFFSETS = new int[] { 3, 8, 14, 16 };

  /**
   * How many times to compress the key when generating
   * key for hmac hashing.
   */
  static final int KEY_COMPRESS_TIMES = 2;

  /** Length of the HMAC key in bytes. */
  static final int HMAC_KEY_LENGTH = 16;

  /** Algorithm of the MAC. */
  static final String HMAC_ALGORITHM = "HmacSHA1";

  /** Algorithm for generating random sequence. */
  static final String RANDOM_ALGORITHM = "SHA1PRNG";

  /** Hash algorithm we are using. */
  static final String HASH_ALGORITHM = "SHA1";

}
