/*
 * Collects statistics events in a local database table and periodically posts them as one text
 * payload to a configured URL. initialise must run first: it opens the database, loads the known
 * event definitions from the stats XML resource into a name-keyed map, and reads the URL and send
 * period from the config table. start schedules call() periodically. Each call counts pending
 * events, builds the payload with buildStatXml and posts it, and handleResponse deletes the sent
 * rows only when the server answers with status 0. The enabled, scheduled, sending and
 * sessionStarted flags are shared between these steps and gate recording, scheduling and re-entry.
 */
package com.orange.otvp;

import android.content.Context;
import android.content.res.XmlResourceParser;
import android.database.Cursor;
import android.os.Handler;
import android.util.Log;

import com.orange.otvp.log.LogUtil;
import com.orange.owtves.R;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;

import org.w3c.dom.Document;
import org.w3c.dom.NodeList;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class StatEnabler extends Handler implements TaskCallback
{
	/*
	* package
	*/
	static class StatEnablerHolder
	{
		/**
		 * Holder idiom: the JVM creates the single instance lazily on the first getInstance call,
		 * and class initialisation makes that creation thread-safe.
		 */
		final static StatEnabler INSTANCE = new StatEnabler();
	}

	/*
	* public
	*/
	public static StatEnabler getInstance()
	{
		return StatEnablerHolder.INSTANCE;
	}

	/*
	* private
	*/
	private static final String TAG = StatEnabler.class.getSimpleName();
	private Context context;
	private TvDatabase database;
    /**
     * Maps each event name from the stats XML to its StatEvent. It is null until initialise runs
     * with sending enabled, and null again after close.
     */
    private HashMap events;
	/**
	 * Period between sends in ms; 300000 is five minutes, replaced by the config table's
	 * statFrequency times 1000 when that is non-zero.
	 */
	private int frequencyMs = 300000; // default frequency
	private String statUrl;
    private ScheduledTask eventTimer;
    /**
     * Time argument passed to getStatEvents. call sets it before buildStatXml and handleResponse
     * use it, so both run the same query.
     */
    private long sinceTime;
    private boolean enabled = false;
    /**
     * Checked in call so a new send is not started while another is still marked as running.
     */
    private boolean sending = false;
    private boolean scheduled = false;
    private boolean sessionStarted = false; // set once the first send check of the session has run

    private StatEnabler()
    {

    }

    /**
     * Makes the next call use the saved session end time again and send whatever it finds, as on
     * the first call of a session.
     */
    public final void resetSessionFlag()
    {
    	this.sessionStarted = false;
    }

    public final void initialise(Context context)
	{
		LogUtil.logVerbose(TAG, "StatEnabler::Initialise");
		this.context = context;

		// are stats sending enabled?
		if (context.getString(R.string.stats_sending_enabled).equalsIgnoreCase("true"))
		{
			// Only the text true, in any case, turns sending on. Any other value skips the rest of
			// initialise and makes recordEvent store nothing.
			this.enabled = true;

			// The database is opened only once; a repeated initialise reuses it unless close has
			// set it to null.
			if (this.database == null)
			{
				this.database = new TvDatabase(context);
				this.database.openDatabase("epgdatabase.db");
			}
			
			this.database.createStatEventsTable();
			
			this.events = new HashMap();
	        XmlResourceParser insecurityXml = this.context.getResources().getXml(R.xml.stats);		// load stat events
	        try
			{
				// Walks the pull parser event by event. Only start tags named event with a
				// non-empty name attribute become entries, and a later event with the same name
				// replaces the earlier one in the map.
				while (insecurityXml.getEventType() != XmlPullParser.END_DOCUMENT)
				{
					if (insecurityXml.getEventType() == XmlPullParser.START_TAG)
					{
						String eventName = insecurityXml.getName();
						if ((eventName != null) && (eventName.equals("event")))
						{
							String eventText = insecurityXml.getAttributeValue(null, "name");
							if (eventText != null)
							{
								if (eventText.length() > 0)
								{
									int zoneid = Integer.parseInt(insecurityXml.getAttributeValue(null, "zoneid"));
									int pageid = Integer.parseInt(insecurityXml.getAttributeValue(null, "pageid"));
									int actionid = Integer.parseInt(insecurityXml.getAttributeValue(null, "actionid"));
									String description = insecurityXml.getAttributeValue(null, "description");

									this.events.put(eventText, new StatEvent(this, zoneid, pageid, actionid, description));
								}
							}
						}
					}
					insecurityXml.next();
				}
			}
			catch (XmlPullParserException e)
			{
				// A parse error ends the loading; events read before the error stay in the map.
				if (AppPreferences.getInstance().isLoggingEnabled())
				{
					e.printStackTrace();
				}
			}
			catch (IOException e)
			{
				if (AppPreferences.getInstance().isLoggingEnabled())
				{
					e.printStackTrace();
				}
			}
	        
	        insecurityXml.close();
	        
            // The config table is queried twice, once for the URL and once for the frequency. Each
            // read is skipped when the cursor is null or has no rows.
            Cursor cursor = this.database.getConfig();		// get the URL from the config table
    		if (cursor != null)
    		{
    			int recordCount = cursor.getCount();
    			if (recordCount > 0)
    			{
    				int columnIndex = cursor.getColumnIndexOrThrow("statEnablerUrl");
    				this.statUrl = cursor.getString(columnIndex);
    			}
    			cursor.close();
            }
    		
    		cursor = this.database.getConfig();		// get the frequency from the config table
    		if (cursor != null)
    		{
    			int recordCount = cursor.getCount();
    			if (recordCount > 0)
    			{
    				int columnIndex = cursor.getColumnIndex("statFrequency");
    				String frequency = cursor.getString(columnIndex);
    				
    				// statFrequency is in seconds: 60 gives 60000 ms, while 0 keeps the default.
    				if (Integer.valueOf(frequency) != 0)
    				{
    					this.frequencyMs = Integer.valueOf(frequency) * 1000;
    				}
    			}
    			cursor.close();
            }
		}
	}

	public final void close()
	{
        LogUtil.logVerbose(TAG, "StatEnabler::Close");

        // Clearing scheduled lets a later start, after initialise, replace the timer. Clearing
        // enabled makes recordEvent drop events in the meantime.
        this.scheduled = false;
        
        this.enabled = false;

        if (this.database != null)
		{
        	this.database.closeDatabase();
            this.database = null;
		}

        if (this.events != null)
        {
        	this.events.clear();
        	this.events = null;
        }
	}

	public final void start()
	{
		LogUtil.logVerbose(TAG, "StatEnabler::Start");

		// Schedules at most once: repeated start calls do nothing until stop or close clears
		// scheduled. Any leftover timer is cancelled first so that only one periodic task runs.
		if (!this.scheduled && this.enabled)
		{
            if (this.eventTimer != null)
        	{
        		this.eventTimer.cancel();
        		this.eventTimer = null;
                LogUtil.logVerbose(TAG, "StatEnabler::Start - Delete eventScheduler");
        	}

            LogUtil.logVerbose(TAG, "StatEnabler::Start - New eventScheduler with frequency of " + this.frequencyMs);
            this.eventTimer = new ScheduledTask();
            // This object is the callback, so each tick runs call(). frequencyMs is read here
            // once, so a value loaded by a later initialise applies only after stop and start.
            this.eventTimer.schedulePeriodic(this, 5000, this.frequencyMs);
            this.scheduled = true;
        }
	}

	public final void stop()
	{
		LogUtil.logVerbose(TAG, "StatEnabler::Stop");
		if (this.eventTimer != null)
    	{
    		this.eventTimer.cancel();
    		this.eventTimer = null;
    	}
		this.scheduled = false;
	}

	public final void logEvent(String eventId)
	{
		// Plain events store status 100; the quiet and silent forms store 0 and behave the same.
		recordEvent(eventId, "", "", 100);
	}

	public final void logEventQuiet(String eventId)
	{
		recordEvent(eventId, "", "", 0);
	}

	public final void logEventSilent(String eventId)
	{
		recordEvent(eventId, "", "", 0);
	}

	public final void logEvent(String eventId, String eventData1, int status)
	{
		recordEvent(eventId, eventData1, "", status);
	}

	public final void logEvent(String eventId, String eventData1, String eventData2)
	{
		recordEvent(eventId, eventData1, eventData2, 100);
	}

	private void recordEvent(String eventId, String eventData1, String eventData2, int status)
    {
        // Events are stored only while enabled, with the time in milliseconds since the epoch.
        if (this.enabled)
        {
        	Date timeStamp = new Date();
            this.database.insertStatEvent(eventId, eventData1, eventData2, status, timeStamp.getTime());
        }
    }

	@Override
	public final void call()
	{
        if (!this.sessionStarted)
        {
        	// The first call of a session uses the saved session end time as sinceTime; later
        	// calls use the current time.
        	this.sinceTime = AppPreferences.getInstance().getSessionEndTime();
        }
        else
        {
        	Date date = new Date();
        	this.sinceTime = date.getTime();
        }
        
        if (AppPreferences.getInstance().isLoggingEnabled())
        {
        	Log.d(TAG, "StatEnabler::Background Event Callback, prepare to send log");
        }
        
        int eventCount = 0;
        
        if (this.database != null)
        {
        	Cursor cursor = this.database.getStatEvents(this.sinceTime);
        	if (cursor != null)
        	{
                eventCount = cursor.getCount();
                cursor.close();
        	}
        }

        // After the first call, a send happens only when at least 200 events are returned, whereas
        // the first call sends if there is any event. For example, a later call finding 150 does
        // nothing, and one finding 250 sends the first 200.
        if (this.sessionStarted && eventCount < 200)
        {
        	LogUtil.logVerbose(TAG, "StatEnabler::Already run this session, close");
        }
        else
        {
        	if (!this.sessionStarted)
        	{
                this.sessionStarted = true;
        	}

        	// sending is set before the post and cleared after it, and it is cleared even when no
        	// URL is configured.
        	if (!this.sending && eventCount > 0)
        	{
                LogUtil.logVerbose(TAG, "StatEnabler::Background Event Callback, check passed, sending log");

                this.sending = true;

                if (this.statUrl != null && this.statUrl.length() > 0)
                {
                	InputStream inputStream = null;
                	WebFetcher downloader = new WebFetcher();
                	String statUrlActual = this.statUrl;
                	
					// With Wi-Fi use enabled and cookie mode on, the query parameter AuthPolicy=2
					// is appended to the URL.
					if (WifiNetworkHandler.isWifiUseEnabled(this.context))
					{
						if (WifiNetworkHandler.isCookieMode(this.context))
						{
							statUrlActual = statUrlActual + "?AuthPolicy=2";
						}
					}

                    try
                    {
                        inputStream = downloader.postString(statUrlActual, this.context, buildStatXml(), "text/xml; charset=utf-8");

                        LogUtil.logVerbose(TAG, "StatEnabler::Background Event Callback, downloader.postStream");
                    }
                    catch (IOException e)
                    {
                    	if (AppPreferences.getInstance().isLoggingEnabled())
        				{
        					e.printStackTrace();
        				}
	                    if (AppPreferences.getInstance().isLoggingEnabled())
	        			{
	                    	Log.d(TAG, "Response Code: " + downloader.getStatusCode2() + " Response Text: " + downloader.getReasonPhrase2());
	        			}
                    }
                    finally
                    {
                    	// Runs on success and on failure. After an IOException inputStream is
                    	// still null, so handleResponse only logs that it cannot parse, and no
                    	// rows are deleted.
                    	handleResponse(inputStream);
                        downloader.releaseResponse();
                    }
                }
                this.sending = false;
            }
        }
	}

	/**
	 * Returns an empty string when the cursor is null or has no rows. Otherwise it writes the XML
	 * declaration and stat opening tag, a header line of app name, version, id and generation
	 * time, then one line per known event, then the closing tag.
	 */
	private String buildStatXml()
	{
        StringBuffer stringBuffer = new StringBuffer();
		
		Cursor cursor = this.database.getStatEvents(this.sinceTime);
		if (cursor != null)
		{
			int recordCount = cursor.getCount();
			if (recordCount > 0)
			{
				Date date = new Date();
				Long softwareId = Long.valueOf(System.currentTimeMillis());
				// The id is the hash of the current time in ms, made positive when negative, so it
				// differs between payloads.
				int id = softwareId.hashCode();
				if (id < 0) id *= -1;

				String softwareDate = formatTime(date.getTime());
				String softwareName = this.context.getString(R.string.app_name);
				String softwareVersion = this.context.getString(R.string.app_ver);
				
				stringBuffer.append("<?xml version=" + '"' + "1.0" + '"' + " encoding=" + '"' + "ISO-8859-1" + '"' + "?><stat>\n");
				stringBuffer.append(softwareName + ";" + softwareVersion + ";" + String.valueOf(id) + ";" + softwareDate + "\n");

				// get index values
				int eventIdIndex = cursor.getColumnIndex("eventid");
	            int eventData1Index = cursor.getColumnIndex("eventdata1");
	            int eventData2Index = cursor.getColumnIndex("eventdata2");
	            int statusIndex = cursor.getColumnIndex("status");
	            int timeIndex = cursor.getColumnIndex("time");
	            
	            // loop through records and build stats analytics elements
	            int recordsSent = (recordCount < 200) ? recordCount : 200;
	            for (int index = 0; index < recordsSent; index++)
				{
					String eventId = cursor.getString(eventIdIndex);
					// Rows whose event id is not in the map are logged and left out, but they
					// still use one of the 200 slots.
					StatEvent statEvent = (StatEvent)this.events.get(eventId);
					if (statEvent != null)
					{
						// Network type 0 is written as GPRS and anything else as WIFI, checked
						// again for each row.
						String networkType = (WifiNetworkHandler.getConnectedNetworkType(this.context) == 0) ? "GPRS;" : "WIFI;";
						
	                    String startDate = networkType + formatTime(cursor.getLong(timeIndex)) + ";";
	                    // Each field is appended to the previous string, and endDate adds an empty
	                    // field. With status 100, zone 1, page 2, action 3 and data a and b, a
	                    // line reads WIFI;time;;100;1;2;3;a;b.
	                    String endDate = startDate + ";";
	                    String status = endDate + String.valueOf(cursor.getInt(statusIndex)) + ";";
	                    String zoneId = status + statEvent.zoneId + ";";
	                    String pageId = zoneId + statEvent.pageId + ";";
	                    String actionId = pageId + statEvent.actionId + ";";
	                    // Only &, < and > are escaped. A null column gives null from escapeXml,
	                    // which the concatenation writes as the text null.
	                    String eventData1 = actionId + escapeXml(cursor.getString(eventData1Index)) + ";";
	                    String eventData2 = eventData1 + escapeXml(cursor.getString(eventData2Index));
	                    String newCursor = eventData2 + "\n";
	                    
	                    stringBuffer.append(newCursor);

	                    if (AppPreferences.getInstance().isLoggingEnabled())
	                    {
	                    	Log.d(TAG, "stat line: " + newCursor);
	                    }
					}
					else
					{
						 if (AppPreferences.getInstance().isLoggingEnabled())
						 {
						     Log.d(TAG, "Unknown event: " + eventId);
						 }
					}

					cursor.moveToNext();
				}

				stringBuffer.append("</stat>\n");
			}
		}

		if (cursor != null)
        {
            cursor.close();
        }

		return stringBuffer.toString();
    }

	/**
	 * Reads a numeric status from the response and deletes the sent rows only when it is 0.
	 */
	private void handleResponse(InputStream istream)
	{
        LogUtil.logVerbose(TAG, "StatEnabler:FinishRequest");
        
        String respStatus = "";

		if (istream != null)
		{
			new XmlResponseParser(this.context);
	       
		    InputStreamReader reader = null;

	        // Two copies are opened from one buffered stream: the second feeds the DOM parser, and
	        // the first is read raw when the document has no root element.
	        InputStreamBuffer buffer = new InputStreamBuffer(istream);
	        InputStream bufferCopy1 = buffer.openCopy();
	        InputStream bufferCopy2 = buffer.openCopy();
	        
	        Document document = XmlResponseParser.parseDocument(bufferCopy2);

	        // An unparsable response returns here with nothing deleted.
	        if (document == null)
	        {
	            return;
	        }
	        
	        if (document.getDocumentElement() != null)
	        {
	            document.getDocumentElement().normalize();
	            
	            NodeList statusNodeList = document.getElementsByTagName("status");
	            if (statusNodeList.getLength() > 0)
	            {
	            	// Takes the text of the first child of the first status element, so a status
	            	// element containing 0 gives 0.
	            	NodeList platformChildren = statusNodeList.item(0).getChildNodes();
	            	if (platformChildren.getLength() > 0)
	            	{
	            		respStatus = platformChildren.item(0).getNodeValue();
	            	}
	            }
	        }
	        else // no document element: read the first character of the raw response
	        {
	            // Only the first character is read, so a raw body starting with 0 gives status 0
	            // and one starting with 1 gives 1.
	            reader = new InputStreamReader(bufferCopy1);
	            
	            int c;
				try
				{
					c = reader.read();
					respStatus = String.valueOf((char)c);
				}
				catch (IOException e)
				{
				}
	        }
		}

		if (respStatus.length() > 0)
        {
        	// A non-numeric status returns before the placeholder -999 is used. Any status other
        	// than 0 keeps the rows for the next send.
        	int status = -999;

            try
            {
                status = Integer.parseInt(respStatus);

                LogUtil.logVerbose(TAG, "Response status: " + status);

            }
            catch (NumberFormatException ex)
            {
            	LogUtil.logVerbose(TAG, "Invalid response: " + respStatus);
                return;
            }

            if (status != 0)
            {
            	return;
            }
            
            // Re-runs the sending query and deletes at most 200 rows by _id, matching the cap in
            // buildStatXml. The loop stops early when the cursor has no next row.
            Cursor cursor = this.database.getStatEvents(this.sinceTime);
            if (cursor != null)
            {
                int recordCount = (cursor.getCount() < 200 ? cursor.getCount() : 200);
                int index = cursor.getColumnIndex("_id");

                for (int x = 0; x < recordCount; x++)
                {
                    int id = cursor.getInt(index);
                    this.database.deleteStatEvent(id);

                    if (!cursor.moveToNext())
                    {
                        break;
                    }
                }

                cursor.close();
            }
        }
        else
        {
            LogUtil.logVerbose(TAG, "Cannot parse response");
        }
    }

    private static String escapeXml(String text)
    {
        if (text == null)
        {
            return null;
        }
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    private static String formatTime(long millis)
    {
        // A new formatter is made on each call because SimpleDateFormat instances are not
        // thread-safe; it uses the default time zone.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        return format.format(new Date(millis));
    }
}
