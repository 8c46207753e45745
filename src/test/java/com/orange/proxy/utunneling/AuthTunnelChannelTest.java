/*
 * Checks that the local proxy refuses a request with wrong Digest credentials with 407 and opens
 * nothing, and that a client set up by configureProxy gets its request through the tunnel with no
 * proxy header. A server thread acts as the tunnel's far end over two pipes. It decodes open and
 * data frames, answers each one and notes what it saw in forwarded, which the test checks after
 * each request.
 */
package com.orange.proxy.utunneling;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.orange.proxy.ProxyServer;
import com.orange.tunnel.protocol.Tunnel;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;

import org.apache.http.HttpResponse;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * An HTTP client goes through the local proxy: 407 challenge, Digest answer, then the request
 * reaches the tunnel (a test server on piped streams) without the proxy credentials.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class AuthTunnelChannelTest {
  /**
   * Slot 0 gets the host:port of a channel open and slot 1 the relayed data as text; both stay
   * null until the server thread reads such a frame.
   */
  private final String[] forwarded = new String[2];

  /** Tunnel server side: accepts every open on channel 42 and answers "ok" to any data. */
  private void serve(DataInputStream in, DataOutputStream out) throws Exception {
    while (true) {
      // Frame header as read here: one byte dropped, the type byte, the body length, then a
      // four-byte field read and dropped before the body itself.
      in.readByte();
      int type = in.readByte();
      byte[] body = new byte[in.readInt()];
      in.readInt();
      in.readFully(body);
      ByteBuffer frame = ByteBuffer.wrap(body);
      if (type == 1) {
        // [pending id][command][argument][port][name length][flags][name]
        forwarded[0] = new String(body, 11, frame.getShort(8)) + ":" + frame.getShort(6);
        out.write(new byte[] {4, 4, 0, 0, 0, 8, 0, 0, 0, 42, 1, 0, 0, 4});
        out.writeInt(frame.getInt(0));
      } else if (type == 3) {
        forwarded[1] = new String(body, 2, body.length - 2);
        byte[] answer = "HTTP/1.1 200 OK\r\nContent-Length: 2\r\n\r\nok".getBytes();
        out.write(new byte[] {4, 3});
        // The length covers the two-byte short written next plus the answer, here 2 + 40 = 42.
        out.writeInt(2 + answer.length);
        out.writeInt(42);
        out.writeShort(0);
        out.write(answer);
      }
      out.flush();
    }
  }

  @Test(timeout = 60000)
  public void digestAuthenticatedRequestIsForwardedThroughTunnel() throws Exception {
    // Two 64 KiB pipes: the tunnel writes into toServer for the server thread, and the server
    // writes into out for the tunnel to read from clientIn; each pipe's two ends are used from
    // different threads, so neither side blocks the other.
    PipedInputStream serverIn = new PipedInputStream(65536);
    PipedInputStream clientIn = new PipedInputStream(65536);
    final DataInputStream in = new DataInputStream(serverIn);
    PipedOutputStream toServer = new PipedOutputStream(serverIn);
    final DataOutputStream out = new DataOutputStream(new PipedOutputStream(clientIn));
    Thread server = new Thread() {
      public void run() {
        try {
          serve(in, out);
        } catch (Exception end) {
          // streams closed
        }
      }
    };
    server.start();
    Tunnel tunnel = new Tunnel();
    tunnel.open(clientIn, 65536, toServer);
    ProxyServer proxy = new ProxyServer(32768);
    proxy.start();
    AuthTunnelServer local = new AuthTunnelServer(tunnel, proxy);
    local.start(new InetSocketAddress("127.0.0.1", 0));

    DefaultHttpClient intruder = new DefaultHttpClient();
    local.configureProxy(intruder);
    intruder.getCredentialsProvider().setCredentials(
        new AuthScope(AuthScope.ANY_HOST, AuthScope.ANY_PORT, "authentication.acme.example", "digest"),
        new UsernamePasswordCredentials("utunneling@users.acme.example", "wrong"));
    // A wrong password for the proxy's Digest realm must end in 407, and forwarded[0] staying null
    // shows no channel open reached the tunnel.
    assertEquals(407, intruder.execute(new HttpGet("http://media.example:8080/hello")).getStatusLine().getStatusCode());
    assertEquals(null, forwarded[0]);

    DefaultHttpClient client = new DefaultHttpClient();
    local.configureProxy(client);
    HttpResponse response = client.execute(new HttpGet("http://media.example:8080/hello"));
    assertEquals(200, response.getStatusLine().getStatusCode());
    assertEquals("ok", EntityUtils.toString(response.getEntity()));
    assertEquals("media.example:8080", forwarded[0]);
    assertTrue(forwarded[1].startsWith("GET http://media.example:8080/hello HTTP/1.1\r\n"));
    assertFalse(forwarded[1].contains("Proxy-Authorization"));

    local.stop();
    proxy.stop();
    tunnel.stop();
  }
}
