/*
 * Runs one background worker that takes Request objects from a FIFO queue one at a time. For each
 * request it builds a URL from resources and stored config, fetches it with WebFetcher, and parses
 * the reply into TvDatabase with XmlResponseParser. It then reports a status code and an optional
 * Bundle to the RequestListener. enqueue, deliver and the run loop share the queue lock: enqueue
 * promotes a request only when none is current, and a deliver made while running finishes the
 * current request and forces the next one in. While paused, while authentication is pending or
 * while idle, the loop polls every 250 ms, and it opens a fresh database for each request.
 */
package com.orange.otvp;

import android.content.Context;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.util.Log;

import com.orange.authentication.CodedIOException;
import com.orange.authentication.NoSimServiceException;
import com.orange.authentication.ProtocolIOException;
import com.orange.authentication.TunnelInitException;
import com.orange.owtves.R;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.TimeZone;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;

public class RequestThread extends Thread {
	private static final String TAG = RequestThread.class.getSimpleName();
	
	/**
	 * Pending requests in arrival order. Its monitor also guards currentRequest, so both must be
	 * read and changed under the same lock.
	 */
	private final ArrayList queue;
	private Context context;
	private WebFetcher fetcher;
	private XmlResponseParser parser;
	private TvDatabase database;
	private RequestListener listener;
	/**
	 * The request being worked on; null means idle. It is replaced only by takeNext or cleared by
	 * shutdown.
	 */
	private Request currentRequest = null;
	/**
	 * Connection timeout parsed from a string resource in the constructor; MY_ACCESS_RIGTHS posts
	 * with five times this value.
	 */
	private int timeout = 0;
	/**
	 * Volatile because shutdown, pause and resumeProcessing run on other threads while the loop
	 * reads these flags.
	 */
	private volatile boolean stopped = false;
	private volatile boolean paused;
	private long startOffset = 0;
	/**
	 * Set after each SERVICE_PLAN from getDeviceSyncIntervalMins in milliseconds (5 minutes gives
	 * 300000), then added to the clock in buildUrl.
	 */
	private long timeOffset = 0;
	/**
	 * Set after each SERVICE_PLAN from getClockSyncIntervalMins in milliseconds, and added through
	 * TimeUtils.toLocalTime to the day bounds in buildUrl.
	 */
	private long updateInterval = 0;

	public RequestThread(Context context, RequestListener listener) {
		this.context = context;
		this.listener = listener;
		this.currentRequest = null;
		queue = new ArrayList();
		// parseInt throws NumberFormatException if the resource is not an integer, so construction
		// fails.
		timeout = Integer.parseInt(context.getString(R.string.connection_timeout));
	    // Lowest priority, so the fetch and parse work yields to other threads.
	    setPriority(MIN_PRIORITY);
	    
	    WifiNetworkHandler.getInstance();
	}

	/**
	 * Clears the listener before anything else so no further callbacks go out. stopped makes
	 * deliver a no-op and ends the run loop.
	 */
	public final void shutdown() {
		this.listener = null;
		stopped = true;
		synchronized(queue) {
			this.currentRequest = null;
			queue.clear();
		}
		State state = getState();
		// The loop's sleep leaves the thread in TIMED_WAITING; interrupting it there cuts the 250
		// ms wait short, so the loop sees stopped at once.
		if(state == State.WAITING || state == State.TIMED_WAITING) {
			interrupt();
		}
	}

	/**
	 * Adds to the tail, then calls takeNext(false), which makes the request current only if the
	 * worker is idle.
	 */
	public final void enqueue(Request r) {
		synchronized(queue) {
			queue.add(r);
		}
		takeNext(false);
	}
	
	public final void pause() {
		paused = true;
	}
	
	public final void resumeProcessing() {
		paused = false;
	}

	/**
	 * With forced=false it only fills an empty slot; deliver passes true to replace the finished
	 * request. Trace: idle, enqueue A gives current A; enqueue B while A runs leaves B queued;
	 * deliver(A) makes B current; deliver(B) on an empty queue sets current to null.
	 */
	private void takeNext(boolean forced) {
		synchronized(queue) {
			if(queue.size() == 0) {
				currentRequest = null;
			} else if(forced || currentRequest == null) {
				currentRequest = (Request) queue.remove(0);
				// Wakes a worker blocked in WAITING so it can pick up the new request.
				if(getState() == State.WAITING) {
					interrupt();
				}
			}
		}
	}
	
	/**
	 * Reads under the queue lock so the value matches what takeNext last set.
	 */
	private Request getCurrentRequest() {
		Request r;
		synchronized(queue) {
			r = currentRequest;
		}
		return r;
	}

	public void run() {
		Request req;
		int statusCode;
		Bundle bundle;
		InputStream stream;
		// Both helpers are created here, so they are used only by the worker thread.
		fetcher = new WebFetcher();
		parser = new XmlResponseParser(context);
		try {
			// If authentication setup fails, status 3 goes to whatever request is current, or null
			// if nothing has been queued yet. The thread then ends without entering the loop.
			WifiNetworkHandler.getInstance().start(context);
		} catch (NoSimServiceException e) {
		  	if(AppPreferences.getInstance().isLoggingEnabled()) {
		  		e.printStackTrace();
		  	}
		  	deliver(getCurrentRequest(), 3, null);
		  	return;
        } catch (TunnelInitException e) {
        	if(AppPreferences.getInstance().isLoggingEnabled()) {
        		e.printStackTrace();
        	}
        	deliver(getCurrentRequest(), 3, null);
        	return;
        }
		while(!stopped) {
			// A request is processed only while isAuthenticationPending reports false and the thread is
			// not paused. Otherwise the loop sleeps.
			if(!WifiNetworkHandler.isAuthenticationPending(context) && !paused) {
		  		req = getCurrentRequest();
			} else {
				req = null;
			}
			// paused is checked again because it can be set between the two reads.
			if (req != null && !paused) {
				// Each request gets its own database connection, closed after the switch whichever
				// branch ran.
				database = new TvDatabase(context);
				database.openDatabase("epgdatabase.db");
				// A request that fails on unexpected data ends with status 4 (as a failed parse)
				// and the queue moves on; the worker itself keeps running.
				try {
				switch (req.requestType) {
				case SERVICE_PLAN:
					bundle = null;
					InputStream is = null;
					String url = buildUrl(req);
					if(url == null) {
						if(AppPreferences.getInstance().isLoggingEnabled()) {
							Log.e(TAG, "No valid service enabler url");
						}
						// Event 2 is sent before the status, as in every failure path of this
						// case.
						listener.onEvent(req, 2);
						deliver(req, 7, bundle);
						break;
					}
					// ProtocolIOException, CodedIOException and IllegalStateException each send
					// status 10 with a wifiAuthMessage text. Any other IOException sends 3 with no
					// bundle. Each of them sends event 2 first.
					try {
						is = fetcher.getStream(url, timeout, context, true);
					} catch (ProtocolIOException e) {
						if(AppPreferences.getInstance().isLoggingEnabled()) {
							Log.d(TAG, e.toString());
						}
						bundle = new Bundle();
						bundle.putString("wifiAuthMessage", context.getString(R.string.str_warning_wifi_cookie_error));
						if(listener != null) {
							listener.onEvent(req, 2);
						}
						deliver(req, 10, bundle);
						break;
					} catch (CodedIOException e) {
						if(AppPreferences.getInstance().isLoggingEnabled()) {
							Log.d(TAG, e.toString());
						}
						bundle = new Bundle();
						bundle.putString("wifiAuthMessage", context.getString(R.string.str_warning_wifi_error));
						if(listener != null) {
							listener.onEvent(req, 2);
						}
						deliver(req, 10, bundle);
						break;
					} catch (IOException e) {
						if(AppPreferences.getInstance().isLoggingEnabled()) {
							e.printStackTrace();
						}
						if(listener != null) {
							listener.onEvent(req, 2);
						}
						deliver(req, 3, null);
						break;
					} catch (IllegalStateException e) {
						if(AppPreferences.getInstance().isLoggingEnabled()) {
							Log.d(TAG, e.toString());
						}
						bundle = new Bundle();
						bundle.putString("wifiAuthMessage", e.getMessage());
						if(listener != null) {
							listener.onEvent(req, 2);
						}
						deliver(req, 10, bundle);
						break;
					}
					// Event 1 marks the start of parsing. A status of 10 from the parser goes out
					// with the parser's error message as wifiAuthMessage, in the same shape as the
					// fetch failures above.
					if(!stopped && listener != null) {
						listener.onEvent(req, 1);
						int status = parser.parseEpgResponse(is, database);
						if (status != 10) {
							deliver(req, status, null);
						} else {
							bundle = new Bundle();
							bundle.putString("wifiAuthMessage", parser.getErrorMessage());
							if(listener != null) {
								listener.onEvent(req, 2);
							}
							deliver(req, 10, bundle);
						}
					}
					// Runs whether or not parsing took place, so the stream is closed even after a
					// stop.
					try {
						is.close();
					} catch (IOException e) {
						if(AppPreferences.getInstance().isLoggingEnabled()) {
							e.printStackTrace();
						}
					}
					// Set intervals
					updateInterval = database.getClockSyncIntervalMins() * 60000L;
					// Read after the parse, so values from the freshly stored plan apply to the
					// next buildUrl calls.
					timeOffset = database.getDeviceSyncIntervalMins() * 60000L;
					break;
				// Get programs of all channels for given date
				case PROGRAMS_FOR_DATE:
					// Every reply of this case carries dateStr so the listener can tell which day
					// it answers.
					bundle = new Bundle();
					String url3 = buildUrl(req);
					bundle.putString("dateStr", req.params.getString("dateStr"));
					if(url3 == null) {
						if(AppPreferences.getInstance().isLoggingEnabled()) {
							Log.e(TAG, "No valid EPG service URL");
						}
						// channelId is added only on this missing-URL path.
						bundle.putInt("channelId", req.params.getInt("channelId"));
						deliver(req, 7, bundle);
						break;
					}
					// Bail out if request cancelled
					if(req.isCancelled()) {
						deliver(req, 0, bundle);
						break;
					}
					HttpResponse response = null;
					try {
						// The caller's stored Last-Modified value is sent with the request so that
						// the server can answer 304.
						String lastMod = req.params.getString("lastModifiedSince");
						response = fetcher.getResponse(url3, timeout, context, lastMod);
					} catch (IOException e) {
						if(AppPreferences.getInstance().isLoggingEnabled()) {
							e.printStackTrace();
						}
						deliver(req, 3, bundle);
						break;
					}
					// A null response or a 304 gives status 15, and nothing is parsed.
					if (response != null &&
							response.getStatusLine().getStatusCode() != HttpStatus.SC_NOT_MODIFIED) {
						try {
							stream = WebFetcher.getContentStream(response);
							if (response.containsHeader("Last-Modified")) {
								// The first Last-Modified header is passed back in the bundle so
								// the caller can send it with the next request.
								bundle.putString("lastModifiedSince", response.getHeaders("Last-Modified")[0].getValue());
							}
							if (!stopped) {
								// The request's EpgCallback is handed to the parser along with the
								// day being parsed.
								statusCode = parser.parseWithHandler(stream, database, req.getResult(), req.params.getString("dateStr"));
								deliver(req, statusCode, bundle);
							}
							stream.close();
						} catch (IOException e) {
							if(AppPreferences.getInstance().isLoggingEnabled()) {
								e.printStackTrace();
							}
							// Reports 3 only if the request is still current. An IOException
							// raised by close after a successful deliver, which already moved the
							// queue on, is therefore not reported a second time.
							if(getCurrentRequest() == req) {
								deliver(req, 3, bundle);
							}
						}
					} else {
						deliver(req, 15, bundle);
					}
					break;
				// Get list of current program for all channels
				case CURRENT_PROGRAMS:
					// Same flow as PROGRAMS_FOR_DATE, except the conditional timestamp comes from
					// the database's "Now" entry instead of the request params.
					bundle = new Bundle();
					bundle.putString("dateStr", req.params.getString("dateStr"));
					String url4 = buildUrl(req);
					if(url4 == null) {
						if(AppPreferences.getInstance().isLoggingEnabled()) {
							Log.e(TAG, "No valid EPG service URL");
						}
						deliver(req, 7, bundle);
						break;
					}
					HttpResponse response2 = null;
					try {
						response2 = fetcher.getResponse(url4, timeout, context, database.getLastModifiedSince("Now"));
					} catch (IOException e) {
						deliver(req, 3, bundle);
						break;
					}
					if (response2 != null &&
							response2.getStatusLine().getStatusCode() != HttpStatus.SC_NOT_MODIFIED) {
						try {
							stream = new BufferedInputStream(response2.getEntity().getContent());
							if (response2.containsHeader("Last-Modified")) {
								bundle.putString("lastModifiedSince", response2.getHeaders("Last-Modified")[0].getValue());
							}
							if (!stopped) {
								statusCode = parser.parseWithHandler(stream, database, req.getResult(), req.params.getString("dateStr"));
								deliver(req, statusCode, bundle);
							}
							stream.close();
						} catch (IOException e) {
							if(AppPreferences.getInstance().isLoggingEnabled()) {
								e.printStackTrace();
							}
							if(getCurrentRequest() == req) {
								deliver(req, 3, bundle);
							}
						}
					} else {
						deliver(req, 15, bundle);
					}
					break;
				case CHECK_PIN:
					// Always answers 3 without any network call.
					deliver(req, 3, null);
					break;
				// Download subscription option catalog
				case SUBSCRIBE_CATALOG:
					String url6 = buildUrl(req);
					if(url6 == null) {
						if(AppPreferences.getInstance().isLoggingEnabled()) {
							Log.e(TAG, "No Options enabler URL");
						}
						// Once the catalog download error has been shown, failures are reported as
						// 12 instead of 7 or 3.
						if(AppPreferences.getInstance().isCatalogDownloadErrorShown()) {
							deliver(req, 12, null);
						} else {
							deliver(req, 7, null);
						}
						break;
					}
					try {
						is = fetcher.getStream(url6, timeout, context, true);
					} catch (IOException e) {
						if(AppPreferences.getInstance().isLoggingEnabled()) {
							e.printStackTrace();
						}
						if(AppPreferences.getInstance().isCatalogDownloadErrorShown()) {
							deliver(req, 12, null);
						} else {
							deliver(req, 3, null);
						}
						break;
					}
					if(!stopped) {
						statusCode = parser.parseOptionStatus(is, database);
						deliver(req, statusCode, null);
					}
					break;
					// Subscription/Unsubscription
				case SUBSCRIBE:
				case UNSUBSCRIBE:
					String url5 = buildUrl(req);
					if(url5 == null) {
						if(AppPreferences.getInstance().isLoggingEnabled()) {
							Log.e(TAG, "No Options enabler URL");
						}
						deliver(req, 7, null);
						break;
					}
					try {
						is = fetcher.getStream(url5, timeout, context, true);
					} catch (IOException e) {
						if(AppPreferences.getInstance().isLoggingEnabled()) {
							e.printStackTrace();
						}
						deliver(req, 3, null);
						break;
					}
					// The option fields are read only when the parse returns 0. A non-numeric
					// status string turns the result into 4 and leaves optStatus at 0, while "2",
					// for example, gives optStatus 2.
					if(!stopped) {
						int respCode = parser.parseOptionStatus(is, database);
						int optStatus = 0;
						String respMessage = null;
						String expirationDate = null;
						if(respCode == 0) {
							String optStatusStr = parser.getOptionStatus();
							expirationDate = parser.getExpirationDate();
							try {
								optStatus = Integer.parseInt(optStatusStr);
							} catch(NumberFormatException e) {
								respCode = 4;
							}
						}
						respMessage = parser.getResponseMessage();
						if(AppPreferences.getInstance().isLoggingEnabled()) {
							Log.d(TAG, "(Un)Subscription: " + respMessage);
						}
						// Starts from a clone of the request params, so the reply carries the
						// caller's inputs, such as embAppOptCode, together with the results.
						bundle = (Bundle) req.params.clone();
						bundle.putInt("optStatus", optStatus);
						bundle.putString("respMessage", respMessage);
						bundle.putString("expirationDate", expirationDate);
						deliver(req, respCode, bundle);
					}
					break;
					// Check user rights
				case MY_ACCESS_RIGTHS:
					String url7 = buildUrl(req);
					if(url7 == null) {
						if(AppPreferences.getInstance().isLoggingEnabled()) {
							Log.e(TAG, "No Service enabler URL");
						}
						deliver(req, 7, null);
						break;
					}
					try {
						is = fetcher.postStream(url7, timeout * 5, context, new UserInfoRequestBody(this), "text/xml");
					} catch (IOException e) {
						if(AppPreferences.getInstance().isLoggingEnabled()) {
							e.printStackTrace();
						}
						deliver(req, 3, null);
						break;
					}
					if(!stopped) {
						statusCode = parser.parseStatusMessage(is, database);
						deliver(req, statusCode, null);
					}
					break;
				case VOD_CATALOG:
					String url9 = buildUrl(req);
					try {
						// Sent with the last stored catalog timestamp, so an unchanged catalog can
						// come back as 304.
						response2 = fetcher.getResponse(url9, timeout, context, database.getLastVodUpdate());
					} catch (IOException e) {
						if(AppPreferences.getInstance().isLoggingEnabled()) {
							e.printStackTrace();
						}
						deliver(req, 3, null);
						break;
					}
					// An HTML content type is treated as status 3 before the HTTP status is even
					// looked at.
					if (fetcher.getContentType2().contentEquals("text/html")) {
						deliver(req, 3, null);
						break;
					}
					if (response2 != null &&
							response2.getStatusLine().getStatusCode() != HttpStatus.SC_NOT_MODIFIED) {
						try {
							stream = new BufferedInputStream(response2.getEntity().getContent());
							if (!stopped) {
								// Dropping the tables, parsing and storing the timestamp all
								// happen in one transaction. If something throws before
								// setTransactionSuccessful, that call is skipped, and
								// endTransaction still runs in the finally block.
								database.beginTransaction();
								try {
									database.recreateTvodTables();
									statusCode = parser.parseAvsVodResponse(stream, database);
									if (response2.containsHeader("Last-Modified")) {
										// The timestamp is stored with the refreshed data.
										database.updateLastVodUpdate(response2.getHeaders("Last-Modified")[0].getValue());
									}
									deliver(req, statusCode, null);
									database.setTransactionSuccessful();
								} finally {
									database.endTransaction();
								}
							}
							stream.close();
						} catch (IOException e) {
							if(AppPreferences.getInstance().isLoggingEnabled()) {
								e.printStackTrace();
							}
							if(getCurrentRequest() == req) {
								deliver(req, 3, null);
							}
						}
					} else {
						// When the catalog is unchanged and TVOD channels exist, the application
						// is flagged as needing a PIN before 15 is sent.
						if (database.hasTvodChannels()) {
							OTVPApplication.getInstance().setPinRequired(true);
						}
						deliver(req, 15, null);
					}
					break;
				case VOD_DETAIL:
					String url8 = buildUrl(req);
					int progId = req.params.getInt("programId");
					try {
						// Conditional on this program's own stored timestamp, not the catalog-wide
						// one.
						response2 = fetcher.getResponse(url8, timeout, context, database.getTvodLastVodUpdate(progId));
					} catch (IOException e) {
						deliver(req, 3, null);
						break;
					}
					if (fetcher.getContentType2().contentEquals("text/html")) {
						deliver(req, 3, null);
						break;
					}
					if (response2 != null &&
							response2.getStatusLine().getStatusCode() != HttpStatus.SC_NOT_MODIFIED) {
						try {
							BufferedInputStream is2 = new BufferedInputStream(response2.getEntity().getContent());
							if(response2.containsHeader("Last-Modified")) {
								// The new timestamp is saved and the old item deleted before
								// parsing, so the parse writes a replacement entry.
								database.saveTvodLastMod(progId, response2.getHeaders("Last-Modified")[0].getValue());
							}
							database.deleteTvodItem(progId);
							if(!stopped) {
								statusCode = parser.parseUrlResponse(is2, database);
								deliver(req, statusCode, null);
							}
						} catch (IOException e) {
							if(AppPreferences.getInstance().isLoggingEnabled()) {
								e.printStackTrace();
							}
							if(getCurrentRequest() == req) {
								deliver(req, 3, null);
							}
						}
					} else {
						deliver(req, 15, null);
					}
					break;
				// Among the listed types only CHANNEL_DATA reaches here; it is answered with 3.
				default:
					deliver(req, 3, null);
					break;
				}
				} catch (RuntimeException e) {
					if(AppPreferences.getInstance().isLoggingEnabled()) {
						e.printStackTrace();
					}
					deliver(req, 4, null);
				}
				// Reached after every branch, including the RuntimeException path, so each
				// request's connection is closed.
				database.closeDatabase();
				database = null;
			} else {
				// An interrupt from shutdown or takeNext ends the sleep early; it is swallowed
				// because the loop re-checks its flags anyway.
				try {
					sleep(250);
				} catch(InterruptedException e) { }
			}
		}
		// clean up before exiting
		if (fetcher != null) {
			// Drops any response still held once the loop has ended.
			fetcher.releaseResponse();
			fetcher = null;
		}
		parser = null;
	}
	
	/**
	 * After a stop nothing is sent and the queue is not advanced. Otherwise the held HTTP response
	 * is released before the callback, and the next queued request becomes current.
	 */
	private void deliver(Request r, int statusCode, Bundle params) {
		if(stopped) {
			return;
		}
		fetcher.releaseResponse();
		if(listener != null) {
			listener.onEvent(r, statusCode, params);
		}
		takeNext(true);
	}

	/**
	 * Builds the request URL from resources and config rows in the database; it returns null when
	 * the needed base URL is not configured, which run reports as 7 (or 12 for the catalog).
	 */
	private String buildUrl(Request request) {
		String suffix = null;
		String platformName = null;
		String upgradeUrl = null;
		int platformId = 0;
		boolean match = false;

		// Runs before the resource strings below are read.
		DeviceUtils.configureLocale(context);

		long clock = new Date().getTime();
		clock += timeOffset;
		Date d = new Date();
		d.setTime(clock);
		SimpleDateFormat df1 = new SimpleDateFormat("yyyyMMdd");
		df1.setTimeZone(TimeZone.getTimeZone("GMT"));
		String date = df1.format(d);
		SimpleDateFormat df2 = new SimpleDateFormat("HHmm");
		df2.setTimeZone(TimeZone.getTimeZone("GMT"));
		String time = df2.format(d);
		String lang = context.getString(R.string.app_lang);
		String appName = context.getString(R.string.app_name);
		String appVer = context.getString(R.string.app_ver);
		String epgVer = context.getString(R.string.epg_ver);

		long end = updateInterval;
		Date d1 = new Date();
		d1.setHours(23);
		d1.setMinutes(59);
		d1.setSeconds(0);
		clock = d1.getTime();
		clock += TimeUtils.toLocalTime(end);
		d1.setTime(clock);
		long start = updateInterval;
		Date d2 = new Date();
		d2.setHours(0);
		d2.setMinutes(0);
		d2.setSeconds(0);
		clock = d2.getTime();
		clock += TimeUtils.toLocalTime(start);
		d2.setTime(clock);
		Date dd = new Date();
		dd.setTime(d1.getTime() + startOffset);
		SimpleDateFormat dff1 = new SimpleDateFormat("yyyyMMdd");
		dff1.setTimeZone(TimeZone.getTimeZone("GMT"));
		dff1.format(dd);
		dd = new Date();
		dd.setTime(d1.getTime() + startOffset);
		SimpleDateFormat dff2 = new SimpleDateFormat("HHmm");
		dff2.setTimeZone(TimeZone.getTimeZone("GMT"));
		dff2.format(dd);
		// The stored plan version is URL-encoded for the cfgVer parameter, with "0" as the
		// fallback.
		String spVersion = database.getSpVersion();
		try {
			spVersion = URLEncoder.encode(spVersion, "UTF-8");
		} catch(UnsupportedEncodingException e) {
			spVersion = "0";
		}
		switch(request.requestType) {
		case CURRENT_PROGRAMS:
			// The base URL ends in '/', so the file name is appended directly.
			suffix = getEpgServerUrl();
			if(suffix != null) {
				suffix += "allChannel_Now.xml?appName=" + appName + "&appVer=" + appVer;
			}
			break;
		case PROGRAMS_FOR_DATE:
			suffix = getEpgServerUrl();
			if(suffix != null) {
				// A dateStr D requests the file allChannel_D.xml.
				suffix += "allChannel_" + request.params.getString("dateStr") + 
					".xml?appName=" + appName + "&appVer=" + appVer;
			}
			break;
		case SUBSCRIBE_CATALOG:
			String url2 = null;
			// Reads optionEnablerUrl from the config row. A missing column or an empty cursor
			// leaves suffix null, and the cursor is closed either way.
			Cursor cursor = database.getConfig();
			if(cursor != null) {
				int index = cursor.getColumnIndex("optionEnablerUrl");
				if(index >= 0 && cursor.getCount() > 0) {
					url2 = cursor.getString(index);
	    		}
				cursor.close();
				if(url2 != null) {
					suffix = url2 + "/dwndCatalog?lang=" + 
						lang + "&allOptions=false&useIS=true&appName=" + appName + 
						"&appVer=" + appVer + "&includeSubscribed=true";
				}
			}
			break;
		case SUBSCRIBE:
		case UNSUBSCRIBE:
			String url3 = null;
			cursor = database.getConfig();
			if(cursor != null) {
				int index = cursor.getColumnIndex("optionEnablerUrl");
				if(index >= 0 && cursor.getCount() > 0) {
					url3 = cursor.getString(index);
				}
				cursor.close();
				if(url3 != null) {
					suffix = url3;
					// UNSUBSCRIBE goes to /cancel and SUBSCRIBE to /subscribe on the same base
					// URL.
					if(request.requestType == RequestType.UNSUBSCRIBE) {
						suffix += "/cancel";
					} else {
						suffix += "/subscribe";
					}
					suffix += "?appName=" + appName + 
					"&appVer=" + appVer + "&embAppOptCode=" + request.params.getString("embAppOptCode") + 
					"&lang=" + lang;
				}
			}
			break;
		case MY_ACCESS_RIGTHS:
			cursor = database.getConfig();
			if(cursor != null) {
				// The user-rights URL comes from the settingEnablerUrl column.
				int index = cursor.getColumnIndex("settingEnablerUrl");
				if(index >= 0 && cursor.getCount() > 0) {
					suffix = cursor.getString(index) + "?appName=" + appName + "&appVer=" + appVer;
				}
				cursor.close();
			}
			break;
		case SERVICE_PLAN:
			platformName = context.getString(R.string.server_platform);
			String[] platfromNames = context.getResources().getStringArray(R.array.service_enabler_names);
			String[] platformUrls = context.getResources().getStringArray(R.array.service_enabler_values);
			// The first URL is the default when no name matches.
			upgradeUrl = platformUrls[0];
			// names and URLs are parallel arrays, and the first matching name wins: with names [A,
			// B] and platform B, platformUrls[1] is used.
			while(!match && platformId < platfromNames.length) {
				if(platfromNames[platformId].contentEquals(platformName)) {
					upgradeUrl = platformUrls[platformId];
					match = true;
				} 
				platformId++;
			}
			upgradeUrl = upgradeUrl + "?lang=" + context.getString(R.string.app_lang) +
					"&appName=" + context.getString(R.string.app_name) + "&appVer=" + 
					context.getString(R.string.app_ver) + "&cfgVer=" + spVersion;
			// ForceAuthent is added only when Wi-Fi use is enabled, cookie mode is on and the
			// active network is mobile.
			if (WifiNetworkHandler.isWifiUseEnabled(context)) {
				if (WifiNetworkHandler.isCookieMode(context)) {
					if (WifiNetworkHandler.getConnectedNetworkType(context) == ConnectivityManager.TYPE_MOBILE) {
						upgradeUrl += "&ForceAuthent";
					}
				}
			}
			suffix = upgradeUrl;
			break;
		case VOD_CATALOG:
			// The catalog leaves id empty, while the detail URL fills it with the programId.
			suffix = getVodServerUrl() +
					"getTreeView?appName=OTVP&appVer=" +
					appVer +
					"&lang=fr_FR&TVODversion=4&id=";
			break;
		case VOD_DETAIL:
			suffix = getVodServerUrl() +
					"getList?appName=OTVP&appVer=" +
					appVer +
					"&lang=fr_FR&TVODversion=4&id=" +
					request.params.getInt("programId");
			break;
		default:
			break;
		}
		// Every template above already has a '?', so cookie mode can append with '&' to any
		// non-null URL.
		if (suffix != null && WifiNetworkHandler.isWifiUseEnabled(context)) {
			if (WifiNetworkHandler.isCookieMode(context)) {
				suffix += "&AuthPolicy=2";
			}
		}
		String url = suffix;
		if(url != null && AppPreferences.getInstance().isLoggingEnabled()) {
			Log.d(TAG, url);
		}
		return url;
	}
	
	/**
	 * Returns the configured EPG base URL, trimmed and with a trailing '/', or null when it is
	 * empty or absent; "host/epg" becomes "host/epg/". getColumnIndexOrThrow throws if the column
	 * is missing, and run's RuntimeException handler turns that into status 4.
	 */
	private String getEpgServerUrl() {
		String epgUrl = null;
		Cursor cursor = database.getConfig();
		if(cursor != null) {
			if(cursor.getCount() > 0) {
				int columnIndex= cursor.getColumnIndexOrThrow("epgServerUrl");
				epgUrl = cursor.getString(columnIndex);
			}
			cursor.close();
		}
		if(epgUrl != null && epgUrl.length() > 0) {
			epgUrl = epgUrl.trim();
		}
		// No configured EPG server
		if(epgUrl == null || epgUrl.length() == 0) {
			return null;
		}
		if(epgUrl.charAt(epgUrl.length() - 1) != '/') {
			epgUrl = epgUrl + "/";
		}
		return epgUrl;
	}

	/**
	 * Same trimming and trailing-slash rule as getEpgServerUrl, applied to vodEnablerUrl.
	 */
	private String getVodServerUrl() {
		String vodUrl = null;
		Cursor cursor = database.getConfig();
		if(cursor != null) {
			if(cursor.getCount() > 0) {
				int columnIndex= cursor.getColumnIndexOrThrow("vodEnablerUrl");
				vodUrl = cursor.getString(columnIndex);
			}
			cursor.close();
		}
		if(vodUrl != null && vodUrl.length() > 0) {
			vodUrl = vodUrl.trim();
		}
		if(vodUrl.charAt(vodUrl.length() - 1) != '/') {
			vodUrl = vodUrl + "/";
		}
	    return vodUrl;
	}

	/**
	 * Blocks the calling thread for the given milliseconds (an interrupt ends the wait early),
	 * then restarts the Wi-Fi handler. A failure sends 3 for the current request.
	 */
	public final void delayedReload(int millisecond) {
		try {
			Thread.sleep(millisecond);
		} catch(InterruptedException e1) {
		}
		
		try {
            WifiNetworkHandler.getInstance().start(context);
        } catch (NoSimServiceException e) {
        	if(AppPreferences.getInstance().isLoggingEnabled()) {
        		e.printStackTrace();
        	}
        	deliver(getCurrentRequest(), 3, null);
            return;
        } catch (TunnelInitException e) {
        	if(AppPreferences.getInstance().isLoggingEnabled()) {
        		e.printStackTrace();
        	}
        	deliver(getCurrentRequest(), 3, null);
            return;
        }
	}
}
