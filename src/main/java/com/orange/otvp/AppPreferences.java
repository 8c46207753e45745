/*
 * Stores and reads application settings in SharedPreferences files: "_prefs" holds general flags
 * and the tab order, a file named after each screen holds that screen's tab metadata, and the
 * PROMOTION screen's file holds the rate-dialog state. loadDefaultPrefs fills these files from the
 * default_prefs XML resource when the device's mobile country code or the app's version code
 * differs from the stored one. It wipes the database and preferences first when both stored values
 * already existed. The tab lists are rebuilt from "tabN" and "moreN" keys, each naming a
 * per-screen file that getTabInfo reads. Several methods open the EPG database, read one cursor
 * and close the database again. One shared instance lives in PreferencesHolder, while the session
 * id and its start time are static.
 */
package com.orange.otvp;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.XmlResourceParser;
import android.database.Cursor;
import android.text.format.Time;

import com.orange.authentication.TunnelInitException;
import com.orange.otvp.log.LogUtil;
import com.orange.owtves.R;

import java.io.IOException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Date;
import java.util.Random;

import org.xmlpull.v1.XmlPullParserException;

public class AppPreferences{

    /**
     * These flags live only in memory through setTracking/isTracking and setPaused/isPaused, so
     * they are never written to preferences and start as false in each process.
     */
    private boolean tracking = false;
    private boolean paused = false;
    /**
     * Holds option short descriptions that isExcludedProgram compares with subscriptions;
     * addExcludedOption fills it, clearExcludedOptions empties it, and duplicates are kept.
     */
    private ArrayList<String> excludedOptions = new ArrayList<String>();

    /**
     * Writer methods reassign this on each use, so it points to whichever file the most recent
     * call opened rather than to one fixed file.
     */
    private SharedPreferences prefs;
    private Context context;
    
    /**
     * Shared by every caller of getSessionId; an empty string means no id yet, and sessionStart
     * records when the current id was created.
     */
    private static String sessionId = "";
    private static Time sessionStart = null;


    /**
     * Returns the instance built when PreferencesHolder is first loaded; building it needs
     * OTVPApplication's instance to be available at that moment.
     */
    public static AppPreferences getInstance() {
        return PreferencesHolder.instance;
    }

    private static final String TAG = AppPreferences.class.getSimpleName();

    /**
     * Used by PreferencesHolder; the byte argument only makes this signature differ from the
     * private constructor.
     */
    AppPreferences (byte unused) {
        this();
    }

    private AppPreferences () {
        context = OTVPApplication.getInstance().getApplicationContext();
    }
    
    public static void noop() {
        
    }

    /**
     * Appends a TabInfo for tab1, tab2, ... from "_prefs", up to the number_of_tabs resource, and
     * stops at the first missing key. Example: number_of_tabs 5 with only tab1..tab3 stored adds
     * three items. Each name is upper-cased so it matches a per-screen file and a Screen constant.
     */
    public final void loadTabs(ArrayList alTabItems) {
        String tabName = null;
        // The resource must be a decimal integer string, or parseInt throws NumberFormatException.
        int limit = Integer.parseInt(context.getString(R.string.number_of_tabs));

        for (int i = 0; i < limit; i++) {
            tabName = getStringPref("tab" + (i + 1), "_prefs");
            if (tabName == null) {
                break;
            }
            alTabItems.add(getTabInfo(tabName.toUpperCase()));
        }
    }
    
    /**
     * Works like loadTabs for more1, more2, ... but has no upper limit; it stops at the first gap,
     * so a missing more2 hides more3 and every later key.
     */
    public final void loadMoreTabs(ArrayList alMoreTabItems) {
        String tabName = null;
        int i = 1;
        
        boolean hasTabs = true;
        
        while (hasTabs) {
            tabName = getStringPref("more" + i, "_prefs");
            if (tabName == null) {
                hasTabs = false;
                break;
            }
            alMoreTabItems.add(getTabInfo(tabName.toUpperCase()));
            i++;
        }
    }
    
    /**
     * Reads from the preferences file named after the screen: a missing int gives 0, a missing
     * flag gives false and a missing statsname gives null. Screen.valueOf throws
     * IllegalArgumentException if name is not a Screen constant.
     */
    public final TabInfo getTabInfo (String name) {
        int title = getIntPref("title_nameId", name);
        int shortName = getIntPref("short_nameId", name);
        int longName = getIntPref("long_nameId", name);
        int icon = getIntPref("icon", name);
        int iconMoreList = getIntPref("iconmorelist", name);

        boolean allowTabPosition = context.getSharedPreferences(name, 0).getBoolean("allowTabPosition", false);
        String statsName = getStringPref("statsname", name);

        return new TabInfo(Screen.valueOf(name), title, shortName, longName, icon, iconMoreList, allowTabPosition, statsName);
    }
    
    /**
     * No alert row returns false. A new alert (id_date differs from the stored one) stores a
     * counter of rate+1 and returns true. For the same alert, the counter grows by one per call
     * until it reaches the alert's rate, and the method returns true once counter >= rate and
     * counter > 0. Example: rate 3 and stored counter 1 give false (counter 2), then true (counter
     * 3), then true again.
     */
    public final boolean shouldShowRateDialog() {
        TvDatabase db = new TvDatabase(context);
        db.openDatabase("epgdatabase.db");
        String id_date = "";
        
        Cursor c = TvDatabase.getAlerts();
        if (c != null) {
            int count = c.getCount();
            if (count > 0) {
                id_date = c.getInt(c.getColumnIndexOrThrow("id")) + "_" + c.getString(c.getColumnIndexOrThrow("date"));
            }
            c.close();
        }
        
        boolean shouldShow = false;
        if (id_date.length() > 0) {
            SharedPreferences sp = context.getSharedPreferences(Screen.PROMOTION.toString(), 0);
            // The previous id_date is read before the new one is written, so the comparison below
            // sees the value stored by the last call.
            String id_date_pref = sp.getString("id_date", "");
            prefs = context.getSharedPreferences(Screen.PROMOTION.toString(), 0);
            prefs.edit().putString("id_date", id_date).commit();
            
            SharedPreferences sp2 = context.getSharedPreferences(Screen.PROMOTION.toString(), 0);
            // When no counter is stored, the default rate+1 is already at or above the limit, so
            // that check shows the dialog.
            int counter = sp2.getInt("rate_counter", getRateCounter() + 1);
            int limit = getRateCounter();
            if (id_date.equals(id_date_pref)) {
                if (counter < limit) {
                    counter++;
                    setRateCounter(counter);
                }
                if (counter >= limit && counter > 0) {
                    shouldShow = true;
                }
            } else {
                // A different alert restarts the counter at rate+1, just above the limit.
                setRateCounter(limit+1);
                shouldShow = true;
            }
        }
        db.closeDatabase();
        return shouldShow;
    }
    
    /**
     * Writes the counter to the PROMOTION file; commit() writes to storage before it returns.
     */
    public final void setRateCounter(int counter) {
        prefs = context.getSharedPreferences(Screen.PROMOTION.toString(), 0);
        prefs.edit().putInt("rate_counter", counter).commit();
    }
    
    /**
     * Returns the rate column of the alert row, or 0 when the cursor is null or empty; it opens
     * and closes its own database handle.
     */
    private int getRateCounter() {
        TvDatabase db = new TvDatabase(context);
        db.openDatabase("epgdatabase.db");
        int oid = 0;
        
        Cursor c = TvDatabase.getAlerts();
        if (c != null) {
            int count = c.getCount();
            if (count > 0) {
                oid = c.getInt(c.getColumnIndexOrThrow("rate"));
            }
            c.close();
        }
        db.closeDatabase();
        return oid;
    }
    
    public final void setWifiToken(String token) {
        prefs = context.getSharedPreferences("_prefs", Context.MODE_PRIVATE);
        prefs.edit().putString("wifi_token", token).commit();
        LogUtil.logVerbose(TAG, "setWiFiToken");
    }
    
    /**
     * Records the current wall-clock time in milliseconds under the key that getSessionEndTime
     * reads.
     */
    public final void saveSessionEndTime() {
        prefs = context.getSharedPreferences("_prefs", Context.MODE_PRIVATE);
        long current = new Date().getTime();
        prefs.edit().putLong("session_end_time", current).commit();
    }
    
    /**
     * Stores the current wall-clock time, in milliseconds since the epoch, as the last use of the
     * application.
     */
    public static void storeApplicationLastUseDate() {
        PreferencesHolder.instance.context.getSharedPreferences("_prefs", Context.MODE_PRIVATE).edit()
                .putLong("application_last_use_date", new Date().getTime()).commit();
    }

    /**
     * A stored 0 means no end time was saved, so the current time is saved and read back. Because
     * of this, the first call on a fresh install returns the current time rather than 0.
     */
    public final long getSessionEndTime() {
        long current = context.getSharedPreferences("_prefs", Context.MODE_PRIVATE).getLong("session_end_time", 0);
        if (current == 0) {
            saveSessionEndTime();
            current = context.getSharedPreferences("_prefs", Context.MODE_PRIVATE).getLong("session_end_time", 0);
        }
        return current;
    }
    
    public final void setWifiCookie(String cookie) {
        prefs = context.getSharedPreferences("_prefs", Context.MODE_PRIVATE);
        prefs.edit().putString("wifi_cookie", cookie).commit();
    }
    
    /**
     * Returns null when the key is absent; loadTabs and loadMoreTabs treat that null as the end of
     * a list.
     */
    private String getStringPref(String sValue, String file) {
        return context.getSharedPreferences(file, 0).getString(sValue, null);
    }

    /**
     * Returns 0 when the key is absent.
     */
    private int getIntPref(String iValue, String file) {
        return context.getSharedPreferences(file, 0).getInt(iValue, 0);
    }
    
    /**
     * Loads defaults from R.xml.default_prefs when the stored MCC or version code differs from the
     * current one, including the first run, when both are -1. The country and version_number keys
     * are written last, so a later call with the same configuration does nothing. Example: stored
     * MCC 208, stored version 40 and current version 41 reset the database and preferences, then
     * reload the defaults.
     */
    public final void loadDefaultPrefs() {
        prefs = context.getSharedPreferences("_prefs", Context.MODE_PRIVATE);
        // The editor is taken before any reset, and its changes apply at the final commit, after
        // resetDatabaseAndPrefs has cleared the file.
        SharedPreferences.Editor editor = prefs.edit();      
        final int previousMCC = prefs.getInt("country", -1);
        final int currentMCC = context.getResources().getConfiguration().mcc; 

        int currentVersionCode = DeviceUtils.getVersionCode(context);
        int previousVersionCode = prefs.getInt("version_number", -1);

            if(previousMCC != currentMCC || currentVersionCode != previousVersionCode){
                LogUtil.logVerbose(TAG, "Previous MCC = "+previousMCC);
                LogUtil.logVerbose(TAG, "Current MCC = "+currentMCC);

                LogUtil.logVerbose(TAG, "Previous Version = "+previousVersionCode);
                LogUtil.logVerbose(TAG, "Current Version = "+currentVersionCode);

                //don't bother resetting db if app is opened for first time
                if(previousMCC != -1 && previousVersionCode != -1) {
                    LogUtil.logVerbose(TAG, "Configuration changed, resetting DB");
                    resetDatabaseAndPrefs();
                }        
            }

        // This is the same change test as above, so defaults are reloaded on the first run and
        // after every reset.
        if(previousMCC == -1 || previousMCC != currentMCC ||  currentVersionCode != previousVersionCode) {
            XmlResourceParser parser = context.getResources().getXml(R.xml.default_prefs);
            String key = null;

            try {
                // Walks the XML events: each START_TAG is handled by its tag name, and a TEXT
                // event is stored under the name of the last string tag.
                while (parser.getEventType() != XmlResourceParser.END_DOCUMENT) {
                    if (parser.getEventType() == XmlResourceParser.START_TAG) {

                        String tagName = parser.getName();
                        // A boolean tag goes to "_prefs"; an empty name is skipped, and a missing
                        // value gives false.
                        if (tagName.equals("boolean")) {
                            String name = parser.getAttributeValue(null, "name");
                            if (name.length() > 0) {
                                boolean value = parser.getAttributeBooleanValue(null, "value", 
                                        false);
                                editor.putBoolean(name, value);
                            }
                        }
                        else if (tagName.equals("string")) {
                            // A string tag only records its name here; the value comes from the
                            // TEXT event that follows it.
                            String name = parser.getAttributeValue(null, "name");
                            if (name.length() > 0) {
                                key = name;
                            }
                        }
                        else if (tagName.equals("int")) {
                            String name = parser.getAttributeValue(null, "name");
                            if (name.length() > 0) {
                                int value = parser.getAttributeIntValue(null, "value", 0);
                                editor.putInt(name, value);
                            }
                        }
                        else if (tagName.equals("tab")) {
                            // Stores the screen name under tabN, which loadTabs reads back; for
                            // example position="2" name="home" gives tab2=home.
                            String name = parser.getAttributeValue(null, "name");
                            if (name.length() > 0) {
                                String pos = parser.getAttributeValue(null, "position");
                                editor.putString("tab"+pos, name);
                            }
                        }
                        else if (tagName.equals("more")) {
                            // Same as the tab tag, but writes moreN keys for loadMoreTabs.
                            String name = parser.getAttributeValue(null, "name");
                            if (name.length() > 0) {
                                String pos = parser.getAttributeValue(null, "position");
                                editor.putString("more"+pos, name);
                            }
                        } 
                        else if (tagName.equals("screen")) {
                          
                            // The id is upper-cased so the file name matches what getTabInfo and
                            // Screen.valueOf expect.
                            String id = parser.getAttributeValue(null, "id").toUpperCase();
                            if (id.length() > 0) {

                                // Resource attributes that are missing default to 0, and allowtab
                                // defaults to false.
                                int title = parser.getAttributeResourceValue(null, "title", 0);
                                int shortName = parser.getAttributeResourceValue(null, "shortname", 0);
                                int longName = parser.getAttributeResourceValue(null, "longname", 0);
                                int icon = parser.getAttributeResourceValue(null, "icon", 0);
                                int iconMoreList = parser.getAttributeResourceValue(null, "iconmorelist", 0);
                                boolean allowTab = parser.getAttributeBooleanValue(null, "allowtab", false);
                                String statsName = parser.getAttributeValue(null, "statsname");
                                
                                // Each screen gets its own editor, committed right away, separate
                                // from the "_prefs" editor.
                                SharedPreferences.Editor mdiEditor = context.getSharedPreferences(id, 0).edit();

                                mdiEditor.putInt("title_nameId", title);
                                mdiEditor.putInt("short_nameId", shortName);
                                mdiEditor.putInt("long_nameId", longName);
                                mdiEditor.putInt("icon", icon);
                                mdiEditor.putInt("iconmorelist", iconMoreList);
                                mdiEditor.putBoolean("allowTabPosition", allowTab);
                                mdiEditor.putString("statsname", statsName);

                                mdiEditor.commit();
                            }
                        } 
                        else if (tagName.equals("firsttab")) {
                            // Stores the resource id that getFirstTab returns.
                            int value = parser.getAttributeResourceValue(null, "nameId", 0);
                            editor.putInt("firsttab", value);
                        }
                    }
                    else if (parser.getEventType() == XmlResourceParser.TEXT) {
                        // Only the first text after a string tag is stored, because clearing key
                        // stops later text from landing under the same name.
                        if (key != null) {
                            editor.putString(key, parser.getText());
                            key = null;
                        }
                    }
                    // Advances before the loop checks the event type again.
                    parser.next();
                }
            }
            catch (XmlPullParserException e) {
                if(PreferencesHolder.instance.isLoggingEnabled()) e.printStackTrace();
            } catch (IOException e) {
                if(PreferencesHolder.instance.isLoggingEnabled()) e.printStackTrace();
            }
            parser.close();

            // Saving the current MCC and version marks the defaults as loaded for this
            // configuration.
            editor.putInt("country", currentMCC);
            editor.putInt("version_number", currentVersionCode);

            editor.commit();            
        }
    }
    
    /**
     * Recreates the EPG database tables, then clears the PROMOTION file and "_prefs"; the
     * per-screen files are not cleared.
     */
    public final void resetDatabaseAndPrefs() {
        TvDatabase db = new TvDatabase(context);
        db.openDatabase("epgdatabase.db");
        db.recreateTables();
        db.closeDatabase();

        prefs = context.getSharedPreferences(Screen.PROMOTION.toString(), 0);
        prefs.edit().clear().commit();

        prefs = context.getSharedPreferences("_prefs", Context.MODE_PRIVATE);
        prefs.edit().clear().commit();        
    }

    /**
     * Runs in order: clear the bitmap cache, reconnect Wi-Fi, dismiss the dialog if one is given,
     * then request an activity restart; a failed reconnect does not skip the later steps.
     */
    public final void dismissAndRefresh(final Dialog dialog) {

        // clear bitmaps cache
        BitmapLoader.getInstance().clearCache();
        
        try {
            WifiNetworkHandler.getInstance().reconnect(this.context);
        } catch (TunnelInitException e) {
            // reconnection failure is ignored
        }
        
        if (dialog != null) {
            dialog.dismiss();
        }
        EventHandler.getInstance().sendRestartActivity();
    }

    /**
     * Writes the first number_of_tabs-1 entries of tabs as tab1.., puts MORE in the last tab slot,
     * then reloads both lists and rewrites the more slots in order. A more entry whose TabInfo
     * disallows a tab position keeps its screen, and every other one takes the next remaining
     * entry of tabs. Example: number_of_tabs 5 puts tabs[0..3] in tab1..tab4 and MORE in tab5, and
     * the first allowed more slot gets tabs[4]. tabs must hold enough entries for every allowed
     * slot.
     */
    public static void saveTabOrder(Context context, TabInfo[] tabs) {
        SharedPreferences sp = context.getSharedPreferences("_prefs", 0);
        int tabsAmount = Integer.parseInt(context.getString(R.string.number_of_tabs));

        int i = 0;
        for (; i < tabsAmount - 1; i++) {
            // Each write commits on its own, so loadTabs below reads the new order.
            sp.edit().putString("tab"+(i+1), tabs[i].screen.toString()).commit();
        }
        
        sp.edit().putString("tab"+(i+1), Screen.MORE.toString()).commit();
        
        ArrayList al1 = new ArrayList();
        PreferencesHolder.instance.loadTabs(al1);
        
        ArrayList al2 = new ArrayList();
        PreferencesHolder.instance.loadMoreTabs(al2);
        
        int listSize = al1.size() + al2.size();
        int j = 0;
        int tabIndex = i;
        for (; i < listSize - 1; i++) {
            if (!((TabInfo)al2.get(j)).allowTabPosition) {
                sp.edit().putString("more"+(j+1), ((TabInfo)al2.get(j)).screen.toString()).commit();
            } else {
                sp.edit().putString("more"+(j+1), tabs[tabIndex].screen.toString()).commit();
                tabIndex++;
            }
            j++;
        }
    }

    /**
     * This and the feature getters below read booleans from "_prefs" and return false when
     * loadDefaultPrefs has not set the key.
     */
    public final boolean isUnlimitedChannelIndicator() {
        prefs = context.getSharedPreferences("_prefs", Context.MODE_PRIVATE);
        return prefs.getBoolean("unlimited_channel_indicator", false);
    }

    public final boolean isAdultContentWarningEnabled(){
        return context.getSharedPreferences("_prefs", Context.MODE_PRIVATE).getBoolean("display_adult_content_warning", false);
    }

    public final boolean isSubscriptionPresenceHandled(){
        return context.getSharedPreferences("_prefs", Context.MODE_PRIVATE).getBoolean("handle_subscription_presence", false);
    }

    public final boolean isCatalogDownloadErrorShown(){
        return context.getSharedPreferences("_prefs", Context.MODE_PRIVATE).getBoolean("show_catalog_download_error", false);
    }

    public final boolean isUnsubscribedChannelsFiltered() {
        return context.getSharedPreferences("_prefs", Context.MODE_PRIVATE).getBoolean("filter_unsubscribed_channels", false);
    }

    public final boolean isGenreHidden(){
        return context.getSharedPreferences("_prefs", Context.MODE_PRIVATE).getBoolean("hide_genre", false);
    }

    public final boolean isBroadcastRightsMessageEnabled(){
        return context.getSharedPreferences("_prefs", Context.MODE_PRIVATE).getBoolean("display_message_no_rights_for_broadcasting", false);
    }

    public final boolean isPaygAllowed(){
        return context.getSharedPreferences("_prefs", Context.MODE_PRIVATE).getBoolean("payg_allowed", false);
    }

    public final boolean isUseWithoutSubscriptionDisabled(){
        return context.getSharedPreferences("_prefs", Context.MODE_PRIVATE).getBoolean("disable_use_without_subscription", false);
    }

    /**
     * Reads a string resource, not a preference; only the exact, case-sensitive text "true"
     * enables logging, and a null context gives false.
     */
    public final boolean isLoggingEnabled(){
        if(context == null) return false;
        return context.getString(R.string.enable_logging).contentEquals("true");
    }

    /**
     * Check if API has to stay in splash screen until Now EPG has been loaded.
     * @return true if we want to stay in splash screen, false otherwise.
     * (R.string.stay_in_splash_until_now_epg_loaded) is true
     */
    public final boolean isStaySplashUntilEpgLoaded(){
        if(context == null) return false;
        // contentEquals is case-sensitive, so only the exact text "true" returns true.
        return context.getString(R.string.stay_in_splash_until_now_epg_loaded).contentEquals("true");
    }

    public final boolean isAvspSubscription(){
        return context.getSharedPreferences("_prefs", Context.MODE_PRIVATE).getBoolean("avsp_subscription", false);
    }

    /**
     * Reset the list of excluded options
     */
    public final void clearExcludedOptions() {
        excludedOptions.clear();
    }

    /**
     * Add an excluded option to the list of options
     * @param toAdd - boolean indicating whether to really add this option
     * @param optionId - the id of the option to add
     */
    public final void addExcludedOption(boolean toAdd, String optionId) {
        if (toAdd)
            excludedOptions.add(optionId);
    }

    /**
     * Checks if the program is part of a programmes which are not subscribed
     */
    public final boolean isExcludedProgram(long programId) {

        // Returns true at the first subscription row for the id whose optShortDesc equals any
        // excluded option, and b carries the inner loop's match out to end the outer loop.
        // Example: excluded ["A"] and rows "B","A" return true at the second row. An empty
        // excluded list returns false.
        boolean rset = false;
        boolean b = false;
        TvDatabase db = new TvDatabase(context.getApplicationContext());
        db.openDatabase("epgdatabase.db");

        Cursor c  = TvDatabase.getSubscriptionsForChannel(Long.toString(programId));

        // each subscription gets looped over
        for (int i = 0; i < c.getCount(); i++) {
            c.moveToPosition(i);
            String optShortDesc = c.getString(c.getColumnIndexOrThrow("optShortDesc"));

            // every excluded option gets compared with current subscription
            for (String s : excludedOptions) {
                if (optShortDesc.equals(s)) {
                    b = true;
                    break;
                }
            }
            if (b) {
                rset = true;
                break;
            }
        }
        c.close();
        db.closeDatabase();

        return rset;
    }

    public final boolean isNoSubscriptionPresent() {

        // When use without a subscription is allowed, the answer is false without reading the
        // database.
        if (!isUseWithoutSubscriptionDisabled()) {
            return false;
        } else {
            // Stays true when the user-options cursor is null or empty; it becomes false only when
            // the cursor has rows.
            boolean rset = true;

            TvDatabase db = new TvDatabase(context);
            db.openDatabase("epgdatabase.db");
            
            Cursor k = TvDatabase.getUserOptionsForStats();
            if (k != null) {
                if (k.getCount() > 0) {
                    rset = false;
                } else {
                    rset = true;
                }
                k.close();
            }
            
            db.closeDatabase();
            return rset;
        }
    }

    /**
     * Returns the resource id from the firsttab tag, or 0 if none was loaded.
     */
    public final int getFirstTab() {
         return getIntPref("firsttab", "_prefs");
    }
    
    /**
     * Returns the labelResId field of the TabInfo built for the TVOD screen.
     */
    public final int getTvodPosition() {
        TabInfo item = getTabInfo(Screen.TVOD.toString());
        return item.labelResId;
    }

    public final void setTracking(boolean val) {
        this.tracking = val;
    }

    public final boolean isTracking() {
        return tracking;
    }

    public final void setPaused(boolean val) {
        this.paused = val;
    }

    public final boolean isPaused() {
        return paused;
    }

    public final boolean isParentControlEnabled() {
        return context.getSharedPreferences("_prefs", Context.MODE_PRIVATE).getBoolean("parent_control", false);
    }

    /**
     * Boolean.parseBoolean ignores case, unlike the contentEquals checks above.
     */
    public final boolean usesNewOplModel() {
        return Boolean.parseBoolean(context.getString(R.string.use_new_opl_subscription_model));
    }

    /**
     * Returns a random session id shared by the whole process. A new one is made when
     * resetSession[0] is true, when none exists yet, or when the current id is more than two days
     * old. The id is the decimal text of the absolute value of a SecureRandom int, and nothing
     * here persists it.
     */
    public static String getSessionId(boolean... resetSession) {
        if (resetSession.length > 0 && resetSession[0]) {
            sessionId = "";
        }
        if (sessionStart != null) {
            Time now = new Time();
            now.setToNow();
            long elapsed = now.toMillis(false) - sessionStart.toMillis(false);
            if (elapsed > 172800000) {  // 2 days
                sessionId = "";
            }
        }
        if (sessionId == "") {
            // The start time is reset only when a new id is made, so the two-day age counts from
            // creation, not from the last call.
            sessionStart = new Time();
            sessionStart.setToNow();
            Random rand = new SecureRandom();
            int newId = Math.abs(rand.nextInt());
            sessionId = Integer.toString(newId);
            LogUtil.logSubscription("OPL subscription, new session ID created");
        }
        return sessionId;
    }
}
