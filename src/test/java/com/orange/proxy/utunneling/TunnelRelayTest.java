/*
 * Runs the tunnel's EAP-SIM authentication over a plain socket against TtgServer, then sends HTTP
 * and RTSP traffic through AuthTunnelServer and RtspTunnelServer. It checks what reaches
 * BackendServer, RtspServer and the tunnel server's event log. setUp sets the SIM identity and
 * starts the servers; each test calls open() first and startProxies() only once authenticated, and
 * tearDown stops what was started. The tunnel listener collects states into a shared list that
 * open() polls until authentication ends.
 */
package com.orange.proxy.utunneling;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.telephony.TelephonyManager;

import com.orange.eapsim.NetworkIdentity;
import com.orange.eapsim.PeerErrorCode;
import com.orange.proxy.ProxyServer;
import com.orange.tunnel.protocol.TunnelState;
import com.orange.utunneling.auth.TtgAuthenticator;
import com.orange.utunneling.card.SimCardState;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import stubs.backend.BackendServer;
import stubs.rtsp.RtspServer;
import stubs.sim.SimCardService;
import stubs.ttg.TtgServer;

/**
 * The tunnel against the tunnel server stand-in: EAP-SIM with the stand-in SIM, then the local HTTP and RTSP
 * proxies relaying through it. The tunnel is opened on a plain socket, wired as TunnelManager.connect wires it
 * after its TLS handshake (the stand-in has no certificate the app's trust store accepts).
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class TunnelRelayTest {
  /**
   * The same key is given to the server's subscriber entry and to the card, so both sides derive
   * the same EAP-SIM keys; the failure test passes a different key to the card only.
   */
  private static final byte[] KI = "stand-in sim key".getBytes();
  /**
   * Set as the phone's subscriber id in setUp and registered on the server under the same value;
   * the first test expects it inside the NAI.
   */
  private static final String IMSI = "208011234567890";

  /**
   * Written by the tunnel listener and read by open()'s polling loop, possibly on different
   * threads; the copy-on-write list lets the loop read it without locking.
   */
  private final List<TunnelState> states = new CopyOnWriteArrayList<TunnelState>();
  private TtgServer ttg;
  private RtspServer rtsp;
  private BackendServer backend;
  private TtgAuthenticator tunnel;
  private ProxyServer proxy;
  private AuthTunnelServer httpProxy;
  private RtspTunnelServer rtspProxy;

  @Before
  public void setUp() throws Exception {
    Application app = RuntimeEnvironment.getApplication();
    TelephonyManager telephony = app.getSystemService(TelephonyManager.class);
    // With this subscriber id and operator set on the shadow, initFromSim must succeed before any
    // tunnel is opened.
    shadowOf(telephony).setSubscriberId(IMSI);
    shadowOf(telephony).setSimOperator("20801");
    assertTrue(NetworkIdentity.initFromSim(app));
    // The port comes from the backend.port system property, default 18080; the first test builds
    // its expected open event from the same expression.
    backend = new BackendServer(Integer.getInteger("backend.port", 18080), new File("stubs/data/backend"));
    backend.start();
    rtsp = new RtspServer();
    ttg = new TtgServer(0, null);
    ttg.addSubscriber(IMSI, KI);
    // Only media.example goes to loopback, with port 554 mapped to the RTSP server's actual port
    // and other ports kept, e.g. 8080 stays 8080; other hosts resolve as given.
    ttg.setResolver((host, port) -> "media.example".equals(host)
        ? new InetSocketAddress("127.0.0.1", port == 554 ? rtsp.getPort() : port)
        : new InetSocketAddress(host, port));
  }

  @After
  public void tearDown() {
    // rtspProxy is assigned last in startProxies(), so non-null means all three were started; the
    // failure test never starts them.
    if (rtspProxy != null) {
      rtspProxy.stop();
      httpProxy.stop();
      proxy.stop();
    }
    tunnel.stop();
    ttg.stop();
    rtsp.stop();
    backend.stop();
  }

  /** Opens the tunnel with the given card and waits for the end of the authentication. */
  private TunnelState open(byte[] ki) throws Exception {
    tunnel = new TtgAuthenticator("internet", new SimCardService(ki, SimCardState.SIM), false);
    tunnel.setListener(state -> {
      states.add(state);
      if (state == TunnelState.OPENED) {
        try {
          tunnel.startAuthentication();
        } catch (Exception e) {
          throw new IllegalStateException(e);
        }
      }
    });
    Socket socket = new Socket("127.0.0.1", ttg.getPort());
    // Both directions get 32 KiB: the read size passed to open and a BufferedOutputStream for
    // writes.
    tunnel.open(socket.getInputStream(), 32768, new BufferedOutputStream(socket.getOutputStream(), 32768));
    long end = System.currentTimeMillis() + 10000;
    while (!states.contains(TunnelState.AUTHENTICATED) && !states.contains(TunnelState.AUTHENTICATION_FAILURE)
        && System.currentTimeMillis() < end) {
      Thread.sleep(20);
    }
    // If the 10 s deadline passes before either end state, this is some earlier state and the
    // caller's assertEquals fails.
    return states.get(states.size() - 1);
  }

  private void startProxies() throws Exception {
    proxy = new ProxyServer(32768);
    proxy.start();
    // Port 0 lets each proxy bind its own free loopback port, so one address object serves both;
    // both share this tunnel and one ProxyServer.
    InetSocketAddress local = new InetSocketAddress(InetAddress.getLoopbackAddress(), 0);
    httpProxy = new AuthTunnelServer(tunnel, proxy);
    httpProxy.start(local);
    rtspProxy = new RtspTunnelServer(tunnel, proxy);
    rtspProxy.start(local);
  }

  @Test(timeout = 60000)
  public void simAuthenticationThenHttpThroughTheProxyWithDigestOnly() throws Exception {
    assertEquals(TunnelState.AUTHENTICATED, open(KI));
    // Expected first event: the W-APN starting with the "internet" name given to TtgAuthenticator,
    // and an NAI made of "1", the IMSI and the operator realm.
    String identity = "W-APN : 'internet.w-apn.mnc001.mcc208.pub.3gppnetwork.org' NAI : '1" + IMSI
        + "@wlan.mnc001.mcc208.pub.3gppnetwork.org'";
    assertEquals("auth " + identity, ttg.getEvents().get(0));
    assertTrue(ttg.getEvents().get(1), ttg.getEvents().get(1).startsWith("eap success 1" + IMSI));
    startProxies();

    String url = backend.getServicePlanUrl() + "?lang=en";
    DefaultHttpClient client = new DefaultHttpClient();
    httpProxy.configureProxy(client);
    HttpResponse response = client.execute(new HttpGet(url));
    assertEquals(200, response.getStatusLine().getStatusCode());
    assertTrue(EntityUtils.toString(response.getEntity()).contains("<"));
    assertTrue(backend.getRequests().get(0).startsWith("GET /otvp/servicePlan"));
    // The request must have gone out as a TCP open on the tunnel to the backend's loopback port.
    assertTrue(ttg.getEvents().toString(), ttg.getEvents().contains("open tcp 127.0.0.1:" + Integer.getInteger("backend.port", 18080)));

    // Without the proxy's credentials: challenged, nothing relayed
    AuthTunnelServer.clearProxy(client);
    DefaultHttpClient stranger = new DefaultHttpClient();
    httpProxy.configureProxy(stranger);
    // Clearing the provider removes whatever credentials configureProxy set up, so this client
    // cannot answer the Digest challenge; the backend count staying at 1 shows the refused request
    // was not relayed.
    stranger.getCredentialsProvider().clear();
    assertEquals(407, stranger.execute(new HttpGet(url)).getStatusLine().getStatusCode());
    assertEquals(1, backend.getRequests().size());
  }

  private static String exchange(Socket socket, String request) throws Exception {
    OutputStream out = socket.getOutputStream();
    out.write(request.getBytes(StandardCharsets.ISO_8859_1));
    out.flush();
    InputStream in = socket.getInputStream();
    // Reads one reply: byte by byte until the blank line ending the headers, then as many body
    // bytes as a Content-Length header gives, e.g. "Content-Length: 120" reads 120 more; with no
    // such header the reply is the headers alone. Each byte becomes one char, matching the
    // ISO-8859-1 used to send.
    StringBuilder reply = new StringBuilder();
    while (!reply.toString().contains("\r\n\r\n")) {
      reply.append((char) in.read());
    }
    Matcher length = Pattern.compile("Content-Length: *(\\d+)").matcher(reply);
    if (length.find()) {
      for (int i = Integer.parseInt(length.group(1)); i > 0; i--) {
        reply.append((char) in.read());
      }
    }
    return reply.toString();
  }

  @Test(timeout = 60000)
  public void rtspSessionAndRtpRelayedThroughTheTunnel() throws Exception {
    assertEquals(TunnelState.AUTHENTICATED, open(KI));
    startProxies();
    // The rewritten URI points at the local RTSP proxy, keeps the /live/7 path and appends a
    // ut_rtsp_proxy query parameter.
    String uri = rtspProxy.rewriteUri("rtsp://media.example/live/7");
    InetSocketAddress local = rtspProxy.getLocalAddress();
    assertTrue(uri, uri.startsWith("rtsp://" + local.getAddress().getHostAddress() + ":" + local.getPort() + "/live/7?ut_rtsp_proxy="));

    // The 10 s timeout makes receive throw instead of hanging if no packet is relayed.
    DatagramSocket player = new DatagramSocket(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0));
    player.setSoTimeout(10000);
    int rtpPort = player.getLocalPort();
    Socket socket = new Socket(local.getAddress(), local.getPort());
    assertTrue(exchange(socket, "OPTIONS " + uri + " RTSP/1.0\r\nCSeq: 1\r\n\r\n").startsWith("RTSP/1.0 200 OK\r\nCSeq: 1\r\n"));
    String describe = exchange(socket, "DESCRIBE " + uri + " RTSP/1.0\r\nCSeq: 2\r\nAccept: application/sdp\r\n\r\n");
    // The SDP's connection address is the tunnel's own, its content length follows the rewritten body
    assertTrue(describe, describe.contains("\r\nc=IN IP4 0.0.0.0\r\n"));
    assertTrue(describe, describe.contains("a=control:rtsp://"));
    // client_port offers the player socket's port and the next one, the RTP/RTCP pair RTSP
    // expects.
    String setup = exchange(socket, "SETUP " + uri + " RTSP/1.0\r\nCSeq: 3\r\nTransport: RTP/AVP;unicast;client_port="
        + rtpPort + "-" + (rtpPort + 1) + ";\r\n\r\n");
    Matcher serverPorts = Pattern.compile("server_port=(\\d+)-(\\d+);").matcher(setup);
    assertTrue(setup, serverPorts.find());
    // The player is given the proxy's local relay ports, not the streaming server's
    assertTrue(setup, Integer.parseInt(serverPorts.group(1)) != rtsp.getRtpPort());
    assertTrue(exchange(socket, "PLAY " + uri + " RTSP/1.0\r\nCSeq: 4\r\n\r\n").startsWith("RTSP/1.0 200 OK"));

    byte[] buffer = new byte[2048];
    DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
    player.receive(packet);
    // The first 12 bytes are the fixed RTP header; the rest is the payload the RTSP server sent.
    assertEquals("frame 1", new String(buffer, 12, packet.getLength() - 12, StandardCharsets.ISO_8859_1));
    // All four requests, OPTIONS to PLAY, must have reached the streaming server.
    assertEquals(4, rtsp.getRequests().size());
    assertTrue(ttg.getEvents().toString(), ttg.getEvents().contains("open udp " + rtpPort));
    socket.close();
    player.close();
  }

  @Test(timeout = 60000)
  public void simWithAnotherKeyEndsInAuthenticationFailure() throws Exception {
    assertEquals(TunnelState.AUTHENTICATION_FAILURE, open("another card key".getBytes()));
    // The server's AT_MAC does not match the card's keys: Client-Error, then EAP-Failure
    assertEquals(PeerErrorCode.PEER_ERROR_AT_MAC, tunnel.getFailureReason());
    // Event 0 is still the identity; event 1 records the EAP outcome.
    assertTrue(ttg.getEvents().toString(), ttg.getEvents().get(1).startsWith("eap failure"));
  }
}
