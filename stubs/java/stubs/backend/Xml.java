// Stand-in for the operator's web services: small indented XML writer for the replies that
// BackendServer builds (service plan, EPG, options, catch-up, AVSP, status replies).
package stubs.backend;

import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;

final class Xml {
	private final StringBuilder out = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
	private final ArrayDeque<String> open = new ArrayDeque<>();

	/** Opens an element; attrs are name/value pairs, a null value leaves the attribute out. */
	Xml open(String name, String... attrs) {
		tag(name, attrs);
		out.append(">\n");
		open.push(name);
		return this;
	}

	Xml empty(String name, String... attrs) {
		tag(name, attrs);
		out.append("/>\n");
		return this;
	}

	/** An element holding only text (kept on one line, so its first child is the text). */
	Xml text(String name, Object text, String... attrs) {
		tag(name, attrs);
		out.append('>').append(esc(String.valueOf(text))).append("</").append(name).append(">\n");
		return this;
	}

	Xml close() {
		String name = open.pop();
		indent();
		out.append("</").append(name).append(">\n");
		return this;
	}

	byte[] bytes() {
		while (!open.isEmpty()) {
			close();
		}
		return out.toString().getBytes(StandardCharsets.UTF_8);
	}

	private void tag(String name, String[] attrs) {
		indent();
		out.append('<').append(name);
		for (int i = 0; i + 1 < attrs.length; i += 2) {
			if (attrs[i + 1] != null) {
				out.append(' ').append(attrs[i]).append("=\"").append(esc(attrs[i + 1])).append('"');
			}
		}
	}

	private void indent() {
		for (int i = 0; i < open.size(); i++) {
			out.append("  ");
		}
	}

	static String esc(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}
}
