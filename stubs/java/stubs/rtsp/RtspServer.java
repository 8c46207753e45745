// Stand-in for the streaming server the RTSP proxy relays to: answers OPTIONS, DESCRIBE (an SDP for the asked
// path, with a control URL per track), SETUP (a session, the client ports echoed and the server's RTP/RTCP ports),
// PLAY (then sends RTP packets to the client ports at the address the request came from) and TEARDOWN.
package stubs.rtsp;

import java.io.*;
import java.net.*;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.*;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.*;

public final class RtspServer {
	private static final Pattern CLIENT_PORT = Pattern.compile("client_port=(\\d+)-(\\d+)");

	private final ServerSocket server;
	private final DatagramSocket rtp;
	private final DatagramSocket rtcp;
	private final List<String> requests = new CopyOnWriteArrayList<>();
	private final List<String> received = new CopyOnWriteArrayList<>();

	public RtspServer() throws IOException {
		server = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
		rtp = new DatagramSocket(new InetSocketAddress("127.0.0.1", 0));
		rtcp = new DatagramSocket(new InetSocketAddress("127.0.0.1", rtp.getLocalPort() + 1));
		start(this::accept);
		start(this::receiveRtcp);
	}

	private static void start(Runnable task) {
		Thread thread = new Thread(task, "rtsp");
		thread.setDaemon(true);
		thread.start();
	}

	public int getPort() {
		return server.getLocalPort();
	}

	public int getRtpPort() {
		return rtp.getLocalPort();
	}

	/** Request lines received, in order. */
	public List<String> getRequests() {
		return new ArrayList<>(requests);
	}

	/** RTCP packets received from the client, as text. */
	public List<String> getReceived() {
		return new ArrayList<>(received);
	}

	public void stop() {
		try {
			server.close();
		} catch (IOException e) {
			// closed
		}
		rtp.close();
		rtcp.close();
	}

	private void accept() {
		while (!server.isClosed()) {
			try {
				Socket client = server.accept();
				start(() -> serve(client));
			} catch (IOException e) {
				return;
			}
		}
	}

	private void receiveRtcp() {
		byte[] buffer = new byte[2048];
		while (!rtcp.isClosed()) {
			try {
				DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
				rtcp.receive(packet);
				received.add(new String(buffer, 0, packet.getLength(), StandardCharsets.ISO_8859_1));
			} catch (IOException e) {
				return;
			}
		}
	}

	private void serve(Socket client) {
		try (Socket socket = client) {
			BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.ISO_8859_1));
			OutputStream out = socket.getOutputStream();
			String session = Long.toString(Math.abs(new Random().nextLong() % 100000000L));
			int[] clientPorts = null;
			String line;
			while ((line = in.readLine()) != null) {
				if (line.isEmpty()) {
					continue;
				}
				String requestLine = line;
				Map<String, String> headers = new LinkedHashMap<>();
				while ((line = in.readLine()) != null && !line.isEmpty()) {
					int colon = line.indexOf(':');
					headers.put(line.substring(0, colon).trim().toLowerCase(Locale.ROOT), line.substring(colon + 1).trim());
				}
				requests.add(requestLine);
				String[] parts = requestLine.split(" ");
				String method = parts[0];
				URI uri = URI.create(parts[1]);
				StringBuilder reply = new StringBuilder();
				String body = "";
				String status = "200 OK";
				switch (method) {
				case "OPTIONS":
					reply.append("Public: OPTIONS, DESCRIBE, SETUP, PLAY, TEARDOWN\r\n");
					break;
				case "DESCRIBE":
					String base = "rtsp://" + uri.getRawAuthority() + uri.getRawPath();
					body = "v=0\r\no=- " + session + " 1 IN IP4 " + uri.getHost() + "\r\ns=" + uri.getPath() + "\r\nc=IN IP4 "
							+ uri.getHost() + "\r\nt=0 0\r\na=control:" + base + "\r\nm=video 0 RTP/AVP 96\r\na=rtpmap:96 H264/90000\r\n"
							+ "a=control:" + base + "/trackID=1\r\n";
					reply.append("Content-Base: ").append(base).append("/\r\nContent-Type: application/sdp\r\n");
					break;
				case "SETUP":
					Matcher ports = CLIENT_PORT.matcher(headers.getOrDefault("transport", ""));
					if (!ports.find()) {
						status = "461 Unsupported Transport";
						break;
					}
					clientPorts = new int[] {Integer.parseInt(ports.group(1)), Integer.parseInt(ports.group(2))};
					reply.append("Session: ").append(session).append("\r\nTransport: RTP/AVP;unicast;client_port=")
							.append(clientPorts[0]).append('-').append(clientPorts[1]).append(";server_port=").append(getRtpPort())
							.append('-').append(getRtpPort() + 1).append(";\r\n");
					break;
				case "PLAY":
					if (clientPorts == null) {
						status = "455 Method Not Valid in This State";
						break;
					}
					// The request's Session header is not checked here, whereas an RTSP server
					// answers 454 Session Not Found to an unknown session.
					reply.append("Session: ").append(session).append("\r\n");
					break;
				case "TEARDOWN":
					reply.append("Session: ").append(session).append("\r\n");
					break;
				default:
					status = "501 Not Implemented";
				}
				byte[] content = body.getBytes(StandardCharsets.ISO_8859_1);
				String head = "RTSP/1.0 " + status + "\r\nCSeq: " + headers.getOrDefault("cseq", "0") + "\r\n" + reply
						+ (content.length > 0 ? "Content-Length: " + content.length + "\r\n" : "") + "\r\n";
				out.write(head.getBytes(StandardCharsets.ISO_8859_1));
				out.write(content);
				out.flush();
				// Only three packets are sent, and they are sent before the next request is read,
				// unlike a streaming server, which keeps sending until PAUSE or TEARDOWN.
				if (method.equals("PLAY") && status.startsWith("200")) {
					sendRtp(socket.getInetAddress(), clientPorts[0]);
				}
				if (method.equals("TEARDOWN")) {
					return;
				}
			}
		} catch (IOException e) {
			// connection ended
		}
	}

	/** A few RTP packets (version 2, payload type 96) carrying their sequence number as text. */
	private void sendRtp(InetAddress to, int port) throws IOException {
		for (int sequence = 1; sequence <= 3; sequence++) {
			byte[] payload = ("frame " + sequence).getBytes(StandardCharsets.ISO_8859_1);
			ByteBuffer packet = ByteBuffer.allocate(12 + payload.length);
			packet.put((byte) 0x80).put((byte) 96).putShort((short) sequence).putInt(sequence * 3000).putInt(0x1234).put(payload);
			rtp.send(new DatagramPacket(packet.array(), packet.capacity(), to, port));
		}
	}
}
