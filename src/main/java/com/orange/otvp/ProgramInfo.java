package com.orange.otvp;

/**
 * Legal mention of a catch-up channel, as stored in the legalmentions table.
 */
final class ProgramInfo {
	final int channelId;
	private final String link;
	private final String linkName;
	private final String copyright;
	private final String content;

	ProgramInfo(int channelId, String link, String linkName, String copyright, String content) {
		this.channelId = channelId;
		this.link = link;
		this.linkName = linkName;
		this.copyright = copyright;
		this.content = content;
	}

	/**
	 * URL opened when the footer text is touched.
	 */
	final String getUrl() {
		return link;
	}

	/**
	 * Body of the legal mention.
	 */
	final String getLegalText() {
		return content;
	}

	/**
	 * Text of the link, shown under the body.
	 */
	final String getFooterText() {
		return linkName;
	}

	final String getCopyright() {
		return copyright;
	}
}
