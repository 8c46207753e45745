/*
 * Runs whole EAP-SIM and EAP-AKA exchanges against a peer authenticator under Robolectric. The
 * server side is built on EapPeer, so its packets, MACs and keys come from the same writer, reader
 * and key derivation the peer uses. Before each test, a SIM identity is set in the shadowed
 * telephony service. The server then writes requests, the peer processes them, and the server
 * reads and checks each response. Network-side keys come from TestSimCard, whose answers depend
 * only on its fixed key and the challenge, so both sides reach the same values. Bare EAP result
 * packets end each exchange in success or failure.
 */
package com.orange.eapsim;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.telephony.TelephonyManager;

import com.orange.utunneling.card.SimInfo;

import java.nio.ByteBuffer;
import java.util.Arrays;

import javax.crypto.Mac;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * EAP-SIM and EAP-AKA exchanges between the peer and a server side built from the same
 * message writer, reader and key derivation.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class EapPeerTest {
  /**
   * EAP method type values, used as the type byte of each request and checked in each response.
   */
  private static final byte SIM = 18;
  private static final byte AKA = 23;

  /**
   * Network-side source of SRES, Kc, IK, CK and RES. The peers' own TestSimCard instances answer
   * identically, since every answer is a digest of one static key and the input.
   */
  private final TestSimCard card = new TestSimCard();

  /** Server side: EapPeer gives it the SHA-1, key derivation and HMAC the peer uses. */
  private static final class Server extends EapPeer {
    /**
     * The server's own card is never queried; it only uses the SHA-1, key derivation and HMAC it
     * inherits.
     */
    Server(byte type) throws Exception {
      super(type, "server", new TestSimCard());
    }

    /**
     * The server never processes packets as a peer, so it has no answer to give.
     */
    @Override
    MessageWriter handleMessage(byte identifier, MessageReader message) {
      return null;
    }

    /** The writer builds responses: turn it into a request, MAC computed over packet | extra. */
    ByteBuffer request(MessageWriter writer, boolean withMac, byte[] extra) throws Exception {
      byte[] packet = writer.build().array();
      // Code byte 1 turns the packet into a request; read expects the peer to answer with code 2.
      packet[0] = 1;
      if (withMac) {
        Mac mac = getHmac();
        // The MAC value is taken to be the last 16 bytes: they are zeroed, hashed with the rest,
        // then overwritten with the HMAC, which is the computation the peer repeats to check it.
        Arrays.fill(packet, packet.length - 16, packet.length, (byte) 0);
        mac.update(packet);
        if (extra != null) {
          mac.update(extra);
        }
        System.arraycopy(mac.doFinal(), 0, packet, packet.length - 16, 16);
      }
      return ByteBuffer.wrap(packet);
    }

    /** Reads a peer response, checking its code, type and subtype. */
    MessageReader read(ByteBuffer response, byte type, int subtype) throws Exception {
      assertEquals(2, response.get(0));
      // The length field at offset 2 must equal the buffer's limit, so the response holds exactly
      // one packet and nothing after it.
      assertEquals(response.limit(), response.getShort(2));
      assertEquals(type, response.get(4));
      // Skips code, identifier, length and type, so the reader starts at the subtype byte.
      response.position(5);
      MessageReader reader = new MessageReader(this, response);
      assertEquals(subtype, reader.getMessageType());
      return reader;
    }
  }

  private static byte[] lengthPrefixed(ByteBuffer attribute) {
    // Reads the 2-byte length just before the attribute buffer's position and copies that many
    // bytes. For example, a length of 16 copies the next 16 bytes and moves the position past
    // them.
    byte[] value = new byte[attribute.getShort(attribute.position() - 2)];
    attribute.get(value);
    return value;
  }

  private static ByteBuffer result(int code, int identifier) {
    // A header-only EAP packet of length 4. The tests use code 3 to reach SUCCESS and code 4 to
    // reach FAILURE.
    return ByteBuffer.wrap(new byte[] {(byte) code, (byte) identifier, 0, 4});
  }

  private static byte[] rands(int count) {
    // 16 bytes per RAND, with byte i set to (i*7+3) cut to a byte: byte 0 is 3, byte 1 is 10, byte
    // 16 is 115. So rands(1) equals the first 16 bytes of rands(2).
    byte[] rands = new byte[16 * count];
    for (int i = 0; i < rands.length; i++) {
      rands[i] = (byte) (i * 7 + 3);
    }
    return rands;
  }

  @Before
  public void setUpSimIdentity() {
    Application app = RuntimeEnvironment.getApplication();
    // The permission is granted first so the subscriber id can be read. The identities asserted
    // later are built from these two values, and initFromSim must succeed before any authenticator
    // is created.
    shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
    TelephonyManager telephony = app.getSystemService(TelephonyManager.class);
    shadowOf(telephony).setSubscriberId("208011234567890");
    shadowOf(telephony).setSimOperator("20801");
    assertTrue(NetworkIdentity.initFromSim(app));
  }

  /** Start and Challenge as far as the peer's Challenge response; returns {response, SRES}. */
  private Object[] simChallenge(SimAuthenticator peer, Server server, boolean corruptServerMac) throws Exception {
    MessageWriter start = new MessageWriter(server, (byte) 1, SIM, (byte) 10);
    // The {0, 1} written here is hashed again further down, as both the version list and the
    // selected version.
    start.writeLengthPrefixed((byte) 15, new byte[] {0, 1});
    ByteBuffer startResponse = peer.processPacket(server.request(start, false, null));
    MessageReader reply = server.read(startResponse, SIM, 10);
    byte[] nonce = new byte[16];
    // The peer's nonce feeds the key derivation and is also appended to the MAC input of the
    // Challenge request.
    reply.getAttribute((byte) 7).get(nonce);
    byte[] identity = lengthPrefixed(reply.getAttribute((byte) 14));
    assertEquals(peer.getIdentity(), new String(identity));

    // A retransmitted Start gets the same, complete response again
    ByteBuffer again = peer.processPacket(server.request(start, false, null));
    // The retransmitted response is compared only over its position-to-limit range, against the
    // whole backing array of the first response.
    assertArrayEquals(startResponse.array(), Arrays.copyOfRange(again.array(), again.position(), again.limit()));

    // Network side of the key derivation: Kc and SRES of each RAND
    byte[] rands = rands(2);
    // Two RANDs give 8 bytes of SRES (4 each) and 16 bytes of Kc (8 each), appended in RAND order.
    ByteBuffer kc = ByteBuffer.allocate(16);
    ByteBuffer sres = ByteBuffer.allocate(8);
    for (int i = 0; i < 2; i++) {
      SimInfo info = card.getInfo(Arrays.copyOfRange(rands, 16 * i, 16 * i + 16));
      sres.putInt(info.getSlot());
      kc.putLong(info.getSerialNumber());
    }
    // The hash order must match the peer's; any difference yields other keys and so a MAC
    // mismatch.
    server.getSha1().update(identity);
    server.getSha1().update(kc.array());
    server.getSha1().update(nonce);
    server.getSha1().update(new byte[] {0, 1}); // version list
    server.getSha1().update(new byte[] {0, 1}); // selected version
    server.deriveKeys();

    MessageWriter challenge = new MessageWriter(server, (byte) 2, SIM, (byte) 11, true);
    challenge.writeLengthPrefixed((byte) 1, rands);
    // The MAC of this request covers the packet followed by the nonce.
    ByteBuffer request = server.request(challenge, true, nonce);
    if (corruptServerMac) {
      // Flips the low bit of the last byte, which lies inside the MAC value, so only the MAC is
      // wrong.
      request.array()[request.limit() - 1] ^= 1;
    }
    // Both values are returned because checking the peer's MAC needs the SRES values as extra
    // input.
    return new Object[] {peer.processPacket(request), sres.array()};
  }

  @Test
  public void simExchangeSucceedsWithVerifiedPeerMac() throws Exception {
    SimAuthenticator peer = new SimAuthenticator(card);
    assertEquals("1208011234567890@wlan.mnc001.mcc208.pub.3gppnetwork.org", peer.getIdentity());
    Server server = new Server(SIM);

    Object[] challenge = simChallenge(peer, server, false);
    // Throws MacMismatchException unless the peer's AT_MAC covers packet | SRES values
    server.read((ByteBuffer) challenge[0], SIM, 11).verifyMac((byte[]) challenge[1]);
    assertEquals(AuthResult.IN_PROGRESS, peer.getResult());

    // EAP-Success with identifier 3 draws no response and completes the exchange.
    assertNull(peer.processPacket(result(3, 3)));
    assertEquals(AuthResult.SUCCESS, peer.getResult());
  }

  @Test
  public void simChallengeWithWrongServerMacIsRefused() throws Exception {
    SimAuthenticator peer = new SimAuthenticator(card);
    Server server = new Server(SIM);

    Object[] challenge = simChallenge(peer, server, true);
    // Client-Error (14) instead of a Challenge response, then only EAP-Failure ends it
    server.read((ByteBuffer) challenge[0], SIM, 14);
    assertEquals(PeerErrorCode.PEER_ERROR_AT_MAC, peer.getFailureReason());
    // A Success that follows a refused Challenge is ignored, so the result stays in progress.
    assertNull(peer.processPacket(result(3, 3)));
    assertEquals(AuthResult.IN_PROGRESS, peer.getResult());
    assertNull(peer.processPacket(result(4, 3)));
    assertEquals(AuthResult.FAILURE, peer.getResult());
  }

  @Test
  public void akaExchangeSucceedsWithVerifiedPeerMacAndRes() throws Exception {
    AkaAuthenticator peer = new AkaAuthenticator(card);
    Server server = new Server(AKA);

    MessageWriter identityRequest = new MessageWriter(server, (byte) 1, AKA, (byte) 5);
    // An identity request with no attributes; the reply's identity is read from attribute 14.
    MessageReader reply = server.read(peer.processPacket(server.request(identityRequest, false, null)), AKA, 5);
    byte[] identity = lengthPrefixed(reply.getAttribute((byte) 14));
    assertEquals("0208011234567890@wlan.mnc001.mcc208.pub.3gppnetwork.org", new String(identity));

    // rand is the first 16 bytes of the pattern and autn the next 16, so the two differ.
    byte[] rand = rands(1);
    byte[] autn = Arrays.copyOfRange(rands(2), 16, 32);
    byte[] ik = card.getFiles(rand, autn).getFileHeader();
    byte[] ck = card.getFiles(rand, autn).getFileData();
    // The AKA keys hash IK, then CK, after the identity; the peer must use the same order.
    server.getSha1().update(identity);
    server.getSha1().update(ik);
    server.getSha1().update(ck);
    server.deriveKeys();

    MessageWriter challenge = new MessageWriter(server, (byte) 2, AKA, (byte) 1, true);
    challenge.writeLengthPrefixed((byte) 1, rand);
    challenge.writeLengthPrefixed((byte) 2, autn);
    // The MAC here covers the packet alone, with no extra input.
    reply = server.read(peer.processPacket(server.request(challenge, true, null)), AKA, 1);
    // The 8-byte RES in the response must equal the card's checksum for the same rand and autn.
    assertArrayEquals(card.getFiles(rand, autn).getFileChecksum(), lengthPrefixed(reply.getAttribute((byte) 3)));
    reply.verifyMac(null);

    assertNull(peer.processPacket(result(3, 3)));
    assertEquals(AuthResult.SUCCESS, peer.getResult());
  }
}
