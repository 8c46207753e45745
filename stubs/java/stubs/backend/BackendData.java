// Stand-in for the operator's web services: reads the data files (stubs/data/backend: line-up,
// schedule, catch-up, properties) and builds the XML replies of the service plan, the EPG files,
// the option catalog and the catch-up tree/list from them and from BackendServer's state.
package stubs.backend;

import java.io.*;
import java.net.*;
import java.nio.charset.StandardCharsets;
import java.time.*;
import java.time.format.*;
import java.util.*;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

final class BackendData {
	static final DateTimeFormatter DAY = DateTimeFormatter.ofPattern("yyyyMMdd");
	private static final DateTimeFormatter HOUR = DateTimeFormatter.ofPattern("HH:mm");
	/** The app shows a day from local midnight to 3 am the next day (EpgManager endOffset). */
	private static final long DAY_WINDOW_MS = 27L * 3600 * 1000;

	final Properties props = new Properties();
	final Element lineup;
	final Element schedule;
	final Element vod;
	/** Modification times (ms, whole seconds) of the EPG data and of the catch-up data. */
	final long epgTime;
	final long vodTime;

	BackendData(File dir) throws IOException {
		try (Reader r = new InputStreamReader(new FileInputStream(new File(dir, "server.properties")), StandardCharsets.UTF_8)) {
			props.load(r);
		}
		lineup = load(new File(dir, "lineup.xml"));
		schedule = load(new File(dir, "schedule.xml"));
		vod = load(new File(dir, "vod.xml"));
		epgTime = seconds(Math.max(new File(dir, "lineup.xml").lastModified(), new File(dir, "schedule.xml").lastModified()));
		vodTime = seconds(new File(dir, "vod.xml").lastModified());
	}

	private static Element load(File file) throws IOException {
		try {
			return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(file).getDocumentElement();
		} catch (Exception e) {
			throw new IOException("Cannot read " + file, e);
		}
	}

	static long seconds(long ms) {
		return ms / 1000 * 1000;
	}

	String prop(String key) {
		return props.getProperty(key, "");
	}

	/** Direct children of parent named name. */
	static List<Element> children(Element parent, String name) {
		List<Element> list = new ArrayList<>();
		for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (n instanceof Element && ((Element) n).getTagName().equals(name)) {
				list.add((Element) n);
			}
		}
		return list;
	}

	/** The child named name whose code (options) or id (others) is id. */
	static Element child(Element parent, String name, String id) {
		for (Element e : children(parent, name)) {
			if ((e.hasAttribute("code") ? e.getAttribute("code") : e.getAttribute("id")).equals(id)) {
				return e;
			}
		}
		return null;
	}

	static String text(Element parent, String name) {
		List<Element> list = children(parent, name);
		return list.isEmpty() ? "" : list.get(0).getTextContent().trim();
	}

	Element channel(String id) {
		return child(lineup, "channel", id);
	}

	List<Element> options() {
		return children(lineup, "option");
	}

	static List<String> channelsOf(Element option) {
		return Arrays.asList(option.getAttribute("channels").trim().split("\\s+"));
	}

	/** The catch-up item with this id, or null; its programme is its parent node. */
	Element vodItem(String id) {
		for (Element c : children(vod, "channel")) {
			for (Element p : children(c, "program")) {
				Element item = child(p, "item", id);
				if (item != null) {
					return item;
				}
			}
		}
		return null;
	}

	byte[] servicePlan(BackendServer s, String cfgVer) {
		if (!s.getServicePlanStatus().equals("0")) {
			// A refusal carries only its status and text; an authentication failure gives the text as errorMessage.
			boolean authent = s.getServicePlanStatus().equals("AUTHENT_KO");
			return new Xml().open("otvp").text("respStatus", s.getServicePlanStatus())
				.text(authent ? "errorMessage" : "respMessage", s.getServicePlanMessage()).bytes();
		}
		String base = s.getBaseUrl();
		String version = s.getServicePlanVersion();
		boolean upToDate = version.equals(cfgVer);
		Xml x = new Xml().open("otvp").text("respStatus", "0").text("respMessage", upToDate ? "Service plan up to date" : "OK");
		x.empty("sp", "version", version, "frequency", prop("sp.frequency"));
		if (!upToDate) {
			x.open("config").text("epgTonightProgramsStartTime", prop("epg.tonight"))
				.empty("EPGServer", "url", base + "epg/").empty("WAPPortal", "url", base + "portal/wap")
				.empty("StatEnabler", "url", base + "stats", "frequency", prop("stat.frequency"))
				.empty("SettingEnabler", "url", base + "settings").empty("OptionEnabler", "url", base + "options")
				.empty("PaymentEnabler", "url", base + "payment").empty("ParentalControlEnabler", "url", base + "parental/")
				.empty("PinCodeEnabler", "url", base + "portal/pin").text("epgsubst", prop("epg.subst"))
				.empty("VODEnabler", "url", base + "vod/").empty("InteractiveServices", "url", base + "portal/services")
				.text("aboutText", prop("about.text"))
				.open("ApplicationUpdate").empty("version", "value", prop("update.version")).empty("url", "value", prop("update.url")).close()
				.empty("UpdatePV", "url", base + "portal/pv").empty("MachbluePlayerUpdate", "url", base + "portal/player").close();
			x.open("channels", "logoBaseUrl", base + "logos/", "baseUrl", base, "baseUrlWifi", base, "orangeCornerURL", base + "portal/corner");
			for (Element c : children(lineup, "channel")) {
				String id = c.getAttribute("id");
				String kind = c.getAttribute("stream");
				x.open("channel", "id", id, "short", c.getAttribute("short"), "name", c.getAttribute("name"),
						"level", c.getAttribute("level"), "hidden", "false", "active", "true",
						"subscribed", String.valueOf(s.isChannelSubscribed(id)), "noEPG", String.valueOf(child(schedule, "channel", id) == null),
						"tvod", String.valueOf(child(vod, "channel", id) != null), "EPGtext", "", "wifi", "true", "grey", "false");
				if (kind.equals("rtsp")) {
					x.empty("rtsp", "useBase", "false", "url", s.getRtspBase() + c.getAttribute("path"));
				} else {
					x.empty("rtsp", "useBase", "true", "url", "stream/" + id + (kind.equals("hls") ? ".m3u8" : ".sdp"));
				}
				// A logo under logos/ is given as a full address on this server, others relative to logoBaseUrl.
				String logo = c.getAttribute("logo");
				x.empty("logo", "url", logo.startsWith("logos/") ? base + logo : logo, "ext", "png").close();
			}
			x.close().open("thematics");
			for (Element t : children(lineup, "thematic")) {
				x.open("thematic", "id", t.getAttribute("id"), "name", URLEncoder.encode(t.getAttribute("name"), StandardCharsets.UTF_8));
				for (String id : channelsOf(t)) {
					x.empty("thema", "channel_id", id);
				}
				x.close();
			}
			x.close().open("screens");
			for (Element w : children(lineup, "warning")) {
				x.text("channelwarning", w.getTextContent().trim(), "level", w.getAttribute("level"));
			}
			x.close().open("options").empty("start", "h", prop("options.start.h"), "d", prop("options.start.d"))
				.empty("end", "h", prop("options.end.h"), "d", prop("options.end.d"));
			for (Element o : options()) {
				x.open("option", "name", o.getAttribute("name"), "code", o.getAttribute("code"),
						"access", o.getAttribute("access"), "sub_id", o.getAttribute("sub_id"));
				for (String id : channelsOf(o)) {
					x.empty("channel", "id", id);
				}
				x.close();
			}
			x.close();
		}
		// The alert comes with the user's part of the plan, in full and up-to-date replies alike.
		if (s.isAlertShown()) {
			x.open("alert", "id", prop("alert.id"), "deactivable", prop("alert.deactivable"), "showOrangeCornerTitle", "false")
				.text("title", prop("alert.title")).text("message", prop("alert.message")).empty("link", "href", base + prop("alert.link"))
				.text("rate", prop("alert.rate")).text("date", prop("alert.date"))
				.text("button_1", prop("alert.button1"), "type", prop("alert.button1.type"))
				.text("button_2", prop("alert.button2"), "type", prop("alert.button2.type")).close();
		}
		x.open("optList", "nb", String.valueOf(options().size()));
		for (Element o : options()) {
			String code = o.getAttribute("code");
			x.open("option", "embAppOptCode", code).text("optStatus", s.getOptionStatus(code)).text("optShortDesc", text(o, "short")).close();
		}
		return x.close().text("userinfo", s.accessRightsMessage()).bytes();
	}

	/** Programmes of every channel overlapping the app's window of the given local day. */
	byte[] epg(LocalDate day) {
		ZoneId zone = ZoneId.systemDefault();
		long from = day.atStartOfDay(zone).toInstant().toEpochMilli();
		long to = from + DAY_WINDOW_MS;
		Xml x = new Xml().open("epg");
		for (Element c : children(schedule, "channel")) {
			String id = c.getAttribute("id");
			Element ch = channel(id);
			x.open("channel", "id", id, "name", ch == null ? "" : ch.getAttribute("name"));
			for (LocalDate d = day.minusDays(1); !d.isAfter(day.plusDays(1)); d = d.plusDays(1)) {
				List<Element> slots = children(c, "slot");
				for (int i = 0; i < slots.size(); i++) {
					Element slot = slots.get(i);
					String days = slot.getAttribute("days");
					if (!days.isEmpty() && days.indexOf('0' + d.getDayOfWeek().getValue()) < 0) {
						continue;
					}
					ZonedDateTime start = d.atTime(LocalTime.parse(slot.getAttribute("at"))).atZone(zone);
					int seconds = Integer.parseInt(slot.getAttribute("min")) * 60;
					long startMs = start.toInstant().toEpochMilli();
					if (startMs + seconds * 1000L <= from || startMs >= to) {
						continue;
					}
					ZonedDateTime gmt = start.withZoneSameInstant(ZoneOffset.UTC);
					long programId = (Long.parseLong(id) * 100000 + d.toEpochDay() % 100000) * 100 + i;
					x.empty("program", "id", String.valueOf(programId), "title", slot.getAttribute("title"),
							"description", slot.getTextContent().trim(), "category", slot.getAttribute("category"),
							"level", slot.getAttribute("level"), "start_date", gmt.format(DAY), "start_time", gmt.format(HOUR),
							"duration", String.valueOf(seconds),
							"broadcast_rights", slot.hasAttribute("rights") ? slot.getAttribute("rights") : "true");
				}
			}
			x.close();
		}
		return x.bytes();
	}

	/**
	 * Option reply: top-level optStatus/expirationDate (subscribe, cancel) before the option list.
	 */
	byte[] options(BackendServer s, String respStatus, String message, Integer optStatus, String expiration, boolean includeSubscribed) {
		Xml x = new Xml().open("response").text("respStatus", respStatus).text("respMessage", message);
		if (optStatus != null) {
			x.text("optStatus", optStatus).text("expirationDate", expiration);
		}
		List<Element> shown = new ArrayList<>();
		for (Element o : options()) {
			if (includeSubscribed || s.getOptionStatus(o.getAttribute("code")) == BackendServer.NOT_SUBSCRIBED) {
				shown.add(o);
			}
		}
		x.open("optList", "nb", String.valueOf(shown.size()));
		for (Element o : shown) {
			String code = o.getAttribute("code");
			x.open("option", "embAppOptCode", code).text("optStatus", s.getOptionStatus(code))
				.text("optPrice", o.getAttribute("price")).text("optId", o.getAttribute("sub_id")).text("optLegal", text(o, "legal"))
				.text("optShortDesc", text(o, "short")).text("optLongDesc", text(o, "long")).text("optType", o.getAttribute("type")).close();
		}
		return x.bytes();
	}

	/** Catch-up tree: every catch-up channel, or only the one asked by id. */
	byte[] vodTree(String base, String id) {
		Xml x = new Xml().open("response").text("respStatus", "0").open("avsptvod");
		for (Element c : children(vod, "channel")) {
			if (id != null && !id.isEmpty() && !id.equals(c.getAttribute("id"))) {
				continue;
			}
			String image = base + "images/" + c.getAttribute("image") + ".png";
			x.open("channel", "id", c.getAttribute("id"), "title", c.getAttribute("title"), "color", c.getAttribute("color"),
					"Image_URL", image, "Image_URL_Square", image, "Image_Ratio", c.getAttribute("ratio"));
			for (Element l : children(c, "legal")) {
				x.text("legalmention", l.getTextContent().trim(), "link_name", l.getAttribute("link_name"),
						"copyright", l.getAttribute("copyright"), "link", base + l.getAttribute("link"));
			}
			for (Element p : children(c, "program")) {
				x.empty("program", "id", p.getAttribute("id"), "title", p.getAttribute("title"),
						"Image_URL", base + "images/" + p.getAttribute("image") + ".png");
			}
			x.close();
		}
		return x.bytes();
	}

	/** Episodes of one catch-up programme with their parts; null for an unknown programme. */
	byte[] vodList(String base, String programId) {
		Element program = null;
		String ratio = "";
		for (Element c : children(vod, "channel")) {
			Element p = child(c, "program", programId);
			if (p != null) {
				program = p;
				ratio = c.getAttribute("ratio");
			}
		}
		if (program == null) {
			return null;
		}
		Xml x = new Xml().open("response").text("respStatus", "0")
			.text("UrlBase", base + "vodstream/").text("UrlBaseWifi", base + "vodstream/");
		List<Element> items = children(program, "item");
		LocalDate today = LocalDate.now();
		for (Element item : items) {
			String id = item.getAttribute("id");
			String ext = item.getAttribute("stream").equals("hls") ? ".m3u8" : ".sdp";
			List<Element> parts = children(item, "part");
			LocalDate start = today.minusDays(Long.parseLong(item.getAttribute("age")));
			// tvod@id is the programme's id (the app keys an episode by programme id + title); URLs name the item
			x.open("tvod", "id", programId, "title", item.getAttribute("title"), "URL", id + "_1" + ext,
					"dateStart", start.format(DAY), "dateEnd", start.plusDays(7).format(DAY),
					"length", parts.get(0).getAttribute("length"),
					"Image_URL", base + "images/" + item.getAttribute("image") + ".png", "Image_Ratio", ratio);
			x.open("additionalparts_list", "items", String.valueOf(parts.size() - 1));
			for (int i = 1; i < parts.size(); i++) {
				x.empty("part", "nb", String.valueOf(i + 1), "URL", id + "_" + (i + 1) + ext, "length", parts.get(i).getAttribute("length"));
			}
			x.close().open("recommendationlist", "items", String.valueOf(items.size() - 1));
			for (Element other : items) {
				if (other != item) {
					x.text("recommendation_ID", other.getAttribute("id"));
				}
			}
			x.close().close();
		}
		return x.bytes();
	}
}
