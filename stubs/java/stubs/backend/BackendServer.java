// Stand-in for the operator's web services the app talks to: service plan, EPG per day and "Now",
// option catalog with subscribe/cancel, catch-up tree and item list, access rights, statistics
// upload, parental PIN check, stream addresses (SDP, HLS, AVSP error/subscription replies), channel
// logos and images. One HTTP server (JDK com.sun.net.httpserver) on 127.0.0.1; data files in
// stubs/data/backend, state (options, PIN, statistics received) in memory.
package stubs.backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.*;
import java.net.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.time.*;
import java.time.format.*;
import java.util.*;
import java.util.concurrent.*;
import java.util.regex.*;

import org.w3c.dom.Element;

public final class BackendServer {
	public static final int DEFAULT_PORT = 18080;
	/** Path of the service plan; the app's service_enabler_values holds http://localhost:18080/ + this. */
	public static final String SERVICE_PLAN_PATH = "otvp/servicePlan";
	/** Option states, as the app reads optStatus: 0 subscribed, 1 not subscribed, 2 cancelled (still running). */
	public static final int SUBSCRIBED = 0;
	public static final int NOT_SUBSCRIBED = 1;
	public static final int CANCELLED = 2;

	private static final Pattern DATED_FILE = Pattern.compile("allChannel_(\\d{8}|Now)\\.xml");
	private static final Pattern MEDIA_FILE = Pattern.compile("([A-Za-z0-9_]+?)(_\\d*)?\\.(png|jpg|gif)");
	private static final DateTimeFormatter HTTP_DATE = DateTimeFormatter.ofPattern("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US);
	private static final Pattern STREAM_FILE = Pattern.compile("([0-9]+)(?:_([0-9]+))?\\.(sdp|m3u8)");

	private final int port;
	private final File dataDir;
	private final BackendData data;
	private HttpServer server;
	private ExecutorService executor;

	private final Map<String, Integer> optionStatus = new LinkedHashMap<>();
	private int stateChanges = 0;
	private volatile String pin;
	private volatile String rtspBase;
	private volatile String planStatus = "0";
	private volatile String planMessage = "";
	private volatile boolean alertShown = false;
	private volatile boolean statsRefused;
	private final List<String> statLines = new CopyOnWriteArrayList<>();
	private final List<String> statHeaders = new CopyOnWriteArrayList<>();
	private final List<String> requests = new CopyOnWriteArrayList<>();
	private final List<Map<String, List<String>>> requestHeaders = new CopyOnWriteArrayList<>();
	private final List<String> notModifiedReplies = new CopyOnWriteArrayList<>();

	public BackendServer(int port, File dataDir) throws IOException {
		this.port = port;
		this.dataDir = dataDir;
		this.data = new BackendData(dataDir);
		pin = data.prop("pin");
		rtspBase = data.prop("rtsp.base");
		for (Element o : data.options()) {
			optionStatus.put(o.getAttribute("code"), Integer.valueOf(o.getAttribute("status")));
		}
	}

	/** Port 18080, data in stubs/data/backend under the working directory (the project root). */
	public BackendServer() throws IOException {
		this(DEFAULT_PORT, new File("stubs/data/backend"));
	}

	public synchronized void start() throws IOException {
		server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
		server.createContext("/", this::handle);
		executor = Executors.newCachedThreadPool(r -> {
			Thread t = new Thread(r, "backend-stub");
			t.setDaemon(true);
			return t;
		});
		server.setExecutor(executor);
		server.start();
	}

	public synchronized void stop() {
		if (server != null) {
			server.stop(0);
			executor.shutdownNow();
			server = null;
		}
	}

	/** http://127.0.0.1:<port>/ (the bound port when 0 was asked). */
	public String getBaseUrl() {
		HttpServer s = server;
		return "http://127.0.0.1:" + (s != null ? s.getAddress().getPort() : port) + "/";
	}

	public String getServicePlanUrl() { return getBaseUrl() + SERVICE_PLAN_PATH; }

	// ---- state for tests ----

	/** Event lines of every statistics batch received, in order (without the batch header line). */
	public List<String> getStatLines() { return new ArrayList<>(statLines); }

	/** Header line ("appName;appVer;id;date") of each statistics batch received. */
	public List<String> getStatHeaders() { return new ArrayList<>(statHeaders); }

	/** While true, statistics batches are answered with status 1 and not kept (the statistics service failing). */
	public void setStatsRefused(boolean refused) { statsRefused = refused; }

	/** Requests received, as "METHOD /path?query". */
	public List<String> getRequests() { return new ArrayList<>(requests); }

	/** The headers of each request, in the order of getRequests(). */
	public List<Map<String, List<String>>> getRequestHeaders() { return new ArrayList<>(requestHeaders); }

	/** Requests answered 304 Not Modified, as "METHOD /path". */
	public List<String> getNotModifiedReplies() { return new ArrayList<>(notModifiedReplies); }

	public synchronized int getOptionStatus(String code) {
		Integer status = optionStatus.get(code);
		return status == null ? NOT_SUBSCRIBED : status;
	}

	public synchronized Map<String, Integer> getOptionStatuses() { return new LinkedHashMap<>(optionStatus); }

	public synchronized void setOptionStatus(String code, int status) {
		optionStatus.put(code, status);
		stateChanges++;
	}

	public String getPin() { return pin; }
	public void setPin(String pin) { this.pin = pin; }
	/** Base of the rtsp:// addresses (rtsp.base in server.properties), e.g. to point at the RTSP stand-in's port. */
	public String getRtspBase() { return rtspBase; }
	public void setRtspBase(String rtspBase) { this.rtspBase = rtspBase; }
	/** Puts the promotion alert (alert.* in server.properties) into the service plan replies; off at start. */
	/** Offers an app update in the service plan, as update.version and update.url of server.properties do. */
	public void setUpdate(String version, String url) {
		data.props.setProperty("update.version", version);
		data.props.setProperty("update.url", url);
	}

	public void setAlertShown(boolean shown) { this.alertShown = shown; }
	public boolean isAlertShown() { return alertShown; }

	/** Makes the service plan a refusal: respStatus (6/7 unavailable, 12, AUTHENT_KO, ...) and its message; "0" serves it again. */
	public void setServicePlanStatus(String status, String message) {
		planStatus = status;
		planMessage = message;
	}
	public String getServicePlanStatus() { return planStatus; }
	public String getServicePlanMessage() { return planMessage; }

	/** sp.version plus the count of option changes, so the app reloads the plan after each. */
	public synchronized String getServicePlanVersion() { return data.prop("sp.version") + "." + stateChanges; }

	/** A channel no option lists is free; else it needs one of its options subscribed or cancelled-but-running. */
	public synchronized boolean isChannelSubscribed(String channelId) {
		boolean listed = false;
		for (Element o : data.options()) {
			if (BackendData.channelsOf(o).contains(channelId)) {
				listed = true;
				if (getOptionStatus(o.getAttribute("code")) != NOT_SUBSCRIBED) {
					return true;
				}
			}
		}
		return !listed;
	}

	synchronized String accessRightsMessage() {
		StringBuilder sb = new StringBuilder(data.prop("access.message"));
		for (Element o : data.options()) {
			int status = getOptionStatus(o.getAttribute("code"));
			if (status != NOT_SUBSCRIBED) {
				sb.append(" Option: ").append(o.getAttribute("name")).append(status == CANCELLED ? " (cancelled)." : ".");
			}
		}
		return sb.toString();
	}

	// ---- HTTP ----

	private void handle(HttpExchange ex) throws IOException {
		try {
			String path = ex.getRequestURI().getPath().replaceFirst("^/+", "");
			String rawQuery = ex.getRequestURI().getRawQuery();
			requests.add(ex.getRequestMethod() + " /" + path + (rawQuery == null ? "" : "?" + rawQuery));
			Map<String, List<String>> headers = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
			headers.putAll(ex.getRequestHeaders());
			requestHeaders.add(headers);
			Map<String, String> q = query(rawQuery);
			int slash = path.indexOf('/');
			String top = slash < 0 ? path : path.substring(0, slash);
			String rest = slash < 0 ? "" : path.substring(slash + 1);
			boolean post = ex.getRequestMethod().equals("POST");
			if (path.equals(SERVICE_PLAN_PATH)) {
				xml(ex, data.servicePlan(this, q.get("cfgVer")));
			} else if (top.equals("epg") && DATED_FILE.matcher(rest).matches()) {
				epg(ex, rest);
			} else if (top.equals("logos") || top.equals("images")) {
				media(ex, top, rest);
			} else if (top.equals("options") && rest.equals("dwndCatalog")) {
				xml(ex, data.options(this, "0", "OK", null, null, !"false".equals(q.get("includeSubscribed"))));
			} else if (top.equals("options") && (rest.equals("subscribe") || rest.equals("cancel"))) {
				xml(ex, subscribe(q.get("embAppOptCode"), rest.equals("cancel")));
			} else if (top.equals("vod") && (rest.equals("getTreeView") || rest.equals("getList"))) {
				vod(ex, rest, q.get("id"));
			} else if (top.equals("settings") && post) {
				accessRights(ex);
			} else if (top.equals("stats") && post) {
				stats(ex);
			} else if (top.equals("parental") && rest.equals("checkPin")) {
				checkPin(ex, q.get("pinCode"));
			} else if (top.equals("stream") || top.equals("vodstream")) {
				stream(ex, top.equals("vodstream"), rest);
			} else if (top.equals("portal")) {
				String page = "<html><body><h1>" + Xml.esc(rest) + "</h1><p>Operator portal page.</p></body></html>";
				send(ex, 200, "text/html; charset=ISO-8859-1", bytes(page), null);
			} else {
				send(ex, 404, "text/plain", bytes("Not found: /" + path), null);
			}
		} catch (RuntimeException e) {
			e.printStackTrace();
			send(ex, 500, "text/plain", bytes(String.valueOf(e)), null);
		} finally {
			ex.close();
		}
	}

	private static Map<String, String> query(String raw) {
		Map<String, String> q = new HashMap<>();
		if (raw != null) {
			for (String pair : raw.split("&")) {
				int eq = pair.indexOf('=');
				if (!pair.isEmpty()) {
					q.put(decode(eq < 0 ? pair : pair.substring(0, eq)), eq < 0 ? "" : decode(pair.substring(eq + 1)));
				}
			}
		}
		return q;
	}

	private static String decode(String s) {
		return URLDecoder.decode(s, StandardCharsets.UTF_8);
	}

	/** Sends body (none for 304) with an optional Last-Modified (ms). Never gzipped. */
	private static void send(HttpExchange ex, int code, String type, byte[] body, Long lastModified) throws IOException {
		if (type != null) {
			ex.getResponseHeaders().set("Content-Type", type);
		}
		if (lastModified != null) {
			ex.getResponseHeaders().set("Last-Modified", HTTP_DATE.format(Instant.ofEpochMilli(lastModified).atZone(ZoneOffset.UTC)));
		}
		boolean noBody = code == 304 || body == null || ex.getRequestMethod().equals("HEAD");
		ex.sendResponseHeaders(code, noBody ? -1 : body.length);
		if (!noBody) {
			try (OutputStream os = ex.getResponseBody()) {
				os.write(body);
			}
		}
	}

	private static void xml(HttpExchange ex, byte[] body) throws IOException {
		send(ex, 200, "text/xml; charset=UTF-8", body, null);
	}

	private static byte[] bytes(String s) {
		return s.getBytes(StandardCharsets.ISO_8859_1);
	}

	/** True (and 304 sent) when If-Modified-Since is not older than the data's time. */
	private boolean notModified(HttpExchange ex, long dataTime) throws IOException {
		String since = ex.getRequestHeaders().getFirst("If-Modified-Since");
		if (since == null) {
			return false;
		}
		try {
			long sinceMs = ZonedDateTime.parse(since.trim(), DateTimeFormatter.RFC_1123_DATE_TIME).toInstant().toEpochMilli();
			if (sinceMs >= dataTime) {
				notModifiedReplies.add(ex.getRequestMethod() + " " + ex.getRequestURI().getPath());
				send(ex, 304, null, null, dataTime);
				return true;
			}
		} catch (RuntimeException e) {
			// an unreadable date is treated as absent
		}
		return false;
	}

	private void epg(HttpExchange ex, String file) throws IOException {
		Matcher m = DATED_FILE.matcher(file);
		m.matches();
		LocalDate day;
		long time = data.epgTime;
		if (m.group(1).equals("Now")) {
			day = LocalDate.now();
			time = Math.max(time, day.atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli());
		} else {
			day = LocalDate.parse(m.group(1), BackendData.DAY);
		}
		if (!notModified(ex, time)) {
			send(ex, 200, "text/xml; charset=UTF-8", data.epg(day), time);
		}
	}

	/** logos/<name>[_<size>].<ext>, images/<name>[_<size>].<ext>: the PNG of that name, any size. */
	private void media(HttpExchange ex, String dir, String file) throws IOException {
		Matcher m = MEDIA_FILE.matcher(file);
		File png = m.matches() ? new File(new File(dataDir, dir), m.group(1) + ".png") : null;
		if (png == null || !png.isFile()) {
			send(ex, 404, "text/plain", bytes("No image " + file), null);
		} else if (!notModified(ex, BackendData.seconds(png.lastModified()))) {
			send(ex, 200, "image/png", Files.readAllBytes(png.toPath()), BackendData.seconds(png.lastModified()));
		}
	}

	private synchronized byte[] subscribe(String code, boolean cancel) {
		Element option = code == null ? null : BackendData.child(data.lineup, "option", code);
		if (option == null) {
			return data.options(this, "1", "Unknown option " + code, null, null, true);
		}
		int status = getOptionStatus(code);
		if (!cancel && status == SUBSCRIBED) {
			return data.options(this, "0", "Option already subscribed", SUBSCRIBED, "", true);
		}
		if (cancel && status != SUBSCRIBED) {
			return data.options(this, "1", status == CANCELLED ? "Option already cancelled" : "Option not subscribed", status, "", true);
		}
		setOptionStatus(code, cancel ? CANCELLED : SUBSCRIBED);
		String expiration = cancel ? LocalDate.now().plusDays(Long.parseLong(data.prop("cancel.days"))).format(BackendData.DAY) : "";
		return data.options(this, "0", cancel ? "Cancellation registered" : "Subscription successful",
				getOptionStatus(code), expiration, true);
	}

	private void vod(HttpExchange ex, String call, String id) throws IOException {
		if (notModified(ex, data.vodTime)) {
			return;
		}
		byte[] body = call.equals("getTreeView") ? data.vodTree(getBaseUrl(), id) : data.vodList(getBaseUrl(), id);
		if (body == null) {
			body = new Xml().open("response").text("respStatus", "1").text("respMessage", "Unknown programme " + id).bytes();
		}
		send(ex, 200, "text/xml; charset=UTF-8", body, data.vodTime);
	}

	private void accessRights(HttpExchange ex) throws IOException {
		String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
		boolean userinfo = body.contains("<action name=\"userinfo\"");
		Xml x = new Xml().open("ampcorpresponse", "module", "settings")
			.text("respStatus", userinfo ? "0" : "1")
			.text("message", userinfo ? accessRightsMessage() : "Unknown settings request");
		xml(ex, x.bytes());
	}

	/** Body: <?xml ...?><stat>\n header line \n event lines \n</stat>; keeps the lines. */
	private void stats(HttpExchange ex) throws IOException {
		String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1);
		int start = body.indexOf("<stat>");
		int end = body.indexOf("</stat>");
		List<String> lines = new ArrayList<>();
		for (String line : start >= 0 && end > start ? body.substring(start + "<stat>".length(), end).split("\n") : new String[0]) {
			if (!line.trim().isEmpty()) {
				lines.add(line.trim());
			}
		}
		boolean ok = !lines.isEmpty() && !statsRefused;
		if (ok) {
			statHeaders.add(lines.get(0));
			statLines.addAll(lines.subList(1, lines.size()));
		}
		xml(ex, new Xml().open("response").text("status", ok ? "0" : "1").bytes());
	}

	/** respStatus 0 right PIN, 1 wrong PIN, 4 (parental server unavailable) while no PIN is held (setPin(null)). */
	private void checkPin(HttpExchange ex, String pinCode) throws IOException {
		String held = pin;
		boolean right = pinCode != null && pinCode.equals(held);
		Xml x = new Xml().open("response").text("respStatus", held == null ? "4" : right ? "0" : "1")
			.text("respMessage", held == null ? "Parental control unavailable" : right ? "PIN code accepted" : "Incorrect PIN code");
		xml(ex, x.bytes());
	}

	/** stream/<channel>.<ext> (live) and vodstream/<item>_<part>.<ext> (catch-up), answered by kind. */
	private void stream(HttpExchange ex, boolean vod, String file) throws IOException {
		Matcher m = STREAM_FILE.matcher(file);
		Element source = !m.matches() ? null : vod ? data.vodItem(m.group(1)) : data.channel(m.group(1));
		if (source == null || (vod && m.group(2) == null)) {
			send(ex, 404, "text/plain", bytes("No stream " + file), null);
			return;
		}
		String id = m.group(1);
		String kind = source.getAttribute("stream");
		String rtsp = rtspBase + (vod ? "vod/" + id + "_" + m.group(2) : source.getAttribute("path"));
		String name = vod ? source.getAttribute("title") : source.getAttribute("name");
		if (!vod && !isChannelSubscribed(id)) {
			xml(ex, subscriptionNeeded(id, name));
		} else if (kind.equals("hls")) {
			long seq = System.currentTimeMillis() / 10000;
			StringBuilder pl = new StringBuilder("#EXTM3U\n#EXT-X-VERSION:3\n#EXT-X-TARGETDURATION:10\n#EXT-X-MEDIA-SEQUENCE:" + seq + "\n");
			for (long i = seq; i < seq + 3; i++) {
				pl.append("#EXTINF:10.0,\n").append(getBaseUrl()).append(vod ? "vodstream/" : "stream/").append(id).append("/seg").append(i).append(".ts\n");
			}
			// The app matches the Content-Type case-sensitively on "vnd.apple.mpegURL".
			send(ex, 200, "application/vnd.apple.mpegURL", bytes(pl.toString()), null);
		} else if (kind.equals("error")) {
			xml(ex, avspError(BackendData.children(source, "error").get(0)));
		} else if (kind.equals("rtsp")) {
			ex.getResponseHeaders().set("Location", rtsp);
			send(ex, 302, "text/plain", bytes(rtsp), null);
		} else {
			String sdp = "v=0\r\no=- " + (System.currentTimeMillis() / 1000) + " 1 IN IP4 127.0.0.1\r\ns=" + name
					+ "\r\nc=IN IP4 0.0.0.0\r\nt=0 0\r\na=control:" + rtsp + "\r\nm=video 0 RTP/AVP 96\r\na=rtpmap:96 H264/90000\r\n";
			send(ex, 200, "application/sdp", bytes(sdp), null);
		}
	}

	private byte[] avspError(Element error) {
		Xml x = new Xml().open("avspResponse").open("error").text("code", error.getAttribute("code"))
			.text("title", error.getAttribute("title")).text("description", error.getAttribute("description"));
		for (Element b : BackendData.children(error, "button")) {
			x.text("button", b.getTextContent().trim(), "url", getBaseUrl() + b.getAttribute("url"), "type", b.getAttribute("type"));
		}
		return x.bytes();
	}

	/** AVSP 301: the channel needs an option; the options listing it are offered as products. */
	private byte[] subscriptionNeeded(String channelId, String name) {
		Xml x = new Xml().open("avspResponse").open("error").text("code", "301").text("title", "Subscription required")
			.text("description", name + " is part of an option you have not subscribed to.").close()
			.open("payment").text("title", "Subscribe to watch " + name).close().open("productList");
		for (Element o : data.options()) {
			if (BackendData.channelsOf(o).contains(channelId)) {
				x.open("p", "id", o.getAttribute("code")).text("href", getBaseUrl() + "portal/" + o.getAttribute("code"))
					.text("name", BackendData.text(o, "short")).text("description", BackendData.text(o, "long"))
					.text("price", o.getAttribute("price")).close();
			}
		}
		return x.bytes();
	}

	/** Manual run: [port] [dataDir]; serves until the process is stopped. */
	public static void main(String[] args) throws Exception {
		BackendServer s = new BackendServer(args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT,
				new File(args.length > 1 ? args[1] : "stubs/data/backend"));
		s.start();
		System.out.println("Backend stand-in serving at " + s.getBaseUrl() + " (service plan: " + s.getServicePlanUrl() + ")");
		Runtime.getRuntime().addShutdownHook(new Thread(s::stop));
		Thread.currentThread().join();
	}
}
