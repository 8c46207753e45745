package com.orange.eapsim;

import android.util.Log;

import com.orange.utunneling.card.SimCard;
import com.orange.utunneling.card.SimException;

import java.nio.Buffer;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Base class for implementing a peer for EAP protocols.
 */
public abstract class EapPeer implements Sha1Constants {

  // Protocol message type of this peer
  private final byte eapType;

  // Identity of this peer on the network
  private final String identity;

  // Handle for the SIM card interface
  private final SimCard simCard;

  // HMAC converter
  private final Mac hmac;

  // SHA1 hash
  private final MessageDigest sha1;

  // The latest state of this peer
  private ProtocolState state;

  // Transmission retry is achieved by luring the server
  // sending the same packet using same packet header
  // This is the last response sent out
  private ByteBuffer lastResponse;

  // Reason of last protocol failure
  private PeerErrorCode failureReason;

  /**
   * Constructor for the peer class.
   *
   * @param eapType Message type.
   *
   * @param identity Network identity for the peer.
   *
   * @param simCard SIM card that is to be used for this peer
   * instance.
   *
   * @throws NoSuchAlgorithmException If the requested hashing
   * algorithm can not be found.
   */
  public EapPeer(byte eapType, String identity, SimCard simCard)
    throws NoSuchAlgorithmException {
    this.state = ProtocolState.IN_PROGRESS;
    this.failureReason = PeerErrorCode.UNKNOWN;
    if (identity == null || simCard == null) {
      throw new NullPointerException();
    }
    this.eapType = eapType;
    this.identity = identity;
    this.simCard = simCard;
    this.hmac = Mac.getInstance(Sha1Constants.HMAC_ALGORITHM);
    this.sha1 = MessageDigest.getInstance(Sha1Constants.HASH_ALGORITHM);
  }

  /**
   * Creates a client error response by copying the numbers from
   * a previous request message.
   * <p>
   * This method will use AT_CLIENT_ERROR_CODE with a value
   * of zero.
   *
   * @param identifier Message identifier of the peer's
   * response message.
   *
   * @param messageType Message type of the peer's response
   * message.
   *
   * @return Completed response byte buffer.
   */
  private ByteBuffer buildErrorResponse(byte identifier, byte messageType) {
    try {
      // Subtype 14: client error
      MessageWriter builder = new MessageWriter(this,
        identifier, messageType, (byte) 14);
      // AT_CLIENT_ERROR_CODE, type 22
      builder.writeShortAttribute((byte) 22, (short) 0);
      return builder.build();
    }
    catch (EapException e) {
      throw new Error("Unable to create client error response", e);
    }
  }

  /**
   * SHA-1 compression of a single block.
   * <p>
   * The data is zero-padded to one block, compressed and the
   * resulting digest is stored in the hash buffer.
   *
   * @param data Byte stream data to be used to compute
   * the hash value
   *
   * @param hash Hash buffer for storing the digest.
   *
   * @param offset Position in the hash buffer for the digest.
  */
  private static void sha1Compress(byte[] data, byte[] hash, int offset) {
    ByteBuffer hashedBytes = ByteBuffer.wrap(hash, offset, Sha1Constants.HASH_LENGTH);
    //Load constants
    int a = Sha1Constants.HASH_START_AT;
    int b = Sha1Constants.HASH_START_BT;
    int c = Sha1Constants.HASH_START_CT;
    int d = Sha1Constants.HASH_START_DT;
    int e = Sha1Constants.HASH_START_ET;
    //Expand the data into 80 words
    int[] expandedData = new int[80];
    //Load the data as big-endian words
    int wordCounter = 0;
    ByteBuffer dataAsIntegers = ByteBuffer.wrap(data);
    while(dataAsIntegers.hasRemaining()) {
      expandedData[wordCounter] = dataAsIntegers.getInt();
      ++wordCounter;
    }
    for(; wordCounter < Sha1Constants.COMPRESS_TIMES_16; ++wordCounter) {
      expandedData[wordCounter] = 0;
    }
    //Fill the calculated words into the remaining 64 words
    for(; wordCounter < 80; ++wordCounter) {
      int temp_word = 0x00000000;
      for(int index = 0; index < Sha1Constants.WORD_OFFSETS.length; ++index) {
        temp_word ^= expandedData[wordCounter - Sha1Constants.WORD_OFFSETS[index]];
      }
      //Rotation
      expandedData[wordCounter] = Integer.rotateLeft(temp_word, 1);
    }
    //SHA-1 transformation, 4 rounds of 20 steps
    int t = 0;
    for(int index1 = 0; index1 < 4; ++index1) {
      for(int index2 = 0; index2 < 20; ++index2) {
        //Step computation
        int sca_a = Integer.rotateLeft(a, 5);
        sca_a += e;
        sca_a += expandedData[t];
        sca_a += Sha1Constants.SHA1_CONSTANTS[index1];
        int sca_b = a;
        switch (index1) {
        case 0:
          sca_a += (b & c) | (~b & d);
          break;
        case 1:
          sca_a += b ^ c ^ d;
          break;
        case 2:
          sca_a += (b & c) | (b & d) | (c & d);
          break;
        default:
          sca_a += b ^ c ^ d;
        }
        int sca_c = Integer.rotateRight(b, 2);
        int sca_d = c;
        int sca_e = d;
        //Step completes
        a = sca_a;
        b = sca_b;
        c = sca_c;
        d = sca_d;
        e = sca_e;
        ++t;
      }
    }
    //Save the results back to the hash buffer
    a += Sha1Constants.HASH_START_AT;
    b += Sha1Constants.HASH_START_BT;
    c += Sha1Constants.HASH_START_CT;
    d += Sha1Constants.HASH_START_DT;
    e += Sha1Constants.HASH_START_ET;
    hashedBytes.putInt(a);
    hashedBytes.putInt(b);
    hashedBytes.putInt(c);
    hashedBytes.putInt(d);
    hashedBytes.putInt(e);
  }

  /**
   * Prepares an appropriate message response for a message
   * from the server.
   * <p>
   * Return null if the message should be silently ignored.
   *
   * @param identifier Packet identifier to be passed to
   * the response.
   *
   * @param message Incoming message from the server.
   *
   * @return Prepared response.
   *
   * @throws EapException If there is an unexpected failure.
   */
  abstract MessageWriter handleMessage(byte identifier, MessageReader message)
    throws EapException, SimException;

  /**
   * Gets result of the authentication.
   *
   * @return Result.
   */
  public final synchronized AuthResult getResult() {
    AuthResult result;
    switch (this.state) {
    case SUCCESS:
      result = AuthResult.SUCCESS;
      break;
    case FAILURE:
      result = AuthResult.FAILURE;
      break;
    default:
      result = AuthResult.IN_PROGRESS;
    }
    return result;
  }

  /**
   * Process an incoming message.
   * <p>
   * If a response is required, return the response,
   * or null otherwise.
   * <p>
   * This method works like a dispatcher. It calls
   * handleMessage() to prepare the response. It also
   * updates the internal state of the peer.
   *
   * @param input The incoming packet.
   *
   * @return Response to the incoming packet.
   */
  public final synchronized ByteBuffer processPacket(ByteBuffer input) {
    ByteBuffer response = null;
    try {
      byte code = input.get();
      byte identifier = input.get();
      ((Buffer) input).limit(((int)input.getShort()) & 0xffff);
      switch (code) {
      // Request
      case 1: {
        // Ignore any attempt after termination
        if (this.state == ProtocolState.SUCCESS ||
          this.state == ProtocolState.WAIT_FOR_SUCCESS ||
          this.state == ProtocolState.FAILURE ||
          this.state == ProtocolState.WAIT_FOR_FAILURE) {
          break;
        }
        // Check for transmission retry
        if (this.lastResponse != null &&
          this.lastResponse.get(1) == identifier) {
          // Resend from the start: the previous send consumed the buffer
          response = (ByteBuffer) ((Buffer) this.lastResponse.duplicate()).rewind();
          break;
        }
        byte type = input.get();
        try {
          if (type == this.eapType) {
            MessageReader data = new MessageReader(this, input);
            MessageWriter builder;
            // If this message is a notification message (subtype 12),
            // the logic flow is sightly different from other messages
            if (data.getMessageType() == 12) {
              if (this.state == ProtocolState.IN_PROGRESS ||
                this.state == ProtocolState.WAIT_FOR_SERVER_DECISION ||
                this.state == ProtocolState.WAIT_FOR_SERVER_NOTIFICATION) {
                short notificationCode = data.getNotificationCode();
                // Verify the MAC only if the notification is not the
                // first message
                if ((notificationCode & 0x4000) == 0) {
                  // No extra data is to be appended to MAC
                  data.verifyMac(null);
                }
                // EAP Notification Code - success or phase
                if (this.state == ProtocolState.WAIT_FOR_SERVER_NOTIFICATION &&
                  (notificationCode & (~0x7fff)) != 0) {
                  // Acknowledged, but no termination yet
                  this.state = ProtocolState.WAIT_FOR_SUCCESS;
                }
                else {
                  switch (notificationCode) {
                  case 0:
                    failureReason = PeerErrorCode.SERVER_ERROR_AFTER_AUTHENTICATION;
                    break;
                  case 0x0402:
                    failureReason = PeerErrorCode.SERVER_TEMPORARY_DENIED_ACCESS;
                    break;
                  case 0x0407:
                    failureReason = PeerErrorCode.SERVER_NOT_SUBSCRIBED;
                    break;
                  case 0x4000:
                    failureReason = PeerErrorCode.SERVER_ERROR_BEFORE_AUTHENTICATION;
                    break;
                  default:
                    throw new EapException();
                  }
                  // Acknowledged, server will terminate with an Eap-Failure
                  this.state = ProtocolState.WAIT_FOR_FAILURE;
                }
                // No data to MAC
                builder = new MessageWriter(this, identifier,
                  this.eapType, (byte) 12);
              }
              else {
                throw new EapException(); // not allowed
              }
            }
            else {
              if (this.state != ProtocolState.IN_PROGRESS) {
                throw new EapException(); // not allowed
              }
              builder = handleMessage(identifier, data);
            }
            if (builder != null) {
              response = builder.build();
            }
          }
        }
        catch (MacMismatchException e) {
          // Answer the invalid AT_MAC with a client error response
          Log.e("acme.eapsim", "Invalid AT_MAC");
          this.failureReason = PeerErrorCode.PEER_ERROR_AT_MAC;
          this.state = ProtocolState.WAIT_FOR_FAILURE;
          response = buildErrorResponse(identifier, type);
        }
        catch (EapException e) {
          this.failureReason = PeerErrorCode.PEER_ERROR;
          Log.e("acme.eapsim", "Unexpected peer error", e);
          this.state = ProtocolState.WAIT_FOR_FAILURE;
          response = buildErrorResponse(identifier, type);
        }
        catch (SimException e) {
          Log.e("acme.eapsim", "SIM card authentication error", e);
          this.failureReason = PeerErrorCode.PEER_ERROR_SIMCARD;
          this.state = ProtocolState.WAIT_FOR_FAILURE;
          response = buildErrorResponse(identifier, type);
        }
        //late update the transmission retry data
        this.lastResponse = response;
        break;
      }
      // Success
      case 3: {
        if (this.state == ProtocolState.WAIT_FOR_SERVER_DECISION ||
            this.state == ProtocolState.WAIT_FOR_SUCCESS) {
          this.state = ProtocolState.SUCCESS;
        }
        break;
      }
      // Failure
      case 4: {
        if (this.state == ProtocolState.WAIT_FOR_FAILURE) {
          this.state = ProtocolState.FAILURE;
        }
        break;
      }
      }
    }
    catch (IllegalArgumentException e) {
      state = ProtocolState.FAILURE;
    }
    catch (BufferUnderflowException e) {
      state = ProtocolState.FAILURE;
    }
    return response;
  }

  /**
   * Updates the protocol state from incoming message
   * and prepared response.
   *
   * @param data Incoming message from the server.
   *
   * @param builder Response builder for the message.
   */
  final void updateState(MessageReader data, MessageWriter builder) {
    if (data.hasResultIndication()) {
      // AT_RESULT_IND, type 135
      builder.writeShortAttribute((byte) -121, (short) 0);
      this.state = ProtocolState.WAIT_FOR_SERVER_NOTIFICATION;
    }
    else {
      this.state = ProtocolState.WAIT_FOR_SERVER_DECISION;
    }
  }

  /**
   * Gets the error generated by this peer.
   *
   * @return Message or failure code from this peer.
   */
  public final synchronized PeerErrorCode getFailureReason() {
    return this.failureReason;
  }

  /**
   * Gets the user identity for this peer.
   *
   * @return Identity.
   */
  public final String getIdentity() {
    return this.identity;
  }

  /**
   * Getter for the simCard field.
   */
  final SimCard getSimCard() {
    return this.simCard;
  }

  /**
   * Getter for the hmac field.
   */
  final Mac getHmac() {
    return this.hmac;
  }

  /**
   * Getter for the sha1 field.
   */
  final MessageDigest getSha1() {
    return this.sha1;
  }

  /**
   * Derives the key for the hmac field.
   *
   * @throws EapException If the key is rejected.
   */
  final void deriveKeys()
    throws EapException {
    // Master key: SHA-1 digest of the data fed to the sha1 field
    byte[] masterKey = this.sha1.digest();
    // Expanded key, 40 bytes
    byte[] expandedKey = new byte[2 * Sha1Constants.HASH_LENGTH];
    //First expansion
    byte[] intKey = masterKey.clone();
    // Hash the first 20 bytes of the expanded key
    sha1Compress(intKey, expandedKey, 0);
    // Hash the next 20 bytes
    for(int keyIndex = 1; keyIndex < Sha1Constants.KEY_COMPRESS_TIMES; ++keyIndex) {
      // intKey = intKey + first output block + 1, big-endian, carry dropped
      int keyCarry = 1;
      for(int index = Sha1Constants.HASH_LENGTH - 1; index >= 0; --index) {
        keyCarry += (intKey[index] & 0xff) +
          (expandedKey[index] & 0xff);
          if (keyCarry > 0xff) {
            keyCarry &= 0xff;
            intKey[index] = (byte)keyCarry;
            keyCarry = 1;
          }
          else {
            intKey[index] = (byte)keyCarry;
            keyCarry = 0;
          }
      }
      sha1Compress(intKey, expandedKey, keyIndex * 20);
    }
    try {
      this.hmac.init(new SecretKeySpec(expandedKey, 16,
        Sha1Constants.HMAC_KEY_LENGTH, this.hmac.getAlgorithm()));
    }
    catch (InvalidKeyException e) {
      throw new EapException();
    }
  }

}
