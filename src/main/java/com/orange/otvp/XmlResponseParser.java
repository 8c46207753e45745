/*
 * Reads XML responses from the EPG server into a TvDatabase, using a DOM parse for most responses
 * and a SAX handler for one path, and returns an int status from each public parse method (0 on
 * success, other codes for failures or particular server answers). Each public method follows the
 * same steps: optionally pass the stream through logStream, keep the given database in a field for
 * the private helpers, parse the document, check the server status, then write rows inside
 * database transactions. The main path, parseEpgResponse, rebuilds the configuration, channel,
 * thematic, screen, option, alert and access-right tables. Smaller methods handle option status,
 * status messages, TVOD channels and TVOD item URLs, and keep option-status and error-message
 * results in fields for the getters.
 */
package com.orange.otvp;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.text.TextUtils;
import android.util.Log;

import com.orange.otvp.parser.EpgCallback;
import com.orange.otvp.parser.EpgParseException;
import com.orange.otvp.parser.EpgXmlHandler;
import com.orange.otvp.log.LogUtil;

import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * XML helper to parse EPG server response
 */
public final class XmlResponseParser extends XmlParserBase {

	/**
	 * Database of the parse in progress. Each public parse method sets it from its argument, and
	 * the private helpers write through it. parseEpgResponse clears it only when it went on to
	 * fill tables.
	 */
	private TvDatabase database;

	/**
	 * Set by parseOptionStatus from the optStatus element, with a missing element stored as an
	 * empty string.
	 */
	private String optionStatus = "";
	/**
	 * Set by parseOptionStatus from respMessage, stored as an empty string when absent.
	 */
	private String responseMessage = "";
	/**
	 * Set by parseEpgResponse when respStatus is "12" or "AUTHENT_KO". The field is public as well
	 * as returned by getErrorMessage.
	 */
	public String errorMessage = "";
	/**
	 * Set by parseOptionStatus from expirationDate, stored as an empty string when absent.
	 */
	private String expirationDate = "";
	private final Context context;
	/**
	 * The date, time, offset and ISO timestamp are captured once per parseEpgResponse call from
	 * the device clock, and then passed to saveConfig together with the two sync values below.
	 */
	private String currentDate = "";
	private String currentTime = "";
	private String gmtOffset = "";
	private String isoDateTime = "";
	/**
	 * Negated result of TimeUtils.parseOffset applied to gmtOffset in its colon form.
	 */
	private int clockSyncMinutes = 0;
	/**
	 * Result of TimeUtils.minutesFromNow for the timestamp formatted in the same call.
	 */
	private int deviceSyncMinutes = 0;
	/**
	 * True once parseEpgResponse has found an otvp element. Only then are tables rebuilt;
	 * otherwise a 0 or 14 status turns into 4.
	 */
	private boolean hasOtvpElement = false;

	//-----------------------------------------------------------------------------------------------
	// Constructor and state management
	//-----------------------------------------------------------------------------------------------

	public XmlResponseParser(Context context) {
		// The context is used only when parseWithHandler first creates the SAX handler.
		this.context = context;
	}

	//-----------------------------------------------------------------------------------------------
	// EPG based XML parse management
	//-----------------------------------------------------------------------------------------------

	/**
	 * Parse the XML Response
	 * 
	 * @param data
	 *            XML response
	 * @param db
	 *            Database connector
	 * @return the parsing status
	 */
	public int parseEpgResponse(final InputStream data, final TvDatabase db) {
		// The status is set in a fixed order. It becomes 3 when the stream does not parse, then
		// the otvp respStatus check turns any non-zero value into 4, then the respStatus text can
		// override it for "12", "AUTHENT_KO", "0", "6" and "7". Only a final 0 or 14 leads to
		// table writes; any other value is returned without writing a row.
		InputStream localData;
		int parsingStatus = 0;
		// True only for a "Service plan up to date" answer that also carries an options element.
		// In that case status 14 rebuilds the options table as well.
		boolean optionsToUpdate = false;

		// When logging is enabled, the stream returned by logStream is parsed in place of the
		// caller's stream.
		if (AppPreferences.getInstance().isLoggingEnabled()) {
			localData = logStream(data);
		} else {
			localData = data;
		}
		// Set the given database
		database = db;

		// Parse the data
		Document document = parseDocument(localData);

		// if document is null -> set parsing status
		if (document == null) {
			// parseDocument returned null, so the method returns 3 without reading or writing
			// anything else.
			parsingStatus = 3;
		}
		// Check the server status
		if (parsingStatus == 0) {
			// Normalizing the document
			document.getDocumentElement().normalize();

			// Check for child nodes
			if (document.hasChildNodes()) {
				// Reset here because the field outlives a single call; a true value left over from
				// an earlier response would otherwise let a document without otvp rebuild tables.
				hasOtvpElement = false;
				NodeList nodeList = document.getElementsByTagName("otvp");
				// Only the first otvp element is checked. parseServerStatus returns 3 for a
				// non-zero or non-numeric respStatus, and that becomes 4 below once the server's
				// respMessage has been logged.
				if (nodeList.getLength() > 0) {
					parsingStatus = parseServerStatus(nodeList
							.item(0));
					if( parsingStatus != 0 ){
						Node otvpNode = nodeList.item(0);
						// respMessage is read here only for the log, and any failure while reading
						// it is swallowed so that it cannot change the status.
						try {
							if (otvpNode.getNodeType() == Node.ELEMENT_NODE) {
								NodeList respMessageNodes = ((Element) otvpNode)
										.getElementsByTagName("respMessage");
								if (respMessageNodes.getLength() > 0
										&& respMessageNodes.item(0).getNodeType() == Node.ELEMENT_NODE) {
									NodeList respMessageChildren = ((Element) respMessageNodes
											.item(0)).getChildNodes();
									if (respMessageChildren.getLength() > 0) {
										String serverErrorMessage = respMessageChildren.item(0)
												.getNodeValue();
										if (AppPreferences.getInstance().isLoggingEnabled()) {
											Log.d("EPGXMLParser", "Server error message: " + serverErrorMessage);
										}
									}
								}
							}
						} catch (Exception e) {
						}
						// Every error code reported by parseServerStatus ends up as 4, whatever
						// value it returned.
						parsingStatus = 4; 
					}
					// Marks that an otvp element exists; the table-filling step below depends on
					// it.
					hasOtvpElement = true;
				}
				// The device clock is read once and formatted four ways, so all saved time fields
				// describe the same instant. The "kk" pattern gives hours 1 to 24, so midnight
				// appears as 24.
				Date today = Calendar.getInstance().getTime();
				SimpleDateFormat sdf = new SimpleDateFormat();
				sdf.applyPattern("dd/MM/yyyy");
				currentDate = sdf.format(today);
				sdf.applyPattern("kk:mm:ss");
				currentTime = sdf.format(today);
				sdf.applyPattern("Z");
				gmtOffset = sdf.format(today);
				// The "Z" pattern gives a zone such as "+0100"; inserting a colon after the sign
				// and hours turns it into "+01:00", and "-0530" into "-05:30".
				gmtOffset = gmtOffset.substring(0, 3) + ":"
						+ gmtOffset.substring(3, 5);
				sdf.applyPattern("yyyy-MM-dd'T'HH:mm:ssZ");
				isoDateTime = sdf.format(today);
				// parseOffset receives the colon form built above, and its result is negated
				// before it is stored.
				clockSyncMinutes = TimeUtils.parseOffset(gmtOffset) * -1;
				// minutesFromNow receives the timestamp that was just formatted from the current
				// time.
				deviceSyncMinutes = TimeUtils.minutesFromNow(isoDateTime);
				
				if (AppPreferences.getInstance().isLoggingEnabled()) {
					Log.v("EPGXMLParser", "mDate: " + currentDate);
					Log.v("EPGXMLParser", "mTime: " + currentTime);
					Log.v("EPGXMLParser", "mGmt: " + gmtOffset);
					Log.v("EPGXMLParser", "mClockSync (minutes): "
							+ clockSyncMinutes);
					Log.v("EPGXMLParser", "mDeviceSync (minutes): "
							+ deviceSyncMinutes);
				}
			} else {
				// An empty document gives status 3, but the respStatus lookup below is still
				// attempted.
				parsingStatus = 3;
				if (AppPreferences.getInstance().isLoggingEnabled()) {
					Log.d("EPGXMLParser", "Document has not nodes");
				}
			}
			// --<Server Status>--
			// Get the response status
			String status = getElementText(document.getDocumentElement(),
					"respStatus");

			// The text of the respStatus element found by getElementText overrides the earlier
			// result for the codes handled below. Any other text leaves the current status
			// unchanged.
			if (status != null) {
				boolean configToUpdate = false;
				if( document != null ){
					// True when the response carries a config element. It stops a "0" answer from
					// being turned into 5 when the stored version calls for an update.
					configToUpdate = document.getElementsByTagName("config").getLength() != 0;
				}
				
				// "12" gives 10, with the message taken from respMessage. The next test is a
				// separate if, so "12" then passes through the else-if chain without matching
				// another branch.
				if (status.equalsIgnoreCase("12")) {
					parsingStatus = 10;
					errorMessage = getElementText(document.getDocumentElement(),
							"respMessage");
					if (errorMessage == null) {
						errorMessage = "";
					}
				}
				// "AUTHENT_KO" also gives 10, but the message comes from an errorMessage element;
				// a missing element leaves errorMessage empty.
				if (status.equalsIgnoreCase("AUTHENT_KO")) {
					parsingStatus = 10;
					errorMessage = getElementText(document.getDocumentElement(),
							"errorMessage");
					if (errorMessage == null) {
						errorMessage = "";
						parsingStatus = 10;
					}
				} else if (status.equalsIgnoreCase("0")) {
					// success
					String msg = getElementText(document.getDocumentElement(),
							"respMessage");
					// Only this exact message, compared case-insensitively, selects status 14, the
					// partial refresh of user options, alerts and access rights.
					if (msg != null
							&& msg.equalsIgnoreCase("Service plan up to date")) {
						document.getElementsByTagName("alert").getLength();
						document.getElementsByTagName("userinfo").getLength();
						document.getElementsByTagName("useroptions").getLength();
						optionsToUpdate = document.getElementsByTagName("options")
								.getLength() != 0;
						parsingStatus = 14;
					} else {
						// Any other message with status "0" keeps status 0 and the full rebuild.
						optionsToUpdate = false;
					}

					// isUpdateNeeded checks the version stored in the database by an earlier
					// response against the installed version. A pending update gives 5 and no
					// table writes, unless this response brings a new config.
					if (isUpdateNeeded() && !configToUpdate) {
						parsingStatus = 5;
					}
				} else if (status.equalsIgnoreCase("6")) {
					// Server codes "6" and "7" both give 7. That is raised to 5 when the stored
					// version calls for an update, whether or not a config element is present.
					parsingStatus = 7;
					if (isUpdateNeeded()) {
						parsingStatus = 5;
					}
				} else if (status.equalsIgnoreCase("7")) {
					parsingStatus = 7;
					if (isUpdateNeeded()) {
						parsingStatus = 5;
					}
				}
				// --<Server Status>--
			}
		}

		// Statuses 0 and 14 write inside one outer transaction. The helpers called within it begin
		// and end transactions of their own.
		if (parsingStatus == 0 || parsingStatus == 14) {
			database.beginTransaction();

			try {
				// Without an otvp element nothing is written and the status becomes 4, yet the
				// transaction below is still marked successful.
				if (hasOtvpElement) {
					// Recreate the tables to be refilled
					switch (parsingStatus) {
					// Full refresh: every table this response can fill is dropped and recreated
					// before any row is saved, and the PIN state on the application is reset.
					case 0: {
						database.recreateConfigTable();
						database.recreateChannelsTable();
						database.recreateThematiquesTable();
						database.recreateScreensTable();
						database.recreateTvodTables();
	
						// The PIN flag is cleared here; parseAvsVodResponse sets it back to true
						// after it has parsed the TVOD channels successfully.
						OTVPApplication.getInstance().setPinRequired(false);
						OTVPApplication.getInstance().resetPinVerified();
						
						database.recreateChannelOptionsTable();
						database.recreateUserOptionsTable();
						database.recreateAlertTable();
						database.recreateMyAccessRightsTable();
						
						database.recreateOptionsTable();
						break;
					}
					// The partial refresh keeps config, channels, thematics and screens. It
					// rebuilds the options table only when the response includes an options
					// element.
					case 14: {
						// Recreate the user options, alert and access rights tables
						database.recreateUserOptionsTable();
						database.recreateAlertTable();
						database.recreateMyAccessRightsTable();
						if (optionsToUpdate) {
							database.recreateOptionsTable();
						}
						break;
					}
					}

					switch( parsingStatus ){
					case 0: {
						// Each config value starts as an empty string, and that is what saveConfig
						// receives when the matching element is absent.
						String epgtonightstart = "";
						String wapportalurl = "";
						String epgserverurl = "";
						String statEnablerUrl = "";
						String statFrequency = "";
						String settingEnablerUrl = "";
						String optionEnablerUrl = "";
						String paymentEnablerUrl = "";
						String vodEnablerUrl = "";
						String interactiveServicesUrl = "";
						String aboutText = "";
						String applicationUpdateVersion = "";
						String applicationUpdateUrl = "";
						String updatePvUrl = "";
						String machBluePlayerUpdateUrl = "";
						String spVersion = "";
						String spFrequency = "";
						String parentalControlEnablerUrl = "";
						String pincodeEnablerUrl = "";
						String epgsubst = "";
						NodeList configNode = document
								.getElementsByTagName("config");
						// Only the first config element is read. Within it, each setting comes
						// from the first matching descendant, either from its url attribute or
						// from the element's first text child.
						if (configNode.getLength() != 0) {
							Node itemNode = configNode.item(0);
							if (itemNode.getNodeType() == Node.ELEMENT_NODE) {
								Element element = (Element) itemNode;
	
								NodeList epgtonightstartElem = element
										.getElementsByTagName("epgTonightProgramsStartTime");
	
								if (epgtonightstartElem.getLength() > 0) {
									NodeList epgtonightstartVal = epgtonightstartElem
											.item(0).getChildNodes();
	
									if (epgtonightstartVal.getLength() > 0) {
										epgtonightstart = epgtonightstartVal.item(0)
												.getNodeValue();
									}
	
									if (currentDate == null) {
										epgtonightstart = "";
									}
								}
	
								NodeList epgserverurlElem = element
										.getElementsByTagName("EPGServer");
	
								if (epgserverurlElem.getLength() > 0) {
									Element e = (Element) epgserverurlElem.item(0);
	
									epgserverurl = e.getAttribute("url");
	
								}
	
								NodeList wapportalurlElem = element
										.getElementsByTagName("WAPPortal");
	
								if (wapportalurlElem.getLength() > 0) {
									Element e = (Element) wapportalurlElem.item(0);
	
									wapportalurl = e.getAttribute("url");
								}
	
								NodeList statEnablerElem = element
										.getElementsByTagName("StatEnabler");
	
								if (statEnablerElem.getLength() > 0) {
									Element e = (Element) statEnablerElem.item(0);
	
									statEnablerUrl = e.getAttribute("url");
								}
	
								// The frequency comes from the same first StatEnabler element as
								// the url, through a second lookup.
								NodeList statFrequencyElem = element
										.getElementsByTagName("StatEnabler");
	
								if (statFrequencyElem.getLength() > 0) {
									Element e = (Element) statFrequencyElem.item(0);
	
									statFrequency = e.getAttribute("frequency");
								}
	
								NodeList settingEnablerElem = element
										.getElementsByTagName("SettingEnabler");
	
								if (settingEnablerElem.getLength() > 0) {
									Element e = (Element) settingEnablerElem
											.item(0);
	
									settingEnablerUrl = e.getAttribute("url");
								}
	
								NodeList optionEnablerElem = element
										.getElementsByTagName("OptionEnabler");
	
								if (optionEnablerElem.getLength() > 0) {
									Element e = (Element) optionEnablerElem.item(0);
	
									optionEnablerUrl = e.getAttribute("url");
								}
	
								NodeList paymentEnablerElem = element
										.getElementsByTagName("PaymentEnabler");
	
								if (paymentEnablerElem.getLength() > 0) {
									Element e = (Element) paymentEnablerElem
											.item(0);
	
									paymentEnablerUrl = e.getAttribute("url");
								}
								
								NodeList parentalControlEnablerElem = element.getElementsByTagName("ParentalControlEnabler");
								if(parentalControlEnablerElem.getLength() > 0){
									Element e = (Element) parentalControlEnablerElem.item(0);
									parentalControlEnablerUrl = e.getAttribute("url");
								}
								
								NodeList pincodeEnablerElem = element.getElementsByTagName("PinCodeEnabler");
								if(pincodeEnablerElem.getLength() > 0){
									Element e = (Element) pincodeEnablerElem.item(0);
									pincodeEnablerUrl = e.getAttribute("url");
								}
								
								// epgsubst is read from the text of its first child, like the
								// tonight start time and aboutText.
								NodeList epgsubstElem = element.getElementsByTagName("epgsubst");
								if (epgsubstElem.getLength() > 0) {
									NodeList epgsubstVal = epgsubstElem.item(0).getChildNodes();
	
									if (epgsubstVal.getLength() > 0) {
										epgsubst = epgsubstVal.item(0).getNodeValue();
									}
								}
	
								NodeList vodEnablerElem = element
										.getElementsByTagName("VODEnabler");
	
								if (vodEnablerElem.getLength() > 0) {
									Element e = (Element) vodEnablerElem.item(0);
	
									vodEnablerUrl = e.getAttribute("url");
								}
	
								NodeList interactiveServicesElem = element
										.getElementsByTagName("InteractiveServices");
	
								if (interactiveServicesElem.getLength() > 0) {
									Element e = (Element) interactiveServicesElem
											.item(0);
	
									interactiveServicesUrl = e.getAttribute("url");
								}
	
								NodeList aboutTextElem = element
										.getElementsByTagName("aboutText");
	
								if (aboutTextElem.getLength() > 0) {
									NodeList aboutTextVal = aboutTextElem.item(0)
											.getChildNodes();
	
									if (aboutTextVal.getLength() > 0) {
										aboutText = aboutTextVal.item(0).getNodeValue();
									}
	
									if (currentDate == null) {
										aboutText = "";
									}
								}
	
								// The version and url each come from the value attribute of the
								// first version and url elements under ApplicationUpdate.
								NodeList ApplicationUpdateElem = element
										.getElementsByTagName("ApplicationUpdate");
	
								if (ApplicationUpdateElem.getLength() > 0) {
									Element elt = (Element) ApplicationUpdateElem
											.item(0);
	
									NodeList applicationUpdateVersionElem = elt
											.getElementsByTagName("version");
	
									if (applicationUpdateVersionElem.getLength() > 0) {
										Element e2 = (Element) applicationUpdateVersionElem
												.item(0);
	
										applicationUpdateVersion = e2
												.getAttribute("value");
	
									}
	
									NodeList applicationUpdateUrlElem = elt
											.getElementsByTagName("url");
	
									if (applicationUpdateUrlElem.getLength() > 0) {
										Element e2 = (Element) applicationUpdateUrlElem
												.item(0);
	
										applicationUpdateUrl = e2.getAttribute("value");
									}
	
								}
	
								NodeList updatePvElem = element
										.getElementsByTagName("UpdatePV");
	
								if (updatePvElem.getLength() > 0) {
									Element e = (Element) updatePvElem.item(0);
	
									updatePvUrl = e.getAttribute("url");
								}
	
								NodeList machBluePlayerUpdateElem = element
										.getElementsByTagName("MachbluePlayerUpdate");
	
								if (machBluePlayerUpdateElem.getLength() > 0) {
									Element e = (Element) machBluePlayerUpdateElem
											.item(0);
	
									machBluePlayerUpdateUrl = e.getAttribute("url");
								}
							}
						}
	
						// The sp element is searched across the whole document, not only inside
						// config. Its version and frequency attributes are saved with the config.
						NodeList spNode = document.getElementsByTagName("sp");
						if (spNode.getLength() != 0) {
							Node itemNode = spNode.item(0);
							if (itemNode.getNodeType() == Node.ELEMENT_NODE) {
								Element e = (Element) itemNode;
	
								spVersion = e.getAttribute("version");
								spFrequency = e.getAttribute("frequency");
							}
						}
	
						// Check for application update
						if (isAppUpdateApplicable(applicationUpdateVersion)) {
							// isAppUpdateApplicable rejects an empty or malformed version by
							// logging a warning and returning false. The event is sent only for a
							// well-formed version that is strictly newer than the installed one.
							EventHandler.getInstance().sendApplicationUpdateAvailable();
						}
	
						// The argument order must match saveConfig's parameter list exactly.
						// Nearly all the values are strings, so a swapped pair would not be caught
						// by the compiler.
						database.saveConfig(currentDate, currentTime, gmtOffset,
								isoDateTime, epgtonightstart, wapportalurl,
								epgserverurl, statEnablerUrl, statFrequency,
								settingEnablerUrl, optionEnablerUrl,
								paymentEnablerUrl, vodEnablerUrl,
								interactiveServicesUrl, aboutText,
								applicationUpdateVersion, applicationUpdateUrl,
								updatePvUrl, machBluePlayerUpdateUrl, spVersion,
								spFrequency, clockSyncMinutes, deviceSyncMinutes, parentalControlEnablerUrl, pincodeEnablerUrl,epgsubst);
	
						// --<Get Channels>--
						parseChannels(document);
						// --<Get Channels>--
	
						// --<Get Thematiques>--
						parseThematics(document);
						// --<Get Thematiques>--
	
						parseScreens(document);
						// Channel options and their channel rows are written last in the full
						// refresh, after the options tables were recreated in the first switch.
						parseOptions(document);
						break;
					}
					// Status 14 writes no config, channels, thematics, screens or channel options.
					case 14:
						break;
					}

					// Get options status
					if( !parseOptionsSummary(document)){
						// This runs for both 0 and 14. An unreadable nb count on optList turns the
						// result into 4, while the alert and userinfo steps below still run and
						// the transaction is still committed.
						parsingStatus = 4;
					}
					

					// --<Get Alerts>--
					NodeList alertNode = document.getElementsByTagName("alert");

					// Only the first alert element is saved. Its title, message, rate, date and
					// button labels come from that alert's own descendants, but the link and both
					// button types come from the first matching element anywhere in the document.
					if (alertNode.getLength() != 0) {
						Node itemNode = alertNode.item(0);
						if (itemNode.getNodeType() == Node.ELEMENT_NODE) {
							Element e = (Element) itemNode;
							String id = e.getAttribute("id");
							String expire_date = "";
							String deactivable = e.getAttribute("deactivable");
							String showOrangeCornerTitle = e.getAttribute("showOrangeCornerTitle");
							String title = "";
							String message = "";
							String link = "";
							// These defaults are saved when the matching element is missing: "0"
							// for the rate, and "4" for each button type when no button element
							// exists.
							String confess_user_code = "0";
							String label_button1 = "";
							String label_button2 = "";
							String button1_type = "4";
							String button2_type = "4";

							// Get the Alert title
							NodeList alertTitleElem = e
									.getElementsByTagName("title");

							if (alertTitleElem.getLength() > 0) {
								NodeList alertTitleVal = alertTitleElem
										.item(0).getChildNodes();

								if (alertTitleVal.getLength() > 0) {
									title = alertTitleVal.item(0).getNodeValue();
								}

								if (title == null) {
									title = "";
								}
							}

							// Get the Alert message
							NodeList alertMessageElem = e
									.getElementsByTagName("message");

							if (alertMessageElem.getLength() > 0) {
								NodeList alertMessageVal = alertMessageElem
										.item(0).getChildNodes();

								if (alertMessageVal.getLength() > 0) {
									message = alertMessageVal.item(0)
											.getNodeValue();
								}

								if (message == null) {
									message = "";
								}
							}

							// Get the Alert link
							NodeList alertLinkElem = document
									.getElementsByTagName("link");
							if (alertLinkElem.getLength() > 0) {
								Element linkenode = (Element) alertLinkElem
										.item(0);

								link = linkenode.getAttribute("href");
							}

							// Get the Alert rate
							NodeList alertRateElem = e
									.getElementsByTagName("rate");

							if (alertRateElem.getLength() > 0) {
								NodeList alertRateVal = alertRateElem.item(0)
										.getChildNodes();

								if (alertRateVal.getLength() > 0) {
									confess_user_code = alertRateVal.item(0)
											.getNodeValue();
								}

								// A rate element whose first child has no text value gives an
								// empty rate, not the "0" default.
								if (confess_user_code == null) {
									confess_user_code = "";
								}
							}

							// Get the Alert date
							NodeList alertDateElem = e
									.getElementsByTagName("date");

							if (alertDateElem.getLength() > 0) {
								NodeList alertDateVal = alertDateElem.item(0)
										.getChildNodes();

								if (alertDateVal.getLength() > 0) {
									expire_date = alertDateVal.item(0)
											.getNodeValue();
								}

								if (expire_date == null) {
									expire_date = "";
								}
							}

							// Get the Alert button1 label
							NodeList alertButton1LabelElem = e
									.getElementsByTagName("button_1");

							if (alertButton1LabelElem.getLength() > 0) {
								NodeList alertButton1LabelVal = alertButton1LabelElem
										.item(0).getChildNodes();

								if (alertButton1LabelVal.getLength() > 0) {
									label_button1 = alertButton1LabelVal.item(0)
											.getNodeValue();
								}

								if (label_button1 == null) {
									label_button1 = "";
								}
							}
							// Get the Alert button2 label
							NodeList alertButton2LabelElem = e
									.getElementsByTagName("button_2");

							if (alertButton2LabelElem.getLength() > 0) {
								NodeList alertButton2LabelVal = alertButton2LabelElem
										.item(0).getChildNodes();

								if (alertButton2LabelVal.getLength() > 0) {
									label_button2 = alertButton2LabelVal.item(0)
											.getNodeValue();
								}

								if (label_button2 == null) {
									label_button2 = "";
								}
							}

							// Get the button_1 type
							NodeList button_1Elem = document
									.getElementsByTagName("button_1");

							if (button_1Elem.getLength() > 0) {
								Element button_1Element = (Element) button_1Elem
										.item(0);
								button1_type = button_1Element.getAttribute("type");
							}

							// Get the button_2 type
							NodeList button_2Elem = document
									.getElementsByTagName("button_2");

							if (button_2Elem.getLength() > 0) {
								Element button_2Element = (Element) button_2Elem
										.item(0);
								button2_type = button_2Element.getAttribute("type");
							}

							// At most one alert row is written per response.
							database.saveAlert(id, expire_date, deactivable, showOrangeCornerTitle,
									title, message, link, confess_user_code,
									label_button1, button1_type, label_button2,
									button2_type);
						}
					}
					// --<Get Alerts>--

					// --<Check if there are userrights (show message)>--
					NodeList userinfoNode = document
							.getElementsByTagName("userinfo");
					// Only the value of the first child node of the first userinfo element is
					// saved, with an empty status, and only when that value is not null.
					if (userinfoNode != null && userinfoNode.getLength() > 0) {
						Node userinfo = userinfoNode.item(0);
						if (userinfo.hasChildNodes()) {
							NodeList userinfoChildren = userinfo
									.getChildNodes();
							String userinfoMsg = userinfoChildren.item(0)
									.getNodeValue();

							if (userinfoMsg != null) {
								Boolean success = database.saveMyAccessRights(
										"", userinfoMsg);
								if (AppPreferences.getInstance().isLoggingEnabled()) {
									Log.d("EPGXMLParser", "userinfo message = \"" + userinfoMsg + "\", "+success);
								}
							}
						}
					}

					// --<Check if there are userrights (show message)>--
				} else {
					parsingStatus = 4;
				}
				// Reached after all writes, including the cases where the status has become 4, so
				// those writes are kept too.
				database.setTransactionSuccessful();

			} catch (DOMException e) {
				// A DOMException leaves the transaction unmarked and gives 4. Other runtime
				// exceptions, such as the one parseChannels throws when saveChannel fails, reach
				// the caller after endTransaction.
				if (AppPreferences.getInstance().isLoggingEnabled()) {
					e.printStackTrace();
				}
				parsingStatus = 4;
			} finally {
				database.endTransaction();
			}

			// The field is cleared only on this path.
			database = null;
		}
		return parsingStatus;
	}

	private boolean isUpdateNeeded() {
		// Uses the version saved by an earlier saveConfig, not one from the current response. An
		// empty stored value means no update.
		boolean ret = false;
		String applicationUpdateVersion = database.getApplicationUpdateVersion();
		if (!TextUtils.isEmpty(applicationUpdateVersion)) {
			ret = isAppUpdateApplicable(applicationUpdateVersion);
		}

		return ret;
	}
	
	//-----------------------------------------------------------------------------------------------
	// SAX based XML parser management
	//-----------------------------------------------------------------------------------------------

	private EpgXmlHandler saxHandler = null;
		
	/**
	 * Parse the XML Response
	 * 
	 * @param inputStream
	 *            XML response
	 * @param db
	 *            Database connector
	 * @param callback
	 *            Callback given to the SAX handler
	 * @param epgId
	 *            EPG identifier given to the SAX handler
	 * @return the parsing status
	 */
	public int parseWithHandler(final InputStream inputStream, final TvDatabase db, final EpgCallback callback, final String epgId) {
		int parsingStatus = 0;

		// Prepare input stream to parse 
		final InputStream localStream;  
		if (AppPreferences.getInstance().isLoggingEnabled()) {
			localStream = logStream(inputStream);
		} else {
			localStream = inputStream;
		}
		
		// Set the given database
		database = db;
		// The handler is created on the first call, with that call's context and callback, and
		// then reused. Later calls change only its EPG id, so their callback argument is not
		// passed on.
		if (saxHandler == null) {
			saxHandler = new EpgXmlHandler(context, callback);
		}
		saxHandler.setEpgId(epgId);

		// xmlReader comes from XmlParserBase, and the handler is attached to it again before every
		// parse.
		xmlReader.setContentHandler(saxHandler);

		// The handler may open database transactions. Each failure branch below ends any
		// transaction that is still open.
		try {
			xmlReader.parse(new InputSource(localStream));
		} catch (IOException e) {
			if (database.isInTransaction()) {
				database.endTransaction();
			}
			parsingStatus = 4;
		} catch (EpgParseException e) {
			// An EpgParseException also ends the open transaction, but it keeps status 0, unlike
			// IO and SAX failures, which give 4.
			if (database.isInTransaction()) {
				database.endTransaction();
			}
		} catch (SAXException e) {
			if (database.isInTransaction()) {
				database.endTransaction();
			}
			parsingStatus = 4;
		}

		database = null;

		return parsingStatus;
	}
	

	//-----------------------------------------------------------------------------------------------
	// Miscellaneous XML parsers
	//-----------------------------------------------------------------------------------------------

	/**
	 * Helper to parse the option status
	 * 
	 * @param data
	 *            the response from the server
	 * @param db
	 *            Database connector
	 * @return return 0 if the parsing work
	 * 
	 */
	public int parseOptionStatus(final InputStream data, final TvDatabase db) {
		InputStream localData;
		int parsingStatus = 0;
		// The result starts at 4 and becomes 0 only after the subscription details have been
		// stored without a DOMException.
		int result = 4;

		if (AppPreferences.getInstance().isLoggingEnabled()) {
			localData = logStream(data);
		} else {
			localData = data;
		}

		// Set the given database
		database = db;

		// Parse the data
		Document document = parseDocument(localData);

		// if document is null -> set parsing status
		if (document == null) {
			// A document that does not parse gives 4 here, not 3 as in parseEpgResponse.
			parsingStatus = 4;
		}

		// Check the server status
		if (parsingStatus == 0) {
			// Normalizing the document
			document.getDocumentElement().normalize();

			// Parse the xml document

			// Check for child nodes
			if (document.hasChildNodes()) {
				// --<Server Status>--
				// Get the response status
				String status = getElementText(document.getDocumentElement(),
						"respStatus");

				// A missing respStatus, or one other than "0", gives 4. optStatus, expirationDate
				// and respMessage are still read below, so the getters report the server's answer
				// even when the call fails.
				if (status == null) {
					parsingStatus = 4;
					if (AppPreferences.getInstance().isLoggingEnabled()) {
						Log.d("EPGXMLParser", "Response status not found");
					}
				} else if (!status.equalsIgnoreCase("0")) {
					if (AppPreferences.getInstance().isLoggingEnabled()) {
						Log.d("EPGXMLParser", "Response status: " + status);
					}
					parsingStatus = 4;
				}
				// --<Server Status>--

				// Get the option status
				optionStatus = getElementText(document.getDocumentElement(),
						"optStatus");

				// Missing values are stored as empty strings. When the document does not parse at
				// all, the three fields keep their values from the previous call.
				if (optionStatus == null) {
					optionStatus = "";
				} else {
					if (AppPreferences.getInstance().isLoggingEnabled()) {
						Log.d("EPGXMLParser", "Option status: "
								+ optionStatus);
					}
				}

				// Get Expiration date
				expirationDate = getElementText(
						document.getDocumentElement(), "expirationDate");

				if (expirationDate == null) {
					expirationDate = "";
				} else {
					if (AppPreferences.getInstance().isLoggingEnabled()) {
						Log.d("EPGXMLParser", "Expiration status: "
								+ expirationDate);
					}
				}

				responseMessage = getElementText(document.getDocumentElement(),
						"respMessage");

				if (responseMessage == null) {
					responseMessage = "";
				} else {
					if (AppPreferences.getInstance().isLoggingEnabled()) {
						Log.d("EPGXMLParser", "Repsonse status: "
								+ responseMessage);
					}
				}

			} else {
				// An empty document gives 3, which is returned as the result.
				parsingStatus = 3;
				if (AppPreferences.getInstance().isLoggingEnabled()) {
					Log.d("EPGXMLParser", "Document has not nodes");
				}
			}
		}

		if (parsingStatus == 0) {
			try {
				// The subscriptions table is recreated outside any transaction, before the details
				// are parsed.
				database.recreateSubscriptionsTable();
				
				parseOptionDetails(document);
				result = parsingStatus;
				
			} catch (DOMException e) {
				// A DOMException leaves the result at 4.
				if (AppPreferences.getInstance().isLoggingEnabled()) {
					e.printStackTrace();
				}
			}

		} else {
			result = parsingStatus;
		}
		database = null;

		return result;
	}

		
	/**
	 * Returns the status of the purchased option
	 * 
	 * @return option status
	 */
	public String getOptionStatus() {
		return optionStatus;
	}

	/**
	 * Returns the response message
	 * 
	 * @return response message
	 */
	public String getResponseMessage() {
		return responseMessage;
	}

	/**
	 * Returns the errorMessage
	 * 
	 * @return errorMessage
	 */
	public String getErrorMessage() {
		return errorMessage;
	}

	/**
	 * Returns the expiration date for the purchased option
	 * 
	 * @return expiration date
	 */
	public String getExpirationDate() {
		return expirationDate;
	}

	/**
	 * Helper to parse the option details
	 * 
	 * @return true
	 */
	private boolean parseOptionDetails(final Document document) {
		// --<Get the option details>--
		NodeList optList = document.getElementsByTagName("optList");
		// Only the first optList is read, and only its direct children. Each element child becomes
		// one subscription row, and all rows share a single transaction.
		if (optList.getLength() > 0) {
			Element optionsElement = (Element) optList.item(0);

			if (optionsElement.hasChildNodes()) {
				NodeList options = optionsElement.getChildNodes();

				database.beginTransaction();

				try {
					// The bound includes getLength() itself. NodeList.item returns null for an
					// index out of range, and the null check skips it, as it skips text children.
					for (int j = 0; j <= options.getLength(); j++) {
						Node o = options.item(j);
						if (o != null && o instanceof Element) {
							Element e = (Element) o;

							String optEmbAppOptCode = "";
							String optStatus = "";
							String optPrice = "";
							String optId = "";
							String optLegal = "";
							String optShortDesc = "";
							String optLongDesc = "";
							String optType = "";

							// getAttribute returns an empty string when embAppOptCode is absent.
							optEmbAppOptCode = e
									.getAttribute("embAppOptCode");

							NodeList optStatusChild = e
									.getElementsByTagName("optStatus");

							// Each field takes the text of the first child of the first matching
							// descendant. A missing element, or one with no children, keeps the
							// empty default, and a null node value is replaced by "".
							if (optStatusChild != null
									&& optStatusChild.getLength() > 0
									&& optStatusChild.item(0).hasChildNodes()) {
								optStatus = optStatusChild.item(0)
										.getChildNodes().item(0).getNodeValue();

                                if (optStatus == null) {
                                    optStatus = "";
                                }
                            }

							NodeList optPriceChild = e
									.getElementsByTagName("optPrice");

							if (optPriceChild != null
									&& optPriceChild.getLength() > 0
									&& optPriceChild.item(0).hasChildNodes()) {
								optPrice = optPriceChild.item(0)
										.getChildNodes().item(0).getNodeValue();

                                if (optPrice == null) {
                                    optPrice = "";
                                }
                            }

							NodeList optIdChild = e
									.getElementsByTagName("optId");

							if (optIdChild != null
									&& optIdChild.getLength() > 0
									&& optIdChild.item(0).hasChildNodes()) {
								optId = optIdChild.item(0).getChildNodes()
										.item(0).getNodeValue();

                                if (optId == null) {
                                    optId = "";
                                }
                            }

							NodeList optLegalChild = e
									.getElementsByTagName("optLegal");

							if (optLegalChild != null
									&& optLegalChild.getLength() > 0
									&& optLegalChild.item(0).hasChildNodes()) {
								optLegal = optLegalChild.item(0)
										.getChildNodes().item(0).getNodeValue();

								if (optLegal == null) {
									optLegal = "";
								}
							}
							NodeList optShortDescChild = e
									.getElementsByTagName("optShortDesc");

							if (optShortDescChild != null
									&& optShortDescChild.getLength() > 0
									&& optShortDescChild.item(0)
											.hasChildNodes()) {
								optShortDesc = optShortDescChild.item(0)
										.getChildNodes().item(0).getNodeValue();

                                if (optShortDesc == null) {
                                    optShortDesc = "";
                                }
                            }

							NodeList optTypeChild = e
									.getElementsByTagName("optType");

							if (optTypeChild != null
									&& optTypeChild.getLength() > 0
									&& optTypeChild.item(0).hasChildNodes()) {
								optType = optTypeChild.item(0).getChildNodes()
										.item(0).getNodeValue();

                                if (optType == null) {
                                    optType = "";
                                }
                            }

							NodeList optLongDescChild = e
									.getElementsByTagName("optLongDesc");

							if (optLongDescChild != null
									&& optLongDescChild.getLength() > 0
									&& optLongDescChild.item(0)
											.hasChildNodes()) {
								optLongDesc = optLongDescChild.item(0)
										.getChildNodes().item(0).getNodeValue();

                                if (optLongDesc == null) {
                                    optLongDesc = "";
                                }
                            }

							// All eight values are saved, even when empty.
							database.saveSubscription(optEmbAppOptCode,
									optStatus, optPrice, optId, optLegal,
									optShortDesc, optLongDesc, optType);
						}
					}

					database.setTransactionSuccessful();

				} finally {
					database.endTransaction();
				}
			}
		}
		// Always returns true; the caller does not use the result.
		return true;
	}

	/**
	 * Helper to parse the Status and the myRights
	 * 
	 * @param inputStream
	 *            the response from the server
	 * @param db
	 *            Database connector
	 * @return return 0 if the parsing work
	 */
	public int parseStatusMessage(final InputStream inputStream, final TvDatabase db) {
		// Saves the text of the first respStatus and of the first message element as one
		// access-rights row. A missing element leaves an empty string.
		int parsingStatus = 0;

		final InputStream localStream;
		if (AppPreferences.getInstance().isLoggingEnabled()) {
			// log 
			localStream = logStream(inputStream);
		} else {
			localStream = inputStream;
		}
		
		database = db;

		String respStatus = "";
		String userRightsMessage = "";

		// A null stream or database gives 4 without any parsing.
		if (localStream != null && db != null) {
			final Document document = parseDocument(localStream);

			// if document is null -> set parsing status
			if (document == null) {
				// Status 3; the database field is not cleared on this path.
				parsingStatus = 3;
			}

			// Normalizing the document
			if (parsingStatus == 0) {
				document.getDocumentElement().normalize();
			}

			// Get the Status and user rights message
			if (parsingStatus == 0) {

				database.beginTransaction();

				try {

					NodeList respStatusNode = document
							.getElementsByTagName("respStatus");
					if (respStatusNode.getLength() > 0) {
						NodeList respStatusChildren = respStatusNode.item(0)
								.getChildNodes();
						if (respStatusChildren.getLength() > 0) {
							respStatus = respStatusChildren.item(0)
									.getNodeValue();
						}
					}

					// The message element is searched across the whole document.
					NodeList userrightsNode = document
							.getElementsByTagName("message");

					if (userrightsNode.getLength() > 0) {
						NodeList userrightsChildren = userrightsNode.item(0)
								.getChildNodes();

						if (userrightsChildren.getLength() > 0) {
							userRightsMessage = userrightsChildren.item(0)
									.getNodeValue();
						}
					}

					// The row is saved even when both values are empty.
					database.saveMyAccessRights(respStatus, userRightsMessage);

					database.setTransactionSuccessful();

				} catch (Exception e) {
					// Any exception, not only a DOM error, gives 4, and the transaction is then
					// ended unmarked.
					parsingStatus = 4;
				} finally {
					database.endTransaction();
				}

				database = null;
			}
		} else {
			parsingStatus = 4;
		}
		return parsingStatus;
	}

	private static int parseServerStatus(final Node node) {
		// Returns 0 or 3. Examples: "0" and "00" give 0; "12" gives 3; "AUTHENT_KO" throws
		// NumberFormatException and gives 3. A missing respStatus, or one without child nodes,
		// counts as success.
		try {
			if (node.getNodeType() == Node.ELEMENT_NODE) {
				Element serverStatusLabel = (Element) node;
				NodeList serverStatusNodeList = serverStatusLabel
						.getElementsByTagName("respStatus");
				if (serverStatusNodeList.getLength() > 0) {
					Node serverStatusNode = serverStatusNodeList.item(0);
					NodeList serverStatusText = serverStatusNode
							.getChildNodes();
					if (serverStatusText.getLength() > 0) {
						String status = serverStatusText.item(0).getNodeValue();
						try {
							// Integer.decode also accepts hex and octal spellings, so "0x0" counts
							// as success as well.
							if (Integer.decode(status) != 0) {
								if (AppPreferences.getInstance().isLoggingEnabled()) {
									Log.d("EPGXMLParser",
										"Server error: " + status);
								}
								return 3;
							} 
						} catch (NumberFormatException nfe) {
							if (AppPreferences.getInstance().isLoggingEnabled()) {
								Log.d("EPGXMLParser", "Server error: "
										+ status);
							}
							return 3;
						}
					}
				}
			}
		} catch (DOMException e) {
			return 3;
		}
		// Server status ok
		return 0;
	}

	private boolean parseScreens(final Document document) {
		// configToUpdate never changes, so the method always returns true, and the caller ignores
		// the result.
		boolean configToUpdate = true;

		// --<Get All screens>--
		NodeList screens = document.getElementsByTagName("screens");
		/* --<Get screens elements>-- */
		if (screens.getLength() > 0) {
			Node node = screens.item(0);
			if (node.getNodeType() == Node.ELEMENT_NODE) {
				Element screensElement = (Element) node;

				// --<Get the screens list and number>--
				NodeList channelWarnings = screensElement
						.getElementsByTagName("channelwarning");
				// --<Get the screens element>--

				if (channelWarnings.getLength() > 0) {
					// Every channelwarning element under the first screens element gives one
					// screen row: its level attribute and the text of its first child, all in one
					// transaction.
					database.beginTransaction();

					try {
						for (int j = 0; j < channelWarnings.getLength(); j++) {
							Node item = channelWarnings.item(j);
							if (item.getNodeType() == Node.ELEMENT_NODE) {
								Element e = (Element) item;
								String level = e.getAttribute("level");
								String channelwarning = "";
								// for warning
								NodeList childs = e.getChildNodes();

								// A warning with no children, or whose first child has a null
								// value, is saved with empty text.
								if (childs != null && childs.getLength() != 0) {
									channelwarning = childs.item(0)
											.getNodeValue();
								}

								// Check if a text have been set
								if (channelwarning == null) {
									channelwarning = "";
								}
								database.saveScreen(level, channelwarning);
							}
						}

						database.setTransactionSuccessful();

					} finally {
						database.endTransaction();
					}
				}
			}
		}
		// --<Get All screens>--
		return configToUpdate;
	}

	private static boolean isAppUpdateApplicable(
			final String serverUpdateVersion) {
		// Returns true only when the server version is strictly newer than the installed
		// versionName. A missing package, a malformed server string or an installed name that does
		// not split as expected all give false.
		boolean isUpdateApplicable = false;
		OTVPApplication application = OTVPApplication.getInstance();
		Context context = application.getApplicationContext();
		PackageManager pm = context.getPackageManager();
		String currentVersion;

		try {
			PackageInfo pi = pm.getPackageInfo(context.getPackageName(), 0);
			// Read the application version from application manifest
			currentVersion = pi.versionName;
		} catch (PackageManager.NameNotFoundException e) {
			return isUpdateApplicable;
		}

		// The server version must be a digit, a dot, a digit plus a letter, a dot, and a digit
		// plus a letter, for example "2.3b.1c". Anything else, including an empty string, is
		// logged and rejected.
		final String REG_VERSION = "(\\d\\.\\d[a-zA-Z])\\.\\d[a-zA-Z]";
		Matcher matcher = Pattern.compile(REG_VERSION).matcher(
				serverUpdateVersion);
		if (!matcher.matches()) {
			LogUtil.logWarning("EPGXMLParser",
					"Wrong application update format -> not handled");
			return isUpdateApplicable;
		}

		if (currentVersion.length() > 0 && serverUpdateVersion.length() > 0) {
			try {
				// The installed name is split on dots. The first part drops its first character
				// before being read as the major number, so it needs one leading character; the
				// other parts are read as one digit followed by one letter. For example,
				// "v2.3b.1c" gives major 2, minor 3 with letter 'b', and build 1 with letter 'c'.
				String[] strCurrentVersionElements = currentVersion.split("\\.");
				int currentVersionMajor = Integer.parseInt(strCurrentVersionElements[0]
						.substring(1));
				int currentVersionMinor = Integer.parseInt(strCurrentVersionElements[1]
						.substring(0, 1));
				char currentVersionMinorLetter = strCurrentVersionElements[1]
						.charAt(1);
				int currentVersionBuild = Integer.parseInt(strCurrentVersionElements[2]
						.substring(0, 1));
				char currentVersionBuildLetter = strCurrentVersionElements[2]
						.charAt(1);

				// The server major is the first digit of the first part; the pattern check has
				// already fixed the layout of each part.
				String[] strUpdateVersionElements = serverUpdateVersion.split("\\.");
				int updateVersionMajor = Integer
						.parseInt(strUpdateVersionElements[0].substring(0, 1));
				int updateVersionMinor = Integer
						.parseInt(strUpdateVersionElements[1].substring(0, 1));
				char updateVersionMinorLetter = strUpdateVersionElements[1]
						.charAt(1);
				int updateVersionBuild = Integer
						.parseInt(strUpdateVersionElements[2].substring(0, 1));
				char updateVersionBuildLetter = strUpdateVersionElements[2]
						.charAt(1);

				// The comparison runs in order on major, minor, minor letter, build and build
				// letter, and letters compare by char code, so 'B' sorts before 'a'. Example:
				// installed "v2.3b.1c" against server "2.3b.2a" gives true because build 2 > 1.
				// Server "2.3a.9z" gives false because 'a' < 'b'.
				if (updateVersionMajor > currentVersionMajor) {
					isUpdateApplicable = true;

				} else if (updateVersionMajor == currentVersionMajor) {

					if (updateVersionMinor > currentVersionMinor) {
						isUpdateApplicable = true;

					} else if (updateVersionMinor == currentVersionMinor
							&& updateVersionMinorLetter > currentVersionMinorLetter) {
						isUpdateApplicable = true;

					} else if (updateVersionMinor == currentVersionMinor
							&& updateVersionMinorLetter == currentVersionMinorLetter) {

						if (updateVersionBuild > currentVersionBuild) {
							isUpdateApplicable = true;

						} else if (updateVersionBuild == currentVersionBuild
								&& updateVersionBuildLetter > currentVersionBuildLetter) {
							isUpdateApplicable = true;

						}
					}
				}

			} catch (Exception e) {
				// Parsing problems, such as a part that is too short or not numeric, are caught
				// here and leave the result false.
				if (AppPreferences.getInstance().isLoggingEnabled()) {
					e.printStackTrace();
				}
			}
		}

		return isUpdateApplicable;
	}

	private boolean parseChannels(final Document document) {
		// These four are declared outside the channel loop and reset for each channel. A channel
		// without an rtsp or logo element is therefore saved with empty values for them.
		String channelRTSP = null;
		String channelRTSPuseBase = null;
		String channelLogo = null;
		String channelLogoExtension = null;

		// Only the first channels element and its direct element children are used. Each child
		// becomes one saveChannel call, and all calls share a single transaction.
		NodeList channels = document.getElementsByTagName("channels");

		if (channels.getLength() != 0) {
			Element channelsElem = (Element) channels.item(0);

			// The logo base is an attribute of the channels element and is shared by every channel
			// in the list.
			String logoBaseUrl = channelsElem.getAttribute("logoBaseUrl");
			// Makes a non-empty logo base end with a slash, so logo paths can be appended directly.
			if (logoBaseUrl.length() > 0 && logoBaseUrl.charAt(logoBaseUrl.length() - 1) != '/') {
				logoBaseUrl = logoBaseUrl + "/";
			}
			// The base URL and the corner URL are also read once and passed with every channel.
			String urlBase = channelsElem.getAttribute("baseUrl");		
			String orangeCornerURL = channelsElem.getAttribute("orangeCornerURL");
			
			// WiFi can have different server URLs
			String urlBaseWifi = channelsElem.getAttribute("baseUrlWifi");
			// Both attribute spellings are accepted. The "baseUrlWifi" spelling wins when both are
			// present.
			if (TextUtils.isEmpty(urlBaseWifi)) {
				urlBaseWifi = channelsElem.getAttribute("baseURLWifi"); 
			}

			NodeList channelNodes = channels.item(0).getChildNodes();
			if (channelNodes.getLength() > 0) {
				database.beginTransaction();

				try {
					for (int j = 0; j < channelNodes.getLength(); j++) {
						Node item = channelNodes.item(j);
						if (item.getNodeType() == Node.ELEMENT_NODE) {
							Element e = (Element) item;
							String id = e.getAttribute("id");
							String channelShortName = e.getAttribute("short");
							channelRTSP = "";
							channelRTSPuseBase = "";
							channelLogo = "";
							channelLogoExtension = "";
							String channelName = e.getAttribute("name");
							String channelLevel = e.getAttribute("level");
							String channelHidden = e.getAttribute("hidden");
							String channelActive = e.getAttribute("active");
							String channelSubscribed = e
									.getAttribute("subscribed");
							String channelNoEPG = e.getAttribute("noEPG");
							String channelTVOD = e.getAttribute("tvod");
							String channelEpgText = e.getAttribute("EPGtext");
							String channelWifi = e.getAttribute("wifi");
							String channelGrey = e.getAttribute("grey");

							// A missing grey attribute is saved as "false". Other missing
							// attributes are saved as the empty strings that getAttribute returns.
							if (channelGrey.equals("")) {
								channelGrey = "false";
							}

							// The rtsp and logo values come from the first matching descendants of
							// the channel.
							NodeList channelRTSPNode = e
									.getElementsByTagName("rtsp");

							if (channelRTSPNode.getLength() > 0) {
								channelRTSPuseBase = ((Element) channelRTSPNode
										.item(0)).getAttribute("useBase");
								channelRTSP = ((Element) channelRTSPNode.item(0))
										.getAttribute("url");
							}

							NodeList channelLogoElem = e
									.getElementsByTagName("logo");

							if (channelLogoElem.getLength() > 0) {
								channelLogoExtension = ((Element) channelLogoElem
										.item(0)).getAttribute("ext");
								channelLogo = ((Element) channelLogoElem.item(0))
										.getAttribute("url");
							}

							// Save the channel to the database
							boolean success;
							success = database.saveChannel(id,
										channelShortName, channelName,
										channelLevel, channelRTSP, channelLogo, logoBaseUrl,
										channelLogoExtension, urlBase,
										channelRTSPuseBase, orangeCornerURL,
										channelHidden, channelActive,
										channelSubscribed, channelNoEPG,
										channelTVOD, urlBaseWifi, channelWifi,
										channelEpgText, channelGrey);

							// A failed save throws. That skips setTransactionSuccessful, so
							// endTransaction closes the transaction unmarked, and the exception
							// then also leaves parseEpgResponse.
							if (!success) {
								throw new RuntimeException("mEPGDatabase.addChannel returned false");
							}
						}
					}
					database.setTransactionSuccessful();
				} finally {
					database.endTransaction();
				}
			}
		}

		return true;
	}
	
	private boolean parseThematics(final Document document) {
		// Buckets are the direct element children of the first thematics element, and thema
		// elements are searched among all of a bucket's descendants. A bucket without thema
		// elements writes nothing.
		NodeList thematics = document.getElementsByTagName("thematics");
		if (thematics.getLength() != 0) {
			NodeList boucketLists = thematics.item(0).getChildNodes();
			if (boucketLists.getLength() != 0) {

				database.beginTransaction();

				try {
					for (int j = 0; j < boucketLists.getLength(); j++) {
						Node item = boucketLists.item(j);
						if (item.getNodeType() == Node.ELEMENT_NODE) {
							Element e = (Element) item;
							String id = e.getAttribute("id");
							
							// The name passes through decodeUrl. Each thema child gives one row
							// linking this bucket id to a channel id.
							String thematic = decodeUrl(e.getAttribute("name"));

							NodeList channelIdsList = e
									.getElementsByTagName("thema");
							if (channelIdsList.getLength() != 0) {
								for (int k = 0; k < channelIdsList.getLength(); k++) {
									Node item2 = channelIdsList.item(k);
									if (item2.getNodeType() == Node.ELEMENT_NODE) {
										Element f = (Element) item2;
										String channelId = f
												.getAttribute("channel_id");
										database.saveThematique(id,
												channelId, thematic);
									}
								}
							}

						}

					}
					database.setTransactionSuccessful();
				} finally {
					database.endTransaction();
				}
			}
		}

		return true;
	}

	/**
	 * Helper to parse the available option for the device
	 * 
	 * @return false if the number of options cannot be read
	 */
	private boolean parseOptionsSummary(final Document document) {
		// --<Get the option details>--
		NodeList optList = document.getElementsByTagName("optList");

		// These hold the values of the option being read and are reset at the start of every loop
		// pass.
		String optEmbAppOptCode = "";
		String optStatus = "";
		String optShortDesc = "";

		int optionNb = 0;
		String sOptionNb = "";
		if (optList.getLength() > 0) {
			Element optionsElement = (Element) optList.item(0);
			// nb must parse as an int. A missing or non-numeric nb returns false before the user
			// options table is recreated, and parseEpgResponse then reports 4.
			sOptionNb = optionsElement.getAttribute("nb");
			try {
				optionNb = Integer.parseInt(sOptionNb);
			} catch (NumberFormatException nfe) {
				return false;
			}

			// Recreated here as well as in parseEpgResponse, so only rows from this pass remain.
			database.recreateUserOptionsTable();
		}

		// With no optList, or an nb of 0 or less, the child count stays 0 and no rows are saved,
		// although an empty transaction still runs.
		int optionChildCount = 0;
		if (optionNb > 0) {
			optionChildCount = optList.item(0).getChildNodes().getLength();
		}

		database.beginTransaction();

		try {
			// Child nodes are read by index, from 1 up to nb and below the child count. Child 0 is
			// never read, and non-element children are skipped while still using up one of the nb
			// steps. Example: nb "2" with children text, option, text, option, text saves the
			// option at index 1, skips index 2, then stops.
			for (int j = 1; j <= optionNb && j < optionChildCount; j++) {
				Element optionsElement = (Element) optList.item(0);

				optEmbAppOptCode = "";
				optStatus = "";
				optShortDesc = "";

				if (optionsElement.hasChildNodes()) {
					NodeList options = optionsElement.getChildNodes();

					if (options.getLength() > 0) {
						Node o = options.item(j);
						if (!(o instanceof Element)) {
							continue;
						}

						Element e = (Element) o;
						optEmbAppOptCode = e.getAttribute("embAppOptCode");

						NodeList optStatusChild = e
								.getElementsByTagName("optStatus");

						if (optStatusChild != null
								&& optStatusChild.getLength() > 0
								&& optStatusChild.item(0).hasChildNodes()) {
							optStatus = optStatusChild.item(0)
									.getChildNodes().item(0).getNodeValue();

							if (optStatus == null) {
								optStatus = "";
							}
						}

						NodeList optShortDescChild = e
								.getElementsByTagName("optShortDesc");

						if (optShortDescChild != null
								&& optShortDescChild.getLength() > 0
								&& optShortDescChild.item(0)
										.hasChildNodes()) {
							optShortDesc = optShortDescChild.item(0)
									.getChildNodes().item(0).getNodeValue();

							if (optShortDesc == null) {
								optShortDesc = "";
							}
						}
					}
				}

				// A saved row may have an empty status and description when the option lacks those
				// elements.
				database.saveUserOption(optEmbAppOptCode,
						optStatus, optShortDesc);
			}
			database.setTransactionSuccessful();

		} finally {
			database.endTransaction();
		}

		return true;
	}

	private boolean parseOptions(final Document document) {
		// --<Get the option details>--
		final NodeList optionsNodeList = document
				.getElementsByTagName("options");

		final String NO_ATTRIBUTE = "";

		// The start and end window comes from the first start and end elements in the first
		// options element. If either is missing, the resulting exception is swallowed and the
		// values not yet read stay empty.
		if (optionsNodeList != null && optionsNodeList.getLength() > 0) {
			String startH = NO_ATTRIBUTE;
			String startD = NO_ATTRIBUTE;
			String endH = NO_ATTRIBUTE;
			String endD = NO_ATTRIBUTE;

			try {
				Element optionsElement = (Element) optionsNodeList.item(0);
				NodeList startNodeList = optionsElement
						.getElementsByTagName("start");
				if (startNodeList != null) {
					Element startElement = (Element) startNodeList.item(0);
					startH = startElement.getAttribute("h");
					startD = startElement.getAttribute("d");

				}

				NodeList endNodeList = optionsElement
						.getElementsByTagName("end");
				if (endNodeList != null) {
					Element endElement = (Element) endNodeList.item(0);
					endH = endElement.getAttribute("h");
					endD = endElement.getAttribute("d");
				}
			} catch (Exception ignored) {
			}

			// option elements are searched among all descendants of the first options element, and
			// each gives one channel-option row with the shared window.
			NodeList optionNodeList = ((Element) optionsNodeList.item(0))
					.getElementsByTagName("option");
			if (optionNodeList.getLength() != 0) {
				for (int j = 0; j < optionNodeList.getLength(); j++) {
					final Node optionItem = optionNodeList.item(j);
					if (optionItem.getNodeType() == Node.ELEMENT_NODE
							&& optionItem instanceof Element) {
						Element e = (Element) optionItem;

						String name = e.getAttribute("name");
						String code = e.getAttribute("code");
						String access = e.getAttribute("access");
						String sub = e.getAttribute("sub_id");

						int noTvChannelList = 0;

						// No transaction is begun in this method; the writes run inside the outer
						// transaction of parseEpgResponse.
						database.saveChannelOption(startH, startD, endH, endD,
								name, code, access, sub);

						NodeList channelList = e.getChildNodes();
						if (channelList != null) {
							// The first child node is skipped
							for (int k = 1; k < channelList.getLength(); k++) {
								// Each element child from index 1 onward adds one option row,
								// pairing its id attribute with the option code.
								if (channelList.item(k) instanceof Element) {
									Element channel = (Element) channelList
											.item(k);
									if (channel.getNodeType() == Node.ELEMENT_NODE) {
										noTvChannelList++;

										String channelId = channel
												.getAttribute("id");
										database.saveOption(channelId, code);
									}
								}
							}
						}

						// An option with no channel element counted is still recorded once, with
						// channel id "-1" against its code.
						if (noTvChannelList == 0) {
							database.saveOption("-1", code);
						}
					}
				}
			}
		}
		// --<Get the option details>--
		return true;
	}

	public int parseAvsVodResponse(InputStream data, final TvDatabase db) {
		InputStream localData;
		// Returns 4 for an unparsable document, otherwise the checkResponseStatus result, then
		// parses the channel list. Success also marks the PIN as required on the application.
		int parsingStatus = 0;

		if (AppPreferences.getInstance().isLoggingEnabled()) {
			localData = logStream(data);
		} else {
			localData = data;
		}

		// Set the given database
		database = db;

		// Parse the data
		Document document = parseDocument(localData);

		// if document is null -> set parsing status
		if (document == null) {
			parsingStatus = 4;
		}

		// Check the server status
		if (parsingStatus == 0) {
			// Normalizing the document
			document.getDocumentElement().normalize();
			// 0 only for respStatus "0", 3 for a document without nodes, and 4 otherwise.
			parsingStatus = checkResponseStatus(document);
		}

		if (parsingStatus == 0) {
			try {
				parseAvsVodChannels(document);
				// Reached only when parseAvsVodChannels did not throw a DOMException.
				OTVPApplication.getInstance().setPinRequired(true);
			} catch (DOMException e) {
				if (AppPreferences.getInstance().isLoggingEnabled()) {
					e.printStackTrace();
				}
				parsingStatus = 4;
			}
		}
		database = null;

		return parsingStatus;
	}

	private boolean parseAvsVodChannels(final Document document) {
		// channel elements are all descendants of the first avsptvod element. Each saves one TVOD
		// channel row, then at most one legal mention and every program beneath it, all in one
		// transaction.
		NodeList channels = document.getElementsByTagName("avsptvod");

		if (channels.getLength() != 0) {
			Node itemnode = channels.item(0);

			if (itemnode.getNodeType() == Node.ELEMENT_NODE) {

				Element element = (Element) itemnode;

				NodeList channelNodes = element
						.getElementsByTagName("channel");

				int channellength = channelNodes.getLength();

				if (channellength != 0) {

					database.beginTransaction();

					try {
						Node item, legalNode, programNode;
						Element e, f, g;

						for (int j = 0; j < channellength; j++) {

							item = channelNodes.item(j);

							if (item.getNodeType() == Node.ELEMENT_NODE) {

								e = (Element) item;

								String id = e.getAttribute("id");
								String title = e.getAttribute("title");
								String color = e.getAttribute("color");
								String Image_URL = e.getAttribute("Image_URL");
								String Image_URL_Square = e.getAttribute("Image_URL_Square");
								String Image_Ratio = e.getAttribute("Image_Ratio");

								String linkName = "";
								String copyright = "";
								String link = "";
								// Stays null, not empty, when the legalmention element has no
								// child node.
								String legalMention = null;

								database.saveTvodChannel(id, title, color,
										Image_URL, Image_URL_Square, Image_Ratio);

								NodeList legalmentionlist = e
										.getElementsByTagName("legalmention");

								if (legalmentionlist.getLength() != 0) {
									legalNode = legalmentionlist.item(0);

									if (legalNode.getNodeType() == Node.ELEMENT_NODE) {
										f = (Element) legalNode;

										linkName = f.getAttribute("link_name");
										copyright = f.getAttribute("copyright");
										link = f.getAttribute("link");

										// Takes the first child's value, which is null when that
										// child is not text.
										Node firstChild = f.getFirstChild();
										if (null != firstChild) {
											legalMention = firstChild
													.getNodeValue();
										}

										// A legal mention row is written only when a legalmention
										// element exists under the channel.
										database.saveLegalMention(id, link,
												linkName, copyright,
												legalMention);
									}
								}

								// Programs are all descendants of the channel, including any
								// nested below direct children, and each is saved with the channel
								// id.
								NodeList programnodes = e
										.getElementsByTagName("program");

								int programslength = programnodes.getLength();

								if (programslength != 0) {

									for (int L = 0; L < programslength; L++) {

										programNode = programnodes.item(L);

										if (programNode.getNodeType() == Node.ELEMENT_NODE) {

											g = (Element) programNode;

											String program_id = g
													.getAttribute("id");
											String program_title = g
													.getAttribute("title");
											String program_Image_URL = g
													.getAttribute("Image_URL");

											database.saveTvodProgram(id,
													program_id, program_title,
													program_Image_URL);
										}
									}
								}

							}
						}

						database.setTransactionSuccessful();

					} finally {
						database.endTransaction();
					}
				}
			}
		}

		return true;
	}

	private static int checkResponseStatus( final Document document ){
		// Examples: respStatus "0" gives 0; "12" or a missing element gives 4; a document without
		// nodes gives 3. Text such as " 0", with a space, does not match and gives 4.
		int status = 4;

		// Check for child nodes
		if (!document.hasChildNodes()) {
			status = 3;
			if (AppPreferences.getInstance().isLoggingEnabled()) {
				Log.d("EPGXMLParser", "Document has not nodes");
			}
		} else {
			// --<Server Status>--
			// Get the response status
			String respStatus = getElementText(document.getDocumentElement(),
					"respStatus");

			if (respStatus == null) {
				if (AppPreferences.getInstance().isLoggingEnabled()) {
					Log.d("EPGXMLParser", "Response status not found");
				}
			} else if (!respStatus.equalsIgnoreCase("0")) {
				if (AppPreferences.getInstance().isLoggingEnabled()) {
					Log.d("EPGXMLParser", "Response status: " + respStatus);
				}
			} else {
				// success
				status = 0;
			}
		}
		return status;
	}
	
	// Retrieve URLs and TVOD list
	public int parseUrlResponse(final InputStream inputStream, final TvDatabase db) {
		InputStream localStream;
		int parsingStatus = 0;

		if (AppPreferences.getInstance().isLoggingEnabled()) {
			localStream = logStream(inputStream);
		} else {
			localStream = inputStream;
		}

		// Set the given database
		database = db;

		// Parse the data
		Document document = parseDocument(localStream);

		// if document is null -> set parsing status
		if (document == null) {
			parsingStatus = 4;
		}

		// Check the server status
		if (parsingStatus == 0) {
			// Normalizing the document
			document.getDocumentElement().normalize();
			parsingStatus = checkResponseStatus(document);
		}

		if (parsingStatus == 0) {
			try {
				// parseUrlsAndTvod commits each TVOD item in its own transaction, so items saved
				// before a DOMException stay saved even though the call returns 4.
				parseUrlsAndTvod(document);
			} catch (DOMException e) {
				if (AppPreferences.getInstance().isLoggingEnabled()) {
					e.printStackTrace();
				}
				parsingStatus = 4;
			}
		}
		database = null;

		return parsingStatus;
	}
	
	private boolean parseUrlsAndTvod(final Document document) {
		// The base URLs default to empty and are copied into every TVOD item row.
		String baseUrl = "";
		String baseUrlWifi = "";

		// Look for URLs
		NodeList urlNode = document.getElementsByTagName("UrlBase");
		if ((urlNode != null) && (urlNode.getLength() > 0)) {
			Node nodeUrl = urlNode.item(0);
			if (nodeUrl.getNodeType() == Node.ELEMENT_NODE) {

				// Get base URL
		     	baseUrl = nodeUrl.getFirstChild() != null ? nodeUrl.getFirstChild().getNodeValue() : "";
		     	if (TextUtils.isEmpty(baseUrl)) {
		     		baseUrl = "";
		     	}	
			}
	    }
		
		urlNode = document.getElementsByTagName("UrlBaseWifi");
		if ((urlNode != null) && (urlNode.getLength() > 0)) {
			Node node = urlNode.item(0);
			if (node.getNodeType() == Node.ELEMENT_NODE) {

				// Get WiFi base URL
				baseUrlWifi = node.getFirstChild() != null ? node.getFirstChild().getNodeValue() : "";
		     	if (TextUtils.isEmpty(baseUrlWifi)) {
		     		baseUrlWifi = "";
		     	}	
			}
	    }

		// Look for TVOD
		
		NodeList tvodNodeList = document.getElementsByTagName("tvod");

		// tvod elements are searched across the whole document. Each is processed on its own, with
		// up to three transactions: the item plus part "1", then its additional parts, then its
		// recommendations.
		int tvodLength = tvodNodeList.getLength();

		if (tvodLength != 0) {

			Node itemnode;
			Element element;
			NodeList programnodes;
			NodeList recommendationlist;

			for (int i = 0; i < tvodLength; i++) {

				itemnode = tvodNodeList.item(i);

				if (itemnode.getNodeType() == Node.ELEMENT_NODE) {

					element = (Element) itemnode;

					database.beginTransaction();

					String tvoditemId;
					int tvoditemHashId;

					try {
						// items
						tvoditemId = element.getAttribute("id");
						// IDs can be empty, use a value from the application instead
						if (TextUtils.isEmpty(tvoditemId)) {
							tvoditemId = String.valueOf(OTVPApplication.getInstance().getTvodProgramId());
						}
						String title = element.getAttribute("title");
						String URL = element.getAttribute("URL");
						String dateStart = element.getAttribute("dateStart");
						String dateEnd = element.getAttribute("dateEnd");
						String length = element.getAttribute("length");
						String Image_URL = element.getAttribute("Image_URL");
						String Image_Ratio = element.getAttribute("Image_Ratio");

						// The hash comes from the id followed by the title, for example "42" and
						// "News" hash the string "42News", and it keys the item's parts.
						tvoditemHashId = (tvoditemId + title).hashCode();

						// Save the main part
						database.saveTvodItem(tvoditemId, baseUrl, baseUrlWifi, tvoditemHashId,
							title, URL, dateStart, dateEnd, length, Image_URL, Image_Ratio);

						// Save the main part as first part
						database.saveTvodItemPart(tvoditemId, tvoditemHashId,
							"1", URL, length);

						// This commit covers the item row and its first part together.
						database.setTransactionSuccessful();

					} finally {
						database.endTransaction();
					}

					// Additional parts are written in a separate transaction after the item is
					// committed, so a failure there leaves the item and part 1 in place.
					NodeList additionalpartslist = element.getElementsByTagName("additionalparts_list");
					if (additionalpartslist.getLength() != 0) {
						Node additionalpartsItemnode = additionalpartslist.item(0);
						if (additionalpartsItemnode.getNodeType() == Node.ELEMENT_NODE) {
							Element additionalpartsElement = (Element) additionalpartsItemnode;

							// items is the upper bound on parts read. A missing or non-numeric
							// value becomes 0, and then no parts are saved.
							String items = additionalpartsElement.getAttribute("items");

							int itemsint = 0;
							try {
								itemsint = Integer.parseInt(items);
							} catch (NumberFormatException nfe) {
								itemsint = 0;
							} 

							if (itemsint > 0) {

								database.beginTransaction();

								try {
									programnodes = additionalpartsElement
											.getElementsByTagName("part");
									// Example: items "3" with two part elements saves two parts;
									// items "1" with two part elements saves only the first.
									int partCount = Math.min(itemsint, programnodes.getLength());
									for (int L = 0; L < partCount; L++) {

										Node programNode = programnodes.item(L);

										if (programNode.getNodeType() == Node.ELEMENT_NODE) {

											Element g = (Element) programNode;

											String nb = g.getAttribute("nb");
											String URLa = g.getAttribute("URL");
											String lengtha = g.getAttribute("length");

											// Each part's nb, URL and length attributes are saved
											// against the same item id and hash as part 1.
											database.saveTvodItemPart(tvoditemId, tvoditemHashId,
												nb, URLa, lengtha);
										}
									}

									database.setTransactionSuccessful();

								} finally {

									database.endTransaction();
								}
							}

						}

					}

					// The same bound rule applies to recommendations. recommendation_ID elements
					// without a child are skipped but still count toward the bound.
					NodeList recommendationList = element.getElementsByTagName("recommendationlist");
					if (recommendationList.getLength() != 0) {
						Node recommendationListItemNode = recommendationList.item(0);
						if (recommendationListItemNode.getNodeType() == Node.ELEMENT_NODE) {
							Element rlte = (Element) recommendationListItemNode;

							String items = rlte.getAttribute("items");

							int itemsint = 0;
							try {
								itemsint = Integer.parseInt(items);
							} catch (NumberFormatException nfe) {
								itemsint = 0;
							} 

							if (itemsint > 0) {

								database.beginTransaction();

								try {
									recommendationlist = rlte.getElementsByTagName("recommendation_ID");
									int recommendationCount = Math.min(itemsint, recommendationlist.getLength());
									for (int L = 0; L < recommendationCount; L++) {

										Node recommendationNode = recommendationlist.item(L);

										if (recommendationNode.getNodeType() == Node.ELEMENT_NODE
												&& recommendationNode.getFirstChild() != null) {
											// The text of the first child is saved against the
											// item id only, without the hash.
											String recommendations = recommendationNode.getFirstChild().getNodeValue();

											database.saveTvodItemRecommendation(tvoditemId, recommendations);
										}
									}

									database.setTransactionSuccessful();

								} finally {
									database.endTransaction();
								}
							}
						}
					}
				}
			}

		}

		return true;
	}
}
