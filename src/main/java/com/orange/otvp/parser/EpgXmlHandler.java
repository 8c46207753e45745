/*
 * Turns EPG XML into Program objects as a SAX handler. Opening a channel element records its id
 * and calls onChannelStart. Each program element after it is read from its attributes, converted
 * to numbers and a GMT start time, and handed to onProgram only if EpgManager knows the channel.
 * Closing a channel calls onChannelParsed, and closing epg calls onEpgEnd. The id from setEpgId
 * goes to every callback that takes one and becomes each program's date key, so it needs setting
 * before parsing.
 */
package com.orange.otvp.parser;

import android.content.Context;
import android.util.Log;

import com.orange.otvp.AppPreferences;
import com.orange.otvp.epg.EpgManager;
import com.orange.otvp.epg.Program;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class EpgXmlHandler extends DefaultHandler{

	private String epgId;
	/**
	 * Id of the channel element opened last; programs take their channel from it, and
	 * onChannelParsed reports it when the channel closes.
	 */
	private String channelId;
	private String channelName;
	
	private final Context context;
	private final EpgCallback callback;
	
	private static final String tag = EpgXmlHandler.class.getSimpleName();
	
	public EpgXmlHandler(Context context, EpgCallback callback) {
		super();
		this.context = context;
		this.callback = callback;
	}
	
	public final void setEpgId(String epgId) {
		this.epgId = epgId;
	}
	
	@Override
	public void characters(char[] ch, int start, int length)
			throws SAXException {
		super.characters(ch, start, length);
	}

	@Override
	public void endDocument() throws SAXException {
		super.endDocument();
	}

	@Override
	public void endElement(String uri, String localName, String name)
			throws SAXException {
		super.endElement(uri, localName, name);
		if (localName.equals("channel")) {
			callback.onChannelParsed(epgId, channelId);
		} else if (localName.equals("epg")) {
			// Fires when the epg element closes, after its channels and programs.
			callback.onEpgEnd();
		}
	}

	@Override
	public void startDocument() throws SAXException {
		super.startDocument();
	}

	@Override
	public void startElement(String uri, String localName, String name,
			Attributes attributes) throws SAXException {
		super.startElement(uri, localName, name, attributes);
		if (localName.equals("channel")) {
			// Attributes are looked up with an empty namespace URI.
			this.channelId = attributes.getValue("", "id");
			this.channelName = attributes.getValue("", "name");
			callback.onChannelStart(this.channelId);
		} else if (localName.equals("program")) {
			final String programId_str = attributes.getValue("", "id");
			attributes.getValue("", "id_tvod");
			String programTitle = attributes.getValue("", "title");
			// Missing attributes become empty strings; only title and description are trimmed.
			programTitle = (programTitle == null) ? "" : programTitle;
			String description = attributes.getValue("", "description");
			description = (description == null) ? "" : description;
			// The "category" attribute feeds the genre.
			String genre = attributes.getValue("", "category");
			genre = (genre == null) ? "" : genre;
			String level = attributes.getValue("", "level");
			level = (level == null) ? "" : level;
			String startDate = attributes.getValue("", "start_date");
			startDate = (startDate == null) ? "" : startDate;
			String startTime = attributes.getValue("", "start_time");
			startTime = (startTime == null) ? "" : startTime;
			String duration_str = attributes.getValue("", "duration");
			duration_str = (duration_str == null) ? "" : duration_str;
			String broadcastRights = attributes.getValue("", "broadcast_rights");
			broadcastRights = broadcastRights != null ? broadcastRights : "";
			programTitle = programTitle.trim();
			description = description.trim();
			// numerical values
			int duration = 0;
			long programId = 0L;
			long startTimeInMillis = 0L;
			long endTimeInMillis = 0L;
			long channelId_num = 0L;
			// Values are parsed in the order channel id, duration, program id, so the first bad
			// value leaves itself and the later ones at 0. With logging enabled the error becomes
			// a SAXException that stops parsing; otherwise the program goes on with those zeros.
			try {
				channelId_num = Long.parseLong(channelId);
				duration = Integer.parseInt(duration_str);
				programId = Long.parseLong(programId_str);
			} catch (NumberFormatException nfe) {
				if (AppPreferences.getInstance().isLoggingEnabled()) {
					Log.e(tag, "Invalid number format");
					throw new SAXException();
				}
			}
			Date startDate_tmp = new Date();
			// Date and time attributes are joined with a space and read as yyyyMMdd HH:mm in GMT,
			// to the minute.
			SimpleDateFormat ft = new SimpleDateFormat();
			ft.applyPattern("yyyyMMdd HH:mm");
            ft.setTimeZone(TimeZone.getTimeZone("GMT"));
			final String dateTimeString = startDate + " " + startTime;
			try {
				// On a parse failure the start stays at the time this element was handled, unless
				// logging is enabled, which stops parsing as above.
				startDate_tmp = ft.parse(dateTimeString);
			} catch (ParseException pe) {
				if (AppPreferences.getInstance().isLoggingEnabled()) {
					Log.e(tag, "Invalid date or time format");
					throw new SAXException();
				}
			}
			startTimeInMillis = startDate_tmp.getTime();
			// Duration is in seconds: 5400 puts the end 5,400,000 ms after the start.
			endTimeInMillis = startTimeInMillis + (1000 * duration);

			final Program p = new Program(context);
			p.channelIndex = EpgManager.getInstance().getChannelIndex(this.channelId);
			
			// A channel index of -1 drops the program without a callback.
			if (p.channelIndex != -1) {
				p.setChannelId(channelId_num)
				.setTitle(programTitle)
				.setDescription(description)
				.setGenre(genre)
				.setLevel(level)
				.setDuration(duration)
				.setStartTime(startTimeInMillis)
				.setEndTime(endTimeInMillis)
				.setDateKey(epgId)
				.setProgramId(programId)
				.setBroadcastRights(broadcastRights);
				callback.onProgram(epgId, p);
			}
		}
	}

}
