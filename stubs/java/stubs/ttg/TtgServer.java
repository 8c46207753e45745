// Stand-in for the operator's tunnel server (TTG) the app's utunneling session connects to: the framed protocol
// (header, type, length, channel; auth-type list, auth-status and auth-channel commands, channel open/close, data),
// EAP-SIM authentication of the subscriber against the keys of the stand-in SIM (stubs.sim), then TCP and UDP
// channels relayed to local targets (the host's resolver maps the names the app asks for). It listens with TLS
// when the host hands in a server socket factory, otherwise on a plain socket. Outgoing relays are made from
// 127.0.0.2, so a relayed RTP server sends its datagrams back to the tunnel, as it would to a real TTG.
package stubs.ttg;

import stubs.sim.SimCardService;

import java.io.*;
import java.net.*;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.*;
import java.util.concurrent.*;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ServerSocketFactory;

public final class TtgServer {
	/** Where a name and port asked by the app are served. */
	public interface Resolver {
		InetSocketAddress resolve(String host, int port);
	}

	public static final InetAddress RELAY_ADDRESS = address("127.0.0.2");

	private final ServerSocket server;
	private final Map<String, byte[]> subscribers = new ConcurrentHashMap<>();
	private volatile Resolver resolver = (host, port) -> new InetSocketAddress(host, port);
	private final List<String> events = new CopyOnWriteArrayList<>();
	private final Set<Session> sessions = ConcurrentHashMap.newKeySet();

	public TtgServer(int port, ServerSocketFactory factory) throws IOException {
		server = (factory == null ? ServerSocketFactory.getDefault() : factory).createServerSocket();
		server.setReuseAddress(true);
		server.bind(new InetSocketAddress("127.0.0.1", port));
		Thread acceptor = new Thread(this::accept, "ttg");
		acceptor.setDaemon(true);
		acceptor.start();
	}

	private static InetAddress address(String text) {
		try {
			return InetAddress.getByName(text);
		} catch (UnknownHostException e) {
			throw new IllegalStateException(e);
		}
	}

	public int getPort() {
		return server.getLocalPort();
	}

	public void addSubscriber(String imsi, byte[] ki) {
		subscribers.put(imsi, ki.clone());
	}

	public void setResolver(Resolver resolver) {
		this.resolver = resolver;
	}

	/** What happened, in order: "auth <identity>", "eap success <imsi>", "eap failure ...", "open tcp host:port"... */
	public List<String> getEvents() {
		return new ArrayList<>(events);
	}

	public void stop() {
		try {
			server.close();
		} catch (IOException e) {
			// closed
		}
		for (Session session : sessions) {
			session.close();
		}
	}

	private void accept() {
		while (!server.isClosed()) {
			try {
				Session session = new Session(server.accept());
				sessions.add(session);
				Thread thread = new Thread(session, "ttg-session");
				thread.setDaemon(true);
				thread.start();
			} catch (IOException e) {
				return;
			}
		}
	}

	/** One tunnel: its frames, its EAP exchange and its relayed channels. */
	private final class Session implements Runnable {
		private final Socket socket;
		private DataOutputStream out;
		private final Map<Integer, Closeable> channels = new ConcurrentHashMap<>();
		private int nextChannel = 100;
		private int authChannel = -1;
		private boolean authenticated;
		// EAP-SIM state
		private int eapId = 1;
		private String identity;
		private byte[] nonce;
		private byte[] sres;
		private byte[] kAut;
		private byte[] ki;

		Session(Socket socket) {
			this.socket = socket;
		}

		void close() {
			try {
				socket.close();
			} catch (IOException e) {
				// closed
			}
			for (Closeable channel : channels.values()) {
				try {
					channel.close();
				} catch (IOException e) {
					// closed
				}
			}
		}

		public void run() {
			try {
				DataInputStream in = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
				out = new DataOutputStream(new BufferedOutputStream(socket.getOutputStream()));
				while (true) {
					int header = in.readUnsignedByte();
					if ((header & 0xfc) != 4) {
						throw new IOException("version " + header);
					}
					int type = in.readByte();
					byte[] body = new byte[in.readInt()];
					int channel = in.readInt();
					in.readFully(body);
					frame(type, channel, ByteBuffer.wrap(body));
				}
			} catch (IOException e) {
				// tunnel closed
			} finally {
				sessions.remove(this);
				close();
			}
		}

		private synchronized void send(int type, int channel, byte[] body) throws IOException {
			out.writeByte(4);
			out.writeByte(type);
			out.writeInt(body.length);
			out.writeInt(channel);
			out.write(body);
			out.flush();
		}

		private void command(int channel, int command, int argument, byte[] payload) throws IOException {
			ByteBuffer body = ByteBuffer.allocate(4 + payload.length);
			body.put((byte) command).put((byte) argument).putShort((short) payload.length).put(payload);
			send(4, channel, body.array());
		}

		private void data(int channel, InetSocketAddress from, byte[] bytes, int length) throws IOException {
			byte[] name = from == null ? new byte[0] : from.getAddress().getHostAddress().getBytes(StandardCharsets.ISO_8859_1);
			int addressLength = from == null ? 0 : name.length + 5;
			ByteBuffer body = ByteBuffer.allocate(2 + addressLength + length);
			body.putShort((short) addressLength);
			if (from != null) {
				body.putShort((short) from.getPort()).putShort((short) name.length).put((byte) 0).put(name);
			}
			body.put(bytes, 0, length);
			send(3, channel, body.array());
		}

		private void frame(int type, int channel, ByteBuffer body) throws IOException {
			switch (type) {
			case 7: { // offered authentication types
				int count = body.get() & 0xff;
				boolean sim = false;
				for (int i = 0; i < count; i++) {
					sim |= body.get() == 1;
				}
				authChannel = nextChannel++;
				command(0, 7, sim ? 0 : 1, ByteBuffer.allocate(5).putInt(authChannel).put((byte) 1).array());
				break;
			}
			case 5: { // authentication channel open, with the identity text
				int asked = body.getInt();
				byte[] text = new byte[body.getShort() & 0xffff];
				body.get(text);
				events.add("auth " + new String(text, StandardCharsets.US_ASCII).trim());
				command(asked, 5, asked == authChannel ? 0 : 1, new byte[0]);
				if (asked == authChannel) {
					// EAP-SIM/Start with the version list {1}
					eap(eapPacket(1, 10, attribute(15, new byte[] {0, 2, 0, 1})));
				}
				break;
			}
			case 3: { // data
				int addressLength = body.getShort() & 0xffff;
				InetSocketAddress to = null;
				if (addressLength > 0) {
					int port = body.getShort() & 0xffff;
					byte[] name = new byte[body.getShort() & 0xffff];
					body.get();
					body.get(name);
					to = resolver.resolve(new String(name, StandardCharsets.ISO_8859_1), port);
				}
				byte[] bytes = new byte[body.remaining()];
				body.get(bytes);
				if (channel == authChannel) {
					eapResponse(ByteBuffer.wrap(bytes));
				} else {
					Closeable target = channels.get(channel);
					if (target instanceof Socket) {
						OutputStream stream = ((Socket) target).getOutputStream();
						stream.write(bytes);
						stream.flush();
					} else if (target instanceof DatagramSocket && to != null) {
						((DatagramSocket) target).send(new DatagramPacket(bytes, bytes.length, to));
					}
				}
				break;
			}
			case 2: { // the app closes a channel
				if (channel == authChannel) {
					authChannel = -1;
				}
				Closeable target = channels.remove(channel);
				if (target != null) {
					target.close();
				}
				break;
			}
			case 1: { // channel open
				int pending = body.getInt();
				int command = body.get();
				body.get();
				int port = body.getShort() & 0xffff;
				byte[] name = new byte[body.getShort() & 0xffff];
				body.get();
				body.get(name);
				open(pending, command, new String(name, StandardCharsets.ISO_8859_1), port);
				break;
			}
			default: // 6: ready to receive
				break;
			}
		}

		private void open(int pending, int command, String host, int port) throws IOException {
			int id = nextChannel++;
			Closeable target = null;
			if (authenticated) {
				try {
					if (command == 2) {
						Socket relay = new Socket();
						relay.bind(new InetSocketAddress(RELAY_ADDRESS, 0));
						relay.connect(resolver.resolve(host, port), 5000);
						target = relay;
						events.add("open tcp " + host + ":" + port);
					} else {
						// receive socket: datagrams sent to the tunnel at this port reach the app
						target = new DatagramSocket(new InetSocketAddress(RELAY_ADDRESS, port));
						events.add("open udp " + port);
					}
				} catch (IOException e) {
					events.add("refused " + host + ":" + port + " " + e);
				}
			}
			command(id, 1, target == null ? 1 : 0, ByteBuffer.allocate(4).putInt(pending).array());
			if (target != null) {
				channels.put(id, target);
				final Closeable source = target;
				Thread pump = new Thread(() -> pump(id, source), "ttg-relay-" + id);
				pump.setDaemon(true);
				pump.start();
			}
		}

		/** Relays what the target sends back to the app, and closes the channel when it ends. */
		private void pump(int id, Closeable target) {
			byte[] buffer = new byte[16384];
			try {
				if (target instanceof Socket) {
					InputStream in = ((Socket) target).getInputStream();
					int count;
					while ((count = in.read(buffer)) > 0) {
						data(id, null, buffer, count);
					}
					if (channels.remove(id) != null) {
						send(2, id, new byte[0]);
					}
				} else {
					DatagramSocket udp = (DatagramSocket) target;
					while (true) {
						DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
						udp.receive(packet);
						data(id, (InetSocketAddress) packet.getSocketAddress(), buffer, packet.getLength());
					}
				}
			} catch (IOException e) {
				// closed
			} finally {
				try {
					target.close();
				} catch (IOException e) {
					// closed
				}
			}
		}

		// ---- EAP-SIM, network side (RFC 4186) ----

		private void eap(byte[] packet) throws IOException {
			data(authChannel, null, packet, packet.length);
		}

		private byte[] eapPacket(int code, int subtype, byte[]... attributes) {
			int length = 8;
			for (byte[] attribute : attributes) {
				length += attribute.length;
			}
			ByteBuffer packet = ByteBuffer.allocate(length);
			packet.put((byte) code).put((byte) eapId).putShort((short) length).put((byte) 18).put((byte) subtype).putShort((short) 0);
			for (byte[] attribute : attributes) {
				packet.put(attribute);
			}
			return packet.array();
		}

		/** Type, length in words, value padded to a word. */
		private byte[] attribute(int type, byte[] value) {
			int length = (value.length + 2 + 3) / 4 * 4;
			ByteBuffer attribute = ByteBuffer.allocate(length);
			attribute.put((byte) type).put((byte) (length / 4)).put(value);
			return attribute.array();
		}

		private Map<Integer, byte[]> attributes(ByteBuffer packet) {
			Map<Integer, byte[]> found = new HashMap<>();
			packet.position(8);
			while (packet.remaining() >= 4) {
				int type = packet.get() & 0xff;
				byte[] value = new byte[(packet.get() & 0xff) * 4 - 2];
				packet.get(value);
				found.put(type, value);
			}
			return found;
		}

		private void finish(boolean success, String why) throws IOException {
			authenticated = success;
			events.add(success ? "eap success " + identity : "eap failure " + why);
			send(3, authChannel, ByteBuffer.allocate(6).putShort((short) 0).put((byte) (success ? 3 : 4)).put((byte) eapId).putShort((short) 4).array());
		}

		private void eapResponse(ByteBuffer packet) throws IOException {
			int subtype = packet.get(5);
			if (packet.get(0) != 2 || packet.get(4) != 18 || (packet.get(1) & 0xff) != eapId) {
				return;
			}
			Map<Integer, byte[]> attributes = attributes(packet.duplicate());
			eapId++;
			if (subtype == 10) { // Start: NONCE_MT, SELECTED_VERSION, IDENTITY
				nonce = Arrays.copyOfRange(attributes.get(7), 2, 18);
				byte[] id = attributes.get(14);
				identity = new String(id, 2, ((id[0] & 0xff) << 8) | (id[1] & 0xff), StandardCharsets.US_ASCII);
				String imsi = identity.substring(1, identity.indexOf('@'));
				ki = subscribers.get(imsi);
				if (ki == null) {
					// General failure before authentication (P bit set): the peer acknowledges, then EAP-Failure
					eap(eapPacket(1, 12, attribute(12, new byte[] {0x40, 0})));
					return;
				}
				SecureRandom random = new SecureRandom();
				byte[] rands = new byte[32];
				random.nextBytes(rands);
				ByteBuffer kc = ByteBuffer.allocate(16);
				ByteBuffer sresValues = ByteBuffer.allocate(8);
				for (int i = 0; i < 2; i++) {
					byte[] answer = SimCardService.gsm(ki, Arrays.copyOfRange(rands, 16 * i, 16 * i + 16));
					sresValues.put(answer, 0, 4);
					kc.put(answer, 4, 8);
				}
				sres = sresValues.array();
				kAut = Arrays.copyOfRange(prf(sha1(identity.getBytes(StandardCharsets.US_ASCII), kc.array(), nonce, new byte[] {0, 1},
						new byte[] {0, 1})), 16, 32);
				byte[] challenge = eapPacket(1, 11, attribute(1, concat(new byte[2], rands)), attribute(11, new byte[18]));
				sign(challenge, nonce);
				eap(challenge);
			} else if (subtype == 11 && kAut != null) { // Challenge: AT_MAC over packet | SRES values
				byte[] bytes = new byte[packet.remaining()];
				packet.duplicate().get(bytes);
				byte[] mac = attributes.get(11);
				if (mac == null) {
					finish(false, "no AT_MAC");
					return;
				}
				byte[] received = Arrays.copyOfRange(mac, 2, 18);
				sign(bytes, sres);
				byte[] expected = Arrays.copyOfRange(bytes, bytes.length - 16, bytes.length);
				finish(Arrays.equals(received, expected), "AT_MAC of the peer");
			} else { // Client-Error, notification acknowledgement
				finish(false, "subtype " + subtype);
			}
		}

		/** Writes HMAC-SHA1-128(K_aut, packet | extra) into the AT_MAC that ends the packet. */
		private void sign(byte[] packet, byte[] extra) {
			try {
				Arrays.fill(packet, packet.length - 16, packet.length, (byte) 0);
				Mac hmac = Mac.getInstance("HmacSHA1");
				hmac.init(new SecretKeySpec(kAut, "HmacSHA1"));
				hmac.update(packet);
				hmac.update(extra);
				System.arraycopy(hmac.doFinal(), 0, packet, packet.length - 16, 16);
			} catch (Exception e) {
				throw new IllegalStateException(e);
			}
		}
	}

	private static byte[] concat(byte[] a, byte[] b) {
		byte[] both = Arrays.copyOf(a, a.length + b.length);
		System.arraycopy(b, 0, both, a.length, b.length);
		return both;
	}

	private static byte[] sha1(byte[]... parts) {
		try {
			MessageDigest sha1 = MessageDigest.getInstance("SHA-1");
			for (byte[] part : parts) {
				sha1.update(part);
			}
			return sha1.digest();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	/** FIPS 186-2 (change notice 1) random function, as RFC 4186 7 uses it: 40 bytes from the master key. */
	static byte[] prf(byte[] masterKey) {
		// Only two 20-byte rounds are run, which yields K_encr and K_aut; RFC 4186 runs the
		// generator on to 160 bytes so that MSK and EMSK follow, and this stub never derives
		// those.
		byte[] out = new byte[40];
		java.math.BigInteger modulus = java.math.BigInteger.ONE.shiftLeft(160);
		java.math.BigInteger xkey = new java.math.BigInteger(1, masterKey);
		for (int i = 0; i < 2; i++) {
			byte[] w = g(Arrays.copyOfRange(unsigned(xkey), 0, 20));
			System.arraycopy(w, 0, out, 20 * i, 20);
			xkey = xkey.add(java.math.BigInteger.ONE).add(new java.math.BigInteger(1, w)).mod(modulus);
		}
		return out;
	}

	private static byte[] unsigned(java.math.BigInteger value) {
		byte[] raw = value.toByteArray();
		byte[] fixed = new byte[20];
		int copy = Math.min(raw.length, 20);
		System.arraycopy(raw, raw.length - copy, fixed, 20 - copy, copy);
		return fixed;
	}

	/** SHA-1 compression of one zero-padded block, from the standard initial value. */
	private static byte[] g(byte[] data) {
		int[] h = {0x67452301, 0xEFCDAB89, 0x98BADCFE, 0x10325476, 0xC3D2E1F0};
		int[] w = new int[80];
		ByteBuffer block = ByteBuffer.wrap(Arrays.copyOf(data, 64));
		for (int t = 0; t < 16; t++) {
			w[t] = block.getInt();
		}
		for (int t = 16; t < 80; t++) {
			w[t] = Integer.rotateLeft(w[t - 3] ^ w[t - 8] ^ w[t - 14] ^ w[t - 16], 1);
		}
		int a = h[0], b = h[1], c = h[2], d = h[3], e = h[4];
		for (int t = 0; t < 80; t++) {
			int f, k;
			if (t < 20) {
				f = (b & c) | (~b & d);
				k = 0x5A827999;
			} else if (t < 40) {
				f = b ^ c ^ d;
				k = 0x6ED9EBA1;
			} else if (t < 60) {
				f = (b & c) | (b & d) | (c & d);
				k = 0x8F1BBCDC;
			} else {
				f = b ^ c ^ d;
				k = 0xCA62C1D6;
			}
			int temp = Integer.rotateLeft(a, 5) + f + e + k + w[t];
			e = d;
			d = c;
			c = Integer.rotateLeft(b, 30);
			b = a;
			a = temp;
		}
		return ByteBuffer.allocate(20).putInt(a + h[0]).putInt(b + h[1]).putInt(c + h[2]).putInt(d + h[3]).putInt(e + h[4]).array();
	}
}
