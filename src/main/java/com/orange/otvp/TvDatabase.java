/*
 * Stores the TV guide, channel list, configuration, options, subscriptions, alerts, statistics
 * events and on-demand catalogue in one SQLite database, and reads them back. One static
 * SQLiteDatabase handle is shared by every instance and every static method, so openDatabase must
 * run before the first query. closeDatabase only really closes the handle when a reference count
 * drops to zero. Most writes go through ContentValues and replace, so each table's unique columns
 * decide whether a new row overwrites an earlier one. Reads return either a single value with a
 * default or a Cursor, usually already on its first row, that the caller must close.
 */
package com.orange.otvp;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.util.Log;
import android.view.Display;
import android.view.WindowManager;

import com.orange.otvp.epg.EpgDay;
import com.orange.otvp.epg.ProgramType;
import com.orange.owtves.R;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.Date;

/**
 * Mixes instance methods with static methods. Several instance methods need the Context given to
 * the constructor, for resources, assets and the display. The static methods need only the shared
 * handle.
 */
public class TvDatabase {

	static final String TAG = TvDatabase.class.getSimpleName();

    /**
     * Shared by every query in the class and null until the first openDatabase. Methods that do
     * not test it for null need that call first. After the last real close it still refers to the
     * closed database.
     */
    private static SQLiteDatabase database = null;
    /**
     * Counts openDatabase calls not yet matched by closeDatabase. The handle is closed only when a
     * close brings this count to exactly zero.
     */
    private static int refCount = 0;
    /**
     * Created on the first openDatabase and kept afterwards, so the locale passed to later opens
     * is not used.
     */
    private static DatabaseHelper openHelper = null;
    /**
     * Gives buildImageUrl and getTvodChannelColorInt access to string and colour resources, assets
     * and the window manager. openDatabase also uses it to create the helper.
     */
    private Context context = null;

    /**
     * Only stores the context; no database work happens until openDatabase is called.
     */
    public TvDatabase(Context context) {
        this.context = context;
    }

    /**
     * Writes a debug line only when AppPreferences reports logging as enabled, so callers can log
     * without checking first.
     */
    private static void log(String logStr) {
        if (AppPreferences.getInstance().isLoggingEnabled())
            Log.d(TAG, logStr);
    }

    /**
     * The method lock guards only this instance. The inner class lock serialises opens and closes
     * from every instance, because the handle, helper and count are all static. Example: two opens
     * give a count of 2.
     */
    public final synchronized void openDatabase(String localeString) {
        synchronized (TvDatabase.class) {
            log("Open");
            if (openHelper == null) { // open only once, should be invisible to
                // application
                openHelper = new DatabaseHelper(context, localeString);
            }
            // Re-read on every open, so the static handle refers to what the helper currently
            // returns, including after an earlier real close.
            database = openHelper.getWritableDatabase();
            // A count of zero or below, reached through more closes than opens, restarts at one
            // rather than being incremented, so the next close still closes the handle.
            if (refCount <= 0)
                refCount = 1;
            else
                refCount++;

            log("Opened, refcount: " + String.valueOf(refCount));
        }
    }

    /**
     * Decrements first and closes only when the result is exactly zero. Example: open, open, close
     * leaves 1 and the handle stays open; the next close reaches 0 and closes it. A further close
     * takes the count to -1 without closing again.
     */
    public final synchronized void closeDatabase() {
        synchronized (TvDatabase.class) {
            log("Close");
            if (--refCount == 0) {
                database.close();
                log("Database really closed");
            }
            log("Closed, refcount: " + String.valueOf(refCount));
        }
    }

    /**
     * Drops and recreates eleven tables, then calls recreateTvodTables, so every guide, channel,
     * option, alert and subscription row is lost. The myaccessrights and statevents tables are
     * neither dropped nor created here. Nothing runs inside a transaction, so a failing statement
     * stops the sequence where it is.
     */
    public final void recreateTables() {
        log("Clear");

        database.execSQL("DROP TABLE IF EXISTS epg");
        database.execSQL("DROP TABLE IF EXISTS epgstatus");
        database.execSQL("DROP TABLE IF EXISTS config");
        database.execSQL("DROP TABLE IF EXISTS chaines");
        database.execSQL("DROP TABLE IF EXISTS thematiques");
        database.execSQL("DROP TABLE IF EXISTS options");
        database.execSQL("DROP TABLE IF EXISTS channeloptions");
        database.execSQL("DROP TABLE IF EXISTS useroptions");
        database.execSQL("DROP TABLE IF EXISTS screens");
        database.execSQL("DROP TABLE IF EXISTS alert");
        database.execSQL("DROP TABLE IF EXISTS subscriptions");

        log("Cleared");
        log("Creating tables...");

        // Holds one row per programme airing. startTimeTotalInt and endTimeTotalInt are compared
        // with System.currentTimeMillis, so they hold epoch milliseconds, while duration_int holds
        // seconds. date holds the EpgDay text that the date queries match. No column besides _id
        // is unique.
        database.execSQL(
                "CREATE TABLE epg(" +
                        "_id integer primary key autoincrement," +
                        "chaineId long," +
                        "id long," +
                        "title text," +
                        "description text," +
                        "category text," +
                        "level integer," +
                        "duration_int integer," +
                        "startTimeTotalInt long," +
                        "endTimeTotalInt long," +
                        "date text," +
                        "programType integer," +
                        "broadcastRights text)");

        // Keyed by date, so each date has at most one row, and the replace calls in
        // insertEpgStatus and saveEpgStatus overwrite it.
        database.execSQL(
                "CREATE TABLE epgstatus(" +
                        "date text primary key," +
                        "lastModifiedSince text," +
                        "lastQueriedSince long)");

        // saveConfig keeps this table at a single row with _id 1, and the getters read whatever
        // row getConfig returns. recreateConfigTable repeats this schema, so the two must be
        // changed together.
        database.execSQL(
                "CREATE TABLE config(" +
                        "_id integer primary key," +
                        "date text," +
                        "time text," +
                        "gmt text," +
                        "clockSyncIntMins integer," +
                        "deviceSyncIntMins integer," +
                        "iso text," +
                        "epgTonightProgramsStartTime text," +
                        "wapPortalUrl text," +
                        "epgServerUrl text," +
                        "statEnablerUrl text," +
                        "statFrequency text," +
                        "settingEnablerUrl text," +
                        "optionEnablerUrl text," +
                        "paymentEnablerUrl text," +
                        "vodEnablerUrl text," +
                        "interactiveServicesUrl text," +
                        "aboutText text," +
                        "parentalControlEnablerUrl text," +
                        "applicationUpdateVersion text," +
                        "applicationUpdateUrl text," +
                        "pvUpdateUrl text," +
                        "pcUrl text," +
                        "machbluePlayerUpdateUrl text," +
                        "spVersion text," +
                        "spFrequency text," +
                        "epgSubst text," +
                        "lastEpgUpdate integer," +
                        "lastVodUpdate text" +
                        ")");

        // chaineId is unique, so saveChannel's replace deletes a channel's old row and inserts a
        // new one with a fresh autoincrement _id. Queries that order by _id therefore list
        // channels in the order they were last saved. recreateChannelsTable repeats this schema,
        // so the two must stay identical.
        database.execSQL(
                "CREATE TABLE chaines(" +
                        "_id integer primary key autoincrement," +
                        "orangeCornerUrl text," +
                        "logoBaseUrl text," +
                        "baseUrl text," +
                        "chaineId long unique," +
                        "chaineName text," +
                        "chaineShort text," +
                        "chaineLevel text," +
                        "chaineHidden integer," +
                        "chaineActive integer," +
                        "chaineSubscribed integer," +
                        "noEpg integer," +
                        "tvod integer," +
                        "rtspUseBase text," +
                        "rtspUrl text," +
                        "logoUrl text," +
                        "logoExt text," +
                        "iconpath text," +
                        "lastEpgUpdate integer," +
                        "baseUrlWifi text," +
                        "wifi integer," +
                        "grey integer," +
                        "epgText text" +
                        ")");

        // The composite key lets one thematique hold many channels and one channel belong to many
        // thematiques. Saving the same pair again replaces its name.
        database.execSQL(
                "CREATE TABLE thematiques(" +
                        "thematiqueId integer," +
                        "chaineId integer," +
                        "thematiqueName text," +
                        "primary key(thematiqueId,chaineId))");

        // Links an option code to a channel. A chaineId of -1 marks an option that
        // getChannelsByOption applies to every channel.
        database.execSQL(
                "CREATE TABLE options(" +
                        "chaineId integer," +
                        "code text," +
                        "primary key(chaineId,code))");

        // code is unique, so saving an option code again replaces its whole row.
        database.execSQL(
                "CREATE TABLE useroptions(" +
                        "_id integer primary key autoincrement," +
                        "code text unique," +
                        "optStats text," +
                        "optShortDesc text)");

        // code is unique. getSubscriptionsForChannel and hasPaidOption join this table to options
        // and subscriptions on that code.
        database.execSQL(
                "CREATE TABLE channeloptions(" +
                        "_id integer primary key autoincrement," +
                        "startD text," +
                        "startH text," +
                        "endD text," +
                        "endH text," +
                        "name text," +
                        "code text unique," +
                        "access text," +
                        "subId integer)");

        // level is unique, which gives one warning text per level for getScreenWarning.
        database.execSQL(
                "CREATE TABLE screens(" +
                        "_id integer primary key autoincrement," +
                        "level integer unique," +
                        "channelWarning text)");

        // saveAlert deletes every row before inserting, so this table only ever holds the latest
        // alert.
        database.execSQL(
                "CREATE TABLE alert(" +
                        "_id integer primary key autoincrement," +
                        "id integer unique," +
                        "date text," +
                        "deactivate integer," +
                        "showOrangeCornerTitle integer," +
                        "title text," +
                        "message text," +
                        "link text," +
                        "rate integer," +
                        "button1text text," +
                        "button1type integer," +
                        "button2text text," +
                        "button2type integer)");

        // embAppOptCode is unique and serves as the join key to options.code and
        // channeloptions.code.
        database.execSQL(
                "CREATE TABLE subscriptions(" +
                        "_id integer primary key autoincrement," +
                        "embAppOptCode text unique," +
                        "optStats text," +
                        "optPrice text," +
                        "optId text," +
                        "optLegal text," +
                        "optShortDesc text," +
                        "optLongDesc text," +
                        "optType text)");

        // The on-demand tables are rebuilt last, with the same drop-then-create steps.
        recreateTvodTables();

        log("Tables created");
    }

    /**
     * Rebuilds only the config table, which leaves it empty. The config getters then return their
     * defaults until saveConfig runs again.
     */
    public static void recreateConfigTable() {
        database.execSQL("DROP TABLE IF EXISTS config");
        database.execSQL(
                "CREATE TABLE config(" +
                        "_id integer primary key," +
                        "date text," +
                        "time text," +
                        "gmt text," +
                        "clockSyncIntMins integer," +
                        "deviceSyncIntMins integer," +
                        "iso text," +
                        "epgTonightProgramsStartTime text," +
                        "wapPortalUrl text," +
                        "epgServerUrl text," +
                        "statEnablerUrl text," +
                        "statFrequency text," +
                        "settingEnablerUrl text," +
                        "optionEnablerUrl text," +
                        "paymentEnablerUrl text," +
                        "vodEnablerUrl text," +
                        "interactiveServicesUrl text," +
                        "aboutText text," +
                        "parentalControlEnablerUrl text," +
                        "applicationUpdateVersion text," +
                        "applicationUpdateUrl text," +
                        "pvUpdateUrl text," +
                        "pcUrl text," +
                        "machbluePlayerUpdateUrl text," +
                        "spVersion text," +
                        "spFrequency text," +
                        "epgSubst text," +
                        "lastEpgUpdate integer," +
                        "lastVodUpdate text" +
                        ")");
    }

    /**
     * Empties the channel list. hasChannels returns false until saveChannel stores channels again.
     */
    public static void recreateChannelsTable() {
        database.execSQL("DROP TABLE IF EXISTS chaines");
        database.execSQL(
                "CREATE TABLE chaines(" +
                        "_id integer primary key autoincrement," +
                        "orangeCornerUrl text," +
                        "logoBaseUrl text," +
                        "baseUrl text," +
                        "chaineId long unique," +
                        "chaineName text," +
                        "chaineShort text," +
                        "chaineLevel text," +
                        "chaineHidden integer," +
                        "chaineActive integer," +
                        "chaineSubscribed integer," +
                        "noEpg integer," +
                        "tvod integer," +
                        "rtspUseBase text," +
                        "rtspUrl text," +
                        "logoUrl text," +
                        "logoExt text," +
                        "iconpath text," +
                        "lastEpgUpdate integer," +
                        "baseUrlWifi text," +
                        "wifi integer," +
                        "grey integer," +
                        "epgText text" +
                        ")");
    }

    /**
     * Empties the user option list; saveUserOption refills it one code at a time.
     */
    public static void recreateUserOptionsTable() {
        database.execSQL("DROP TABLE IF EXISTS useroptions");
        database.execSQL(
                "CREATE TABLE useroptions(" +
                        "_id integer primary key autoincrement," +
                        "code text unique," +
                        "optStats text," +
                        "optShortDesc text)");
    }

    /**
     * Clears every channel-to-thematique link, so getChannelsByThematique returns nothing until
     * saveThematique runs again.
     */
    public static void recreateThematiquesTable() {
        database.execSQL("DROP TABLE IF EXISTS thematiques");
        database.execSQL(
                "CREATE TABLE thematiques(" +
                        "thematiqueId integer," +
                        "chaineId integer," +
                        "thematiqueName text," +
                        "primary key(thematiqueId,chaineId))");
    }

    /**
     * Clears every option-to-channel link, including the -1 rows that open an option to all
     * channels.
     */
    public static void recreateOptionsTable() {
        database.execSQL("DROP TABLE IF EXISTS options");
        database.execSQL(
                "CREATE TABLE options(" +
                        "chaineId integer," +
                        "code text," +
                        "primary key(chaineId,code))");
    }

    /**
     * recreateTables neither drops nor creates this table. saveMyAccessRights deletes from it and
     * inserts into it, so it must exist before that call.
     */
    public static void recreateMyAccessRightsTable() {
        database.execSQL("DROP TABLE IF EXISTS myaccessrights");
        database.execSQL(
                "CREATE TABLE myaccessrights(" +
                        "_id integer primary key autoincrement," +
                        "respstatus text," +
                        "message text)");
    }

    /**
     * Drops and recreates the seven on-demand tables. recreateTables calls it last, and it can
     * also run alone to empty the on-demand catalogue without touching the guide or the channels.
     */
    public final synchronized void recreateTvodTables() {
        database.execSQL("DROP TABLE IF EXISTS tvodchannels");
        database.execSQL("DROP TABLE IF EXISTS tvodprograms");
        database.execSQL("DROP TABLE IF EXISTS legalmentions");
        database.execSQL("DROP TABLE IF EXISTS tvoditems");
        database.execSQL("DROP TABLE IF EXISTS tvoditemparts");
        database.execSQL("DROP TABLE IF EXISTS tvoditemrecommendations");
        database.execSQL("DROP TABLE IF EXISTS tvodDetailsLastMod");

        // tvod_channel_id is unique and matches chaines.chaineId in getTvodChannelsWithChannels.
        // The two square image columns hold the same source URL rewritten to two sizes.
        database.execSQL(
                "CREATE TABLE tvodchannels(" +
                        "_id integer primary key autoincrement," +
                        "tvod_channel_id integer unique," +
                        "tvod_channel_title text," +
                        "tvod_channel_color text," +
                        "tvod_channel_image_url text," +
                        "tvod_channel_image_url_square_small text," +
                        "tvod_channel_image_url_square_large text," +
                        "tvod_channel_image_url_ratio text" +
                        ")");

        // tvod_program_id is unique, so saving a programme again overwrites its row.
        // tvod_channel_id groups programmes for getTvodPrograms.
        database.execSQL(
                "CREATE TABLE tvodprograms(" +
                        "_id integer primary key autoincrement," +
                        "tvod_program_id integer unique," +
                        "tvod_channel_id integer," +
                        "tvod_program_title text," +
                        "tvod_program_image_url text" +
                        ")");

        // Keeps one legal mention per on-demand channel, because tvod_channel_id is unique.
        database.execSQL(
                "CREATE TABLE legalmentions(" +
                        "_id integer primary key autoincrement," +
                        "tvod_channel_id integer unique," +
                        "tvod_legal_mention_link text," +
                        "tvod_legal_mention_link_content text," +
                        "tvod_legal_mention_link_name text," +
                        "tvod_legal_mention_copyright text" +
                        ")");

        // tvod_item_id is not unique. getTvodItems reads every row with a given item id in _id
        // order, and deleteTvodItem removes them all together.
        database.execSQL(
                "CREATE TABLE tvoditems(" +
                        "_id integer primary key autoincrement," +
                        "tvod_item_id integer," +
                        "tvod_base_URL text," +
                        "tvod_base_URL_WIFI text," +
                        "tvod_episode_id text," +
                        "tvod_item_title text," +
                        "tvod_program_url text," +
                        "tvod_item_date_start text," +
                        "tvod_item_date_end text," +
                        "tvod_item_length text," +
                        "tvod_item_image_url text," +
                        "tvod_item_image_ratio text" +
                        ")");

        // No column besides _id is unique, so saveTvodItemPart itself checks for an existing item,
        // episode and part number before inserting.
        database.execSQL(
                "CREATE TABLE tvoditemparts(" +
                        "_id integer primary key autoincrement," +
                        "tvod_item_id integer," +
                        "tvod_item_episode_id text," +
                        "tvod_part_nb text," +
                        "tvod_part_url text," +
                        "tvod_part_length text" +
                        ")");

        // tvod_rec_id is unique across the whole table, so a recommendation id stays attached to
        // one item only.
        database.execSQL(
                "CREATE TABLE tvoditemrecommendations(" +
                        "_id integer primary key autoincrement," +
                        "tvod_item_id integer," +
                        "tvod_rec_id integer unique" +
                        ")");

        // tvod_program_id is not unique, which is why saveTvodLastMod deletes the program's rows
        // before inserting a new one.
        database.execSQL(
                "CREATE TABLE tvodDetailsLastMod(" +
                        "_id integer primary key autoincrement," +
                        "tvod_program_id integer," +
                        "lastVodUpdate text)");
    }

    /**
     * Empties the channel options. getSubscriptionsForChannel and hasPaidOption find no match
     * until saveChannelOption refills the table.
     */
    public static void recreateChannelOptionsTable() {
        database.execSQL("DROP TABLE IF EXISTS channeloptions");
        database.execSQL(
                "CREATE TABLE channeloptions(" +
                        "_id integer primary key autoincrement," +
                        "startD text," +
                        "startH text," +
                        "endD text," +
                        "endH text," +
                        "name text," +
                        "code text unique," +
                        "access text," +
                        "subId integer)");
    }

    /**
     * Empties the warnings, so getScreenWarning returns an empty string for every level until
     * saveScreen refills the table.
     */
    public static void recreateScreensTable() {
        database.execSQL("DROP TABLE IF EXISTS screens");
        database.execSQL(
                "CREATE TABLE screens(" +
                        "_id integer primary key autoincrement," +
                        "level integer unique," +
                        "channelWarning text)");
    }

    /**
     * Removes the stored alert; getAlerts then returns an empty cursor.
     */
    public static void recreateAlertTable() {
        database.execSQL("DROP TABLE IF EXISTS alert");
        database.execSQL(
                "CREATE TABLE alert(" +
                        "_id integer primary key autoincrement," +
                        "id integer unique," +
                        "date text," +
                        "deactivate integer," +
                        "showOrangeCornerTitle integer," +
                        "title text," +
                        "message text," +
                        "link text," +
                        "rate integer," +
                        "button1text text," +
                        "button1type integer," +
                        "button2text text," +
                        "button2type integer)");
    }

    /**
     * Empties the subscriptions that getSubscriptions and the join queries read.
     */
    public static void recreateSubscriptionsTable() {
        database.execSQL("DROP TABLE IF EXISTS subscriptions");
        database.execSQL(
                "CREATE TABLE subscriptions(" +
                        "_id integer primary key autoincrement," +
                        "embAppOptCode text unique," +
                        "optStats text," +
                        "optPrice text," +
                        "optId text," +
                        "optLegal text," +
                        "optShortDesc text," +
                        "optLongDesc text," +
                        "optType text)");
    }

    /**
     * Uses IF NOT EXISTS, unlike the other create methods, so queued statistics events survive
     * repeated calls. Under SQLite's affinity rules a declared type of string gives numeric
     * affinity, so text that reads as a number, such as 42, is stored as that number.
     */
    public static void createStatEventsTable() {
        database.execSQL("CREATE TABLE IF NOT EXISTS statevents(" +
                "_id integer primary key autoincrement," +
                "timestamp long unique," +
                "eventid string," +
                "eventdata1 string," +
                "eventdata2 string," +
                "status integer," +
                "time long)");
    }

    /**
     * Static wrappers around the shared handle's transaction calls; each does nothing while the
     * handle is null. Callers pair beginTransaction with endTransaction in a finally block and
     * call setTransactionSuccessful before it, or the work is rolled back.
     */
    public static void beginTransaction(){
        if(database != null){
            database.beginTransaction();
        }
    }

    /**
     * Commits or rolls back depending on whether setTransactionSuccessful was called since the
     * matching begin.
     */
    public static void endTransaction(){
        if(database != null){
            database.endTransaction();
        }
    }

    /**
     * Catches the IllegalStateException that the call raises when no transaction allows it, and
     * prints its stack trace only when logging is enabled.
     */
    public static void setTransactionSuccessful(){
        if(database != null){
            try{
                database.setTransactionSuccessful();
            }
            catch(IllegalStateException e){
                if(AppPreferences.getInstance().isLoggingEnabled()){
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Returns false while the handle is null rather than throwing.
     */
    public static boolean isInTransaction(){
        boolean result = false;
        if(database != null){
            result = database.inTransaction();
        }
        return result;
    }

    /**
     * Returns false without writing when any argument is null or chaineId is not a long. Otherwise
     * it returns true only if replace reports a row id other than -1; an exception from replace is
     * logged and gives false. lastEpgUpdate is reset to 0 on every save.
     */
    public final Boolean saveChannel(String chaineId, String chaineShort, String chaineName, String chaineLevel, String rtspUrl, String logoUrl, String logoBaseUrl, String logoExt, String baseUrl, String rtspUseBase, String orangeCornerUrl, String hidden, String active, String subscribed, String noEpg, String tvod, String baseUrlWifi, String wifi, String epgText, String grey) {

        Boolean result = false;
        if (chaineId != null && chaineShort != null && chaineName != null && chaineLevel != null && rtspUrl != null && logoUrl != null && logoBaseUrl != null && logoExt != null && baseUrl != null && rtspUseBase != null && orangeCornerUrl != null && hidden != null && active != null && subscribed != null && noEpg != null && tvod != null && baseUrlWifi != null && wifi != null && epgText != null && grey != null) {
            ContentValues values = new ContentValues();
            long lChaineId;
            int intHidden = 0;
            int intActive = 0;
            int intSubscribed = 0;
            int intNoEpg = 0;
            int intTvod = 0;
            int intWifi = 0;
            int intGrey = 0;

            // hidden, active, subscribed, noEpg and tvod become 1 only for the exact text true.
            if (hidden.equals("true"))
                intHidden = 1;
            if (active.equals("true"))
                intActive = 1;
            if (subscribed.equals("true"))
                intSubscribed = 1;
            if (noEpg.equals("true"))
                intNoEpg = 1;
            if (tvod.equals("true"))
                intTvod = 1;
            // wifi and grey become 1 for any text except the exact text false. Example: an empty
            // hidden gives 0, but an empty wifi gives 1.
            if (!wifi.equals("false")) {
                intWifi = 1;
            }
            if (!grey.equals("false")) {
                intGrey = 1;
            }

            // A chaineId such as 12a fails to parse here, and the method returns false before it
            // builds the icon path.
            try {
                lChaineId = Long.parseLong(chaineId);
            } catch (NumberFormatException nfe) {
                if (AppPreferences.getInstance().isLoggingEnabled()) {
                    nfe.printStackTrace();
                }
                return false;
            }

            // set icon path
            String iconpath = buildImageUrl(logoUrl, logoBaseUrl, logoExt, ImageType.CHANNELICON);

            values.put("orangeCornerUrl", orangeCornerUrl);
            values.put("logoBaseUrl", logoBaseUrl);
            values.put("baseUrl", baseUrl);
            values.put("chaineId", lChaineId);
            values.put("chaineLevel", chaineLevel);
            values.put("chaineHidden", intHidden);
            values.put("chaineActive", intActive);
            values.put("chaineSubscribed", intSubscribed);
            values.put("noEpg", intNoEpg);
            values.put("tvod", intTvod);
            values.put("chaineShort", chaineShort);
            values.put("chaineName", chaineName);
            values.put("rtspUseBase", rtspUseBase);
            values.put("rtspUrl", rtspUrl);
            values.put("logoUrl", logoUrl);
            values.put("logoExt", logoExt);
            values.put("iconpath", iconpath);
            values.put("baseUrlWifi", baseUrlWifi);
            values.put("wifi", intWifi);
            values.put("grey", intGrey);
            values.put("epgText", epgText);
            values.put("lastEpgUpdate", 0);

            try {
                // Because chaineId is unique, this deletes the row holding the same channel id and
                // inserts a new one. chaineName is only the column filled with null if the values
                // were empty.
                result = database.replace("chaines", "chaineName", values) != -1;
            } catch (Exception e) {
                if (AppPreferences.getInstance().isLoggingEnabled()) {
                    Log.e(TAG, "DB replace failed");
                }
            }
        }
        return result;
    }

    /**
     * Removes from the database any program whose date is not in the specified range.
     * Dates are inclusive. Both dates are advanced while building the query.
     *
     * @return always true
     */
    public static boolean deleteEpgDates(EpgDay startDate, EpgDay endDate) {

        // date is the same object as startDate, so each loop step advances the caller's start
        // date. Afterwards both arguments equal the day after the original end date. Example: a
        // start on the 1st and an end on the 3rd keep the 1st, 2nd and 3rd, each written as
        // EpgDay.toString renders it.
        EpgDay date = startDate;
        endDate.addDays(1);
        String sql = "DELETE FROM epg WHERE date NOT IN (";
        String datesIn = "";

        // A do-while always emits at least one date. The loop stops only on equality, so startDate
        // must not be after endDate.
        do {
            // Each date goes into the SQL as a quoted literal; every date after the first is
            // preceded by a comma.
            sql += datesIn + "'" + date.toString() + "'";
            datesIn = ", ";
            date.addDays(1);
        } while (!date.equals(endDate));

        sql += ")";

        database.execSQL(sql);
        return true;
    }

    /**
     * Deletes every programme of one date. insertEpgProgram never overwrites, so this is the way
     * to clear a date before storing its programmes again.
     */
    public static boolean deleteEpgForDate(String startDate) {
        String sql = "DELETE FROM epg WHERE date=?";
        database.execSQL(sql, new Object[]{String.valueOf(startDate)});
        return true;
    }

    /**
     * Returns false without writing when title, description, category, level or date is null.
     * channelId, id and broadcastRights are not checked, and programType must be non-null because
     * its ordinal is read.
     */
    public static Boolean insertEpgProgram(long channelId, long startTimeTotal, int durationInt, String date, String title, String description, String category, String level, ProgramType programType, long id, String broadcastRights) {
        Boolean result = false;
        if (title != null && description != null && category != null && level != null && date != null) {
            ContentValues values = new ContentValues();

            values.put("chaineId", channelId);
            values.put("id", id);
            values.put("title", title);
            values.put("description", description);
            values.put("category", category);
            values.put("level", level);
            values.put("duration_int", durationInt);
            values.put("startTimeTotalInt", startTimeTotal);
            // The end time is the start plus the duration in seconds times 1000. Example: a start
            // of 1000000 and a duration of 1800 give 2800000. The product is computed in int
            // before it is added to the long, so it overflows for durations above 2147483 seconds.
            values.put("endTimeTotalInt", startTimeTotal + durationInt * 1000);
            values.put("date", date);
            // Stores the enum position, so reordering the ProgramType constants changes the
            // meaning of rows already stored.
            values.put("programType", programType.ordinal());
            values.put("broadcastRights", broadcastRights);

            // epg has no unique column besides the omitted _id, so this always adds a row. The
            // return value is not checked, so true means only that the required fields were
            // present.
            database.replace("epg", "chaineId", values);
            result = true;
        }
        return result;
    }

    /**
     * Sets lastModifiedSince for a date and carries over the stored lastQueriedSince, read first
     * through getLastQueriedSince, which gives 0 for a new date. The read and the replace are
     * separate statements.
     */
    public static void insertEpgStatus(String epgDate, String lastModified) {
        ContentValues values = new ContentValues();

        values.put("date", epgDate);
        values.put("lastModifiedSince", lastModified);
        values.put("lastQueriedSince", getLastQueriedSince(epgDate));

        database.replace("epgstatus", null, values);
    }

    /**
     * Mirrors insertEpgStatus: sets lastQueriedSince and carries over lastModifiedSince, which is
     * null for a date not yet stored. Example: saving 5000 for a new date stores null and 5000.
     */
    public static void saveEpgStatus(String epgDate, long lastQueriedSince) {
        ContentValues values = new ContentValues();

        values.put("date", epgDate);
        values.put("lastModifiedSince", getLastModifiedSince(epgDate));
        values.put("lastQueriedSince", lastQueriedSince);

        database.replace("epgstatus", null, values);
    }

    /**
     * Returns the lastModifiedSince value stored for the given date, or null if missing
     */
    public static String getLastModifiedSince(String epgDate) {
        String lastModifiedSince = null;
        String sql = "SELECT lastModifiedSince FROM epgstatus WHERE date=?";
        // The date is bound as a parameter and compared with the epgstatus primary key, so the
        // cursor holds at most one row.
        Cursor c = database.rawQuery(sql, new String[]{String.valueOf(epgDate)});

        if (c != null) {
            // moveToFirst returns false on an empty cursor, so the count check below decides
            // whether a value is read.
            c.moveToFirst();
            int rowNum = c.getColumnIndex("lastModifiedSince");

            if (rowNum >= 0 && c.getCount() > 0)
                lastModifiedSince = c.getString(rowNum);
            c.close();
        }

        return lastModifiedSince;
    }

    /**
     * Returns the time the epg for the given date was last queried, or 0 if missing.
     */
    public static long getLastQueriedSince(String epgDate) {
        long lastQueriedSince = 0;
        String sql;
        sql = "SELECT lastQueriedSince FROM epgstatus WHERE date=?";
        Cursor c = database.rawQuery(sql, new String[]{String.valueOf(epgDate)});

        if (c != null) {
            c.moveToFirst();
            int rowNum = c.getColumnIndex("lastQueriedSince");

            // When the date has no row, the default 0 is returned unchanged.
            if (rowNum >= 0 && c.getCount() > 0)
                lastQueriedSince = c.getLong(rowNum);
            c.close();
        }

        return lastQueriedSince;
    }

    /**
     * Removes from the database any epg status whose date is not in the specified range,
     * the "Now" entry included. Dates are inclusive. Both dates are advanced while building the query.
     *
     * @return always true
     */
    public static boolean deleteEpgStatusDates(EpgDay startDate, EpgDay endDate) {
        // Walks the dates the same way as deleteEpgDates, with the same effect on both arguments
        // and the same need for startDate not to be after endDate. Any row whose date text is not
        // one of the listed days is deleted.
        EpgDay date = startDate;
        endDate.addDays(1);
        String sql = "DELETE FROM epgstatus WHERE date NOT IN (";
        String datesIn = "";

        do {
            sql += datesIn + "'" + date.toString() + "'";
            datesIn = ", ";
            date.addDays(1);
        } while (!date.equals(endDate));

        // The 'Now' row goes too: deleteEpgDates drops the 'Now' programs, and a kept status would
        // answer the next Now request from the emptied table.

        sql += ")";

        database.execSQL(sql);
        return true;
    }

    /**
     * Returns false without writing when any string argument is null, or when both frequency
     * strings are non-empty and one fails to parse. The delete and the insert are committed
     * together, with _id fixed at 1, so the table keeps a single row.
     */
    public static Boolean saveConfig(String date, String time, String gmt, String iso, String epgtpst, String wapPortalUrl, String epgServerUrl, String statEnablerUrl, String statFrequency, String settingEnablerUrl, String optionEnablerUrl, String paymentEnablerUrl, String vodEnablerUrl, String interactiveServicesUrl, String aboutText, String applicationUpdateVersion, String applicationUpdateUrl, String pvUpdateUrl, String machbluePlayerUpdateUrl, String spVersion, String spFrequency, int clockSyncIntMins, int deviceSyncIntMins, String parentalControlEnablerUrl, String pcUrl, String epgSubst) {
        Boolean result = false;
        int intStatFrequency = 0;
        int intSpFrequency = 0;

        if (date != null && time != null && gmt != null && iso != null && epgtpst != null && wapPortalUrl != null && epgServerUrl != null && statEnablerUrl != null && statFrequency != null && settingEnablerUrl != null && optionEnablerUrl != null && paymentEnablerUrl != null && vodEnablerUrl != null && interactiveServicesUrl != null && aboutText != null && applicationUpdateVersion != null && applicationUpdateUrl != null && pvUpdateUrl != null && machbluePlayerUpdateUrl != null && spVersion != null && spFrequency != null && parentalControlEnablerUrl != null && pcUrl != null && epgSubst != null) {
            ContentValues values = new ContentValues();
            // The two frequencies are parsed only when both are non-empty; if either is empty,
            // both are stored as 0. Example: a statFrequency of 15 with an empty spFrequency
            // stores 0 and 0.
            if (statFrequency.length() > 0 && spFrequency.length() > 0) {
                try {
                    intStatFrequency = Integer.parseInt(statFrequency);
                    intSpFrequency = Integer.parseInt(spFrequency);
                } catch (NumberFormatException nfe) {
                    if (AppPreferences.getInstance().isLoggingEnabled()) {
                        nfe.printStackTrace();
                    }
                    return false;
                }
            }

            // lastEpgUpdate and lastVodUpdate are not among the values, so the new row has them
            // null. A value set by updateLastVodUpdate is lost on the next saveConfig.
            values.put("_id", 1);
            values.put("date", date);
            values.put("time", time);
            values.put("gmt", gmt);
            values.put("clockSyncIntMins", clockSyncIntMins);
            values.put("deviceSyncIntMins", deviceSyncIntMins);
            values.put("iso", iso);
            values.put("epgTonightProgramsStartTime", epgtpst);
            values.put("wapPortalUrl", wapPortalUrl);
            values.put("epgServerUrl", epgServerUrl);
            values.put("statEnablerUrl", statEnablerUrl);
            values.put("statFrequency", intStatFrequency);
            values.put("settingEnablerUrl", settingEnablerUrl);
            values.put("optionEnablerUrl", optionEnablerUrl);
            values.put("paymentEnablerUrl", paymentEnablerUrl);
            values.put("vodEnablerUrl", vodEnablerUrl);
            values.put("interactiveServicesUrl", interactiveServicesUrl);
            values.put("aboutText", aboutText);
            values.put("applicationUpdateVersion", applicationUpdateVersion);
            values.put("applicationUpdateUrl", applicationUpdateUrl);
            values.put("pvUpdateUrl", pvUpdateUrl);
            values.put("machbluePlayerUpdateUrl", machbluePlayerUpdateUrl);
            values.put("spVersion", spVersion);
            values.put("spFrequency", intSpFrequency);
            values.put("parentalControlEnablerUrl", parentalControlEnablerUrl);
            values.put("pcUrl", pcUrl);
            values.put("epgSubst", epgSubst);

            // If the caller already opened a transaction through beginTransaction, this one nests
            // inside it.
            database.beginTransaction();

            try {
                database.delete("config", null, null);
                database.insert("config", "date", values);

                database.setTransactionSuccessful();
            } finally {
                database.endTransaction();
            }
            result = true;
        }
        return result;
    }

    /**
     * Adds one pending event. The unique timestamp column is never set, and SQLite allows many
     * nulls in a unique column, so events do not collide on it. Always returns true, because
     * insert reports failure only through its return value.
     */
    public static Boolean insertStatEvent(String eventid, String eventdata1, String eventdata2, int status, long time) {
        ContentValues values = new ContentValues();

        values.put("eventid", eventid);
        values.put("eventdata1", eventdata1);
        values.put("eventdata2", eventdata2);
        values.put("status", status);
        values.put("time", time);

        database.beginTransaction();
        try {
            database.insert("statevents", "time", values);

            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
        }

        return true;
    }

    /**
     * Stores the warning for a level; an empty level is stored as 0 and a non-numeric one gives
     * false. The finally block sets true after replace, so any non-null input that parses yields
     * true. Because level is unique, a second save for a level replaces the first.
     */
    public static Boolean saveScreen(String level, String channelWarning) {
        Boolean result = false;
        int intLevel = 0;
        if (level != null && channelWarning != null) {
            if (level.length() > 0) {
                try {
                    intLevel = Integer.parseInt(level);
                } catch (NumberFormatException nfe) {
                    return false;
                }
            }
            ContentValues values = new ContentValues();

            values.put("level", intLevel);
            values.put("channelWarning", channelWarning);

            try {
                database.replace("screens", "level", values);
            }
            finally {
                result = true;
            }
        }
        return result;
    }

    /**
     * Adds a channel to a thematique.
     */
    public static Boolean saveThematique(String thematiqueId, String channelId, String thematiqueName) {
        Boolean result = false;
        int intThematiqueId = 0;
        int intChannelId = 0;
        if (thematiqueId != null && channelId != null && thematiqueName != null) {

            // Both ids are parsed only when both are non-empty; otherwise both stay 0. Example: an
            // empty channelId stores the link under thematique 0 and channel 0.
            if (thematiqueId.length() > 0 && channelId.length() > 0) {

                try {
                    intThematiqueId = Integer.parseInt(thematiqueId);
                    intChannelId = Integer.parseInt(channelId);
                } catch (NumberFormatException nfe) {
                    log("OWTVEPGDatabase::addThematique, NumberFormatException");
                    log("While trying to parse one of these to integer:");
                    log("themaID: " + thematiqueId + ", channelID: " + channelId);
                    return false;
                }
            }


            ContentValues values = new ContentValues();

            values.put("thematiqueId", intThematiqueId);
            values.put("chaineId", intChannelId);
            values.put("thematiqueName", thematiqueName);

            try {
                database.replace("thematiques", "thematiqueName", values);
            }
            finally {
                result = true;
            }
        }
        return result;
    }

    /**
     * An empty chaineId is stored as 0, and -1 is stored as given, which getChannelsByOption
     * treats as every channel. The composite key makes a second save of the same channel and code
     * a replacement.
     */
    public static Boolean saveOption(String chaineId, String code) {
        Boolean result = false;
        int chaineIdInt = 0;
        if (chaineId != null && code != null) {
            if (chaineId.length() > 0) {
                try {
                    chaineIdInt = Integer.parseInt(chaineId);
                } catch (NumberFormatException nfe) {
                    return false;
                }
            }
            ContentValues values = new ContentValues();

            values.put("chaineId", chaineIdInt);
            values.put("code", code);

            // The write runs in its own transaction, which nests inside any transaction the caller
            // opened with beginTransaction.
            database.beginTransaction();

            try {
                database.replace("options", "code", values);

                database.setTransactionSuccessful();
            } finally {
                database.endTransaction();
            }
            result = true;
        }
        return result;
    }

    /**
     * Returns true for any non-null arguments. code is unique, so a second save of a code
     * overwrites the earlier stats and description.
     */
    public static Boolean saveUserOption(String code, String optStats, String optShortDesc) {
        Boolean result = false;
        if (code != null && optStats != null && optShortDesc != null) {
            ContentValues values = new ContentValues();

            values.put("code", code);
            values.put("optStats", optStats);
            values.put("optShortDesc", optShortDesc);

            try {
                database.replace("useroptions", "code", values);
            }
            finally {
                result = true;
            }
        }
        return result;
    }

    /**
     * Returns true for any non-null arguments. embAppOptCode is unique, so saving an option code
     * again replaces every field of its subscription.
     */
    public static Boolean saveSubscription(String embAppOptCode, String optStats, String optPrice, String optId, String optLegal, String optShortDesc, String optLongDesc, String optType) {
        Boolean result = false;
        if (embAppOptCode != null && optStats != null && optShortDesc != null && optPrice != null && optId != null && optLegal != null && optLongDesc != null && optType != null) {
            ContentValues values = new ContentValues();

            values.put("embAppOptCode", embAppOptCode);
            values.put("optStats", optStats);
            values.put("optPrice", optPrice);
            values.put("optId", optId);
            values.put("optLegal", optLegal);
            values.put("optShortDesc", optShortDesc);
            values.put("optLongDesc", optLongDesc);
            values.put("optType", optType);

            try {
                database.replace("subscriptions", "embAppOptCode", values);
            }
            finally {
                result = true;
            }
        }
        return result;
    }

    /**
     * An empty subId is stored as 0, and a non-numeric one returns false before any write. code is
     * unique, so one validity period and one access value are kept per option code.
     */
    public static Boolean saveChannelOption(String startD, String startH, String endD, String endH, String name, String code, String access, String subId) {
        Boolean result = false;
        int subIdInt = 0;
        if (startD != null && startH != null && endD != null && endH != null && name != null && code != null && access != null && subId != null) {
            if (subId.length() > 0) {
                try {
                    subIdInt = Integer.parseInt(subId);
                } catch (NumberFormatException nfe) {
                    return false;
                }
            }
            ContentValues values = new ContentValues();

            values.put("startD", startD);
            values.put("startH", startH);
            values.put("endD", endD);
            values.put("endH", endH);
            values.put("name", name);
            values.put("code", code);
            values.put("access", access);
            values.put("subId", subIdInt);

            database.beginTransaction();
            try {
                database.replace("channeloptions", "code", values);

                database.setTransactionSuccessful();
            } finally {
                database.endTransaction();
            }
            result = true;
        }
        return result;
    }

    /**
     * Keeps only the latest response: every row is deleted and one is inserted inside a single
     * transaction.
     */
    public static Boolean saveMyAccessRights(String respStatus, String message) {
        Boolean result = false;
        if (respStatus != null && message != null) {
            ContentValues values = new ContentValues();

            values.put("message", message);
            values.put("respstatus", respStatus);

            database.beginTransaction();
            try {
                database.delete("myaccessrights", null, null);
                database.insert("myaccessrights", "message", values);

                database.setTransactionSuccessful();
            } finally {
                database.endTransaction();
            }
            result = true;
        }

        return result;
    }

    /**
     * Requires every argument to be non-null; deactivate and showOrangeCornerTitle become 1 only
     * for the exact text true.
     */
    public static Boolean saveAlert(String id, String date, String deactivate, String showOrangeCornerTitle, String title, String message, String link, String rate, String button1Text, String button1Type, String button2Text, String button2Type) {
        Boolean result = false;
        if (id != null && date != null && deactivate != null && showOrangeCornerTitle != null && title != null && message != null && link != null && rate != null && button1Text != null && button1Type != null && button2Text != null && button2Type != null) {
            int intDeactivate = 0;
            int intShowOrangeCornerTitle = 0;
            int intRate = 0;
            int intButton1Type = 4;
            int intButton2Type = 4;

            if (deactivate.equals("true"))
                intDeactivate = 1;
            if (showOrangeCornerTitle.equals("true"))
                intShowOrangeCornerTitle = 1;
            // button1Type, button2Type and rate are parsed only when all three are non-empty.
            // Otherwise rate stays 0 and both button types keep the default 4. Example: an empty
            // rate with button types 1 and 2 stores 0, 4 and 4.
            if (button1Type.length() > 0 && button2Type.length() > 0 && rate.length() > 0) {
                try {
                    intButton1Type = Integer.parseInt(button1Type);
                    intButton2Type = Integer.parseInt(button2Type);
                    intRate = Integer.parseInt(rate);
                } catch (NumberFormatException nfe) {
                    if (AppPreferences.getInstance().isLoggingEnabled()) {
                        nfe.printStackTrace();
                    }
                    return false;
                }
            }

            ContentValues values = new ContentValues();

            // id is bound as text into an integer column; SQLite's integer affinity stores numeric
            // text as a number.
            values.put("id", id);
            values.put("date", date);
            values.put("deactivate", intDeactivate);
            values.put("showOrangeCornerTitle", intShowOrangeCornerTitle);
            values.put("title", title);
            values.put("message", message);
            values.put("link", link);
            values.put("rate", intRate);
            values.put("button1text", button1Text);
            values.put("button1type", intButton1Type);
            values.put("button2text", button2Text);
            values.put("button2type", intButton2Type);

            // Replaces any earlier alert, so the table holds one row after each save.
            database.beginTransaction();
            try {
                database.delete("alert", null, null);
                database.insert("alert", "id", values);

                database.setTransactionSuccessful();
            } finally {
                database.endTransaction();
            }
            result = true;
        }
        return result;
    }

    /**
     * Updates every config row, since there is no WHERE clause. With no config row yet nothing is
     * stored, and a later saveConfig resets the column to null.
     */
    public static void updateLastVodUpdate(String vodLastUpdate) {
        String sql;

        sql = "UPDATE config SET lastVodUpdate = ?";
        database.execSQL(sql, new Object[]{String.valueOf(vodLastUpdate)});
    }

    /**
     * Returns null when there is no config row or when the column was never set.
     */
    public static String getLastVodUpdate() {
        String vodLastUpdate = null;
        Cursor C = database.rawQuery("SELECT lastVodUpdate FROM config", null);

        if (C != null) {
            C.moveToFirst();
            int rowNum = C.getColumnIndex("lastVodUpdate");

            if (rowNum >= 0 && C.getCount() > 0)
                vodLastUpdate = C.getString(rowNum);

            C.close();
        }

        return vodLastUpdate;
    }

    /**
     * getConfig already leaves the cursor on the first row, so no move is needed here. Returns an
     * empty string when there is no config row.
     */
    public static String getApplicationUpdateUrl() {
        String applicationUpdateUrl = "";
        Cursor Cur = getConfig();
        if (Cur != null) {
            if (Cur.getCount() > 0) {
                int rowNum = Cur.getColumnIndex("applicationUpdateUrl");
                applicationUpdateUrl = Cur.getString(rowNum);
            }
            Cur.close();
        }
        return applicationUpdateUrl;
    }

    /**
     * Falls back to 0 both when config is empty and when the stored version is an empty string.
     */
    public static String getSpVersion() {
        String spVersion = "0";
        Cursor C = database.rawQuery("SELECT spVersion FROM config", null);

        if (C != null) {
            C.moveToFirst();
            int rowNum = C.getColumnIndex("spVersion");

            if (rowNum >= 0 && C.getCount() > 0) {
                String spVersionRet = C.getString(rowNum);
                if (spVersionRet.length() > 0) {
                    spVersion = spVersionRet;
                }
            }
            C.close();
        }

        return spVersion;
    }

    /**
     * Returns an empty string when there is no config row; otherwise the stored value.
     */
    public static String getApplicationUpdateVersion() {
        String applicationUpdateVersion = "";
        Cursor Cur = getConfig();
        if (Cur != null) {
            if (Cur.getCount() > 0) {
                int rowNum = Cur.getColumnIndex("applicationUpdateVersion");
                applicationUpdateVersion = Cur.getString(rowNum);
            }
            Cur.close();
        }
        return applicationUpdateVersion;
    }

    /**
     * Returns a cursor at the first record which must be closed by the caller
     */
    public static Cursor getAllChannels() {
        // No ORDER BY is given, so the row order is left to SQLite.
        Cursor C = database.rawQuery("SELECT DISTINCT * FROM chaines", null);
        if (C != null)
            C.moveToFirst();
        return C;
    }

    /**
     * Returns a cursor at the first record.
     */
    public static Cursor getVisibleChannels() {
        // Returns only channels saved with a hidden value other than the text true, which is
        // stored as 0. The caller closes the cursor.
        Cursor C = database.rawQuery("SELECT DISTINCT * FROM chaines WHERE chaineHidden = 0", null);
        if (C != null)
            C.moveToFirst();
        return C;
    }

    public static Cursor getSubscribedChannels() {
        // The text 1 matches the stored integer 1 through the column's integer affinity, so
        // channels saved with subscribed set to true are returned.
        Cursor C = database.rawQuery("SELECT DISTINCT * FROM chaines WHERE chaineSubscribed='1'", null);
        if (C != null)
            C.moveToFirst();
        return C;
    }

    /**
     * Returns a cursor at the first record, the cursor must be closed in the calling function
     */
    public static Cursor getChannelsByThematique(String thematiqueId) {
        // The closing parenthesis is appended right before order by, giving a subquery followed by
        // ORDER BY _id. This lists channels in the order saveChannel last wrote them.
        StringBuilder sbQueryString = new StringBuilder();
        sbQueryString.append("SELECT * FROM chaines WHERE chaineId IN (SELECT chaineId FROM thematiques WHERE thematiqueId = ?");
        sbQueryString.append(")");
        sbQueryString.append("order by _id");

        Cursor C = database.rawQuery(sbQueryString.toString(), new String[]{String.valueOf(thematiqueId)});
        if (C != null)
            C.moveToFirst();
        return C;
    }

    /**
     * Returns all channels when the option applies to every channel (chaineId -1),
     * otherwise only the channels linked to the option.
     */
    public static Cursor getChannelsByOption(String code) {
        // First checks for a row tying the code to chaineId -1. Example: with rows (-1, X) and (5,
        // X), code X returns every channel; with only (5, X), it returns channel 5 alone.
        Cursor C2 = database.rawQuery("SELECT * FROM options WHERE code = ? AND chaineId = '-1'", new String[]{String.valueOf(code)});
        Cursor C;
        String query = "";
        String[] args = null;
        if (C2 != null && C2.getCount() > 0) {
            query = "SELECT * FROM chaines";
        } else {
            query = "SELECT * FROM chaines WHERE chaineId IN (SELECT chaineId FROM options WHERE code = ?)";
            args = new String[]{String.valueOf(code)};
        }
        // args stays null for the unfiltered query, which has no placeholder.
        C = database.rawQuery(query, args);
        // The probe cursor is closed only after its count has chosen the second query.
        if (C2 != null)
            C2.close();
        if (C != null)
            C.moveToFirst();
        return C;
    }

    /**
     * Returns null when the database has not been opened, and otherwise a cursor that may be
     * empty. Callers such as isTvodChannel check getCount before reading.
     */
    public static Cursor getChannelById(String channelId) {
        Cursor C = null;
        if (database != null) {
            C = database.rawQuery("SELECT * FROM chaines WHERE chaineId = ?", new String[]{String.valueOf(channelId)});
            if (C != null)
                C.moveToFirst();
        }
        return C;
    }

    /**
     * Inner join: only channels that also have an on-demand row appear, each combined with that
     * row, and both tables' _id columns appear in the result. Returns null while the handle is
     * null.
     */
    public static Cursor getTvodChannelsWithChannels() {
        Cursor C = null;
        if (database != null) {
            String query = "SELECT * FROM chaines,tvodchannels WHERE chaines.chaineId = tvodchannels.tvod_channel_id";
            C = database.rawQuery(query, null);
            if (C != null)
                C.moveToFirst();
        }

        return C;
    }

    /**
     * Returns false when the handle is null, when the channel is unknown, or when the channel is
     * hidden.
     */
    public static boolean isChannelVisible(String channelId) {
        boolean result = false;
        if (database != null) {
            Cursor C = database.rawQuery("SELECT * FROM chaines WHERE chaineId = ? AND chaineHidden = 0", new String[]{String.valueOf(channelId)});
            if (C != null) {
                if (C.getCount() > 0) {
                    result = true;
                }
                C.close();
            }
        }
        return result;
    }


    /**
     * Returns a cursor at the first record
     */
    public static Cursor getEpgForDate(String date) {
        // Sorted by channel and then by start time, so each channel's programmes come as one run
        // in time order.
        String query = "SELECT * FROM epg"
                + " WHERE date = ?"
                + " ORDER BY chaineId, startTimeTotalInt ASC";

        Cursor C = database.rawQuery(query, new String[]{String.valueOf(date)});
        if (C != null)
            C.moveToFirst();
        return C;
    }

    /**
     * Looks up by the programme id column, not by _id, and returns the description of the first
     * matching row or an empty string. epg rows are never overwritten, so the same id can appear
     * more than once.
     */
    public static String getEpgDescription(String id) {
        String description = "";
        Cursor C = database.rawQuery("SELECT description FROM epg WHERE id = ?", new String[]{String.valueOf(id)});
        if (C != null) {
            C.moveToFirst();
            int descriptionColNo = C.getColumnIndex("description");
            if (descriptionColNo >= 0 && C.getCount() > 0)
                description = C.getString(descriptionColNo);
            C.close();
        }
        return description;
    }

    /**
     * Returns a cursor over the program currently airing on the given channel, shifted by the
     * device sync interval. The cursor is empty when no program is found.
     */
    public static Cursor getCurrentEpgForChannel(String channelId) {
        // The reference instant is now plus the device sync interval. Example: an interval of 5
        // minutes shifts it by 300000 ms. The interval is widened to long before multiplying, so
        // the product cannot overflow.
        Long timeNowPlusDevIntMins = System.currentTimeMillis() + Long.valueOf(getDeviceSyncIntervalMins()) * 1000 * 60;
        // Start is inclusive and end exclusive, so at the instant one programme ends only the next
        // one, which starts at that instant, matches. The instant is written into the SQL text,
        // and only the channel id is bound.
        String query = "SELECT * FROM epg" +
                " WHERE chaineId = ?" +
                " AND startTimeTotalInt <= " + timeNowPlusDevIntMins +
                " AND endTimeTotalInt > " + timeNowPlusDevIntMins;

        Cursor C = database.rawQuery(query, new String[]{String.valueOf(channelId)});
        if (C != null)
            C.moveToFirst();
        return C;
    }

    /**
     * Returns the cursor of epg programs available for the current time for all channels
     */
    public static Cursor getCurrentEpgForAllChannels() {
        // Joins each current programme to its channel and orders the rows by the channel's _id,
        // which follows save order. Channels with nothing airing at the shifted instant are
        // absent. getDeviceSyncIntervalMins opens and closes its own config cursor first.
        Long timeNowPlusDevIntMins = System.currentTimeMillis() + Long.valueOf(getDeviceSyncIntervalMins()) * 1000 * 60;
        String query = "SELECT * FROM epg,chaines" +
                " WHERE startTimeTotalInt <= " + timeNowPlusDevIntMins +
                " AND endTimeTotalInt > " + timeNowPlusDevIntMins +
                " AND chaines.chaineId = epg.chaineId " +
                "ORDER BY chaines._id";
        Cursor C = database.rawQuery(query, null);
        if (C != null)
            C.moveToFirst();
        return C;
    }

    /**
     * Unlike the other cursor getters, this one does not move to the first row, so the caller must
     * call moveToFirst or moveToNext before reading. DISTINCT collapses the rows a thematique has
     * for each of its channels.
     */
    public static Cursor getThematiqueNames() {
        return database.rawQuery("SELECT DISTINCT thematiqueName FROM thematiques ORDER BY thematiqueId", null);
    }

    /**
     * Returns null for an empty name or when nothing matches, and a null name throws on the length
     * check. When names repeat, the first matching id is returned as text.
     */
    public static String getThematiqueId(String thematiqueName) {
        String thematiqueId = null;

        if (thematiqueName.length() != 0) {
            // thematique names may contain apostrophes that need to be escaped
            String escapedThematiqueName = DatabaseUtils.sqlEscapeString(thematiqueName);

            // sqlEscapeString also wraps the value in single quotes, so none are added around it
            // here.
            Cursor C = database.rawQuery("SELECT thematiqueId FROM thematiques WHERE thematiqueName = " + escapedThematiqueName, null);

            if (C != null) {
                C.moveToFirst();

                if (C.getCount() > 0)
                    thematiqueId = C.getString(0);

                C.close();
            }
        }

        return thematiqueId;
    }

    /**
     * Removes the event whose _id is rowId; an unknown id deletes nothing.
     */
    public static void deleteStatEvent(int rowId) {
        String sql = "DELETE FROM statevents WHERE _id = " + rowId;
        database.execSQL(sql);
    }

    /**
     * Shared by the config getters. The caller closes the cursor, which sits on the single row
     * once config is saved and is empty before that.
     */
    public static Cursor getConfig() {
        Cursor C = database.rawQuery("SELECT * FROM config", null);

        if (C != null)
            C.moveToFirst();

        return C;
    }

    /**
     * The table holds at most the one row written by saveMyAccessRights; the caller closes the
     * cursor.
     */
    public static Cursor getMyAccessRights() {
        Cursor C = database.rawQuery("SELECT * FROM myaccessrights", null);

        if (C != null)
            C.moveToFirst();

        return C;
    }

    public static Cursor getUserOptions() {
        Cursor C = database.rawQuery("SELECT * FROM useroptions", null);

        if (C != null)
            C.moveToFirst();

        return C;
    }

    /**
     * Returns only the options whose optStats text is 0 or 2, positioned on the first of them.
     */
    public static Cursor getUserOptionsForStats() {
        Cursor C = database.rawQuery("SELECT * FROM useroptions WHERE optStats = '0' OR optStats = '2'", null);

        if (C != null)
            C.moveToFirst();

        return C;
    }

    public static Cursor getAlerts() {
        Cursor C = database.rawQuery("SELECT * FROM alert", null);

        if (C != null)
            C.moveToFirst();

        return C;
    }

    /**
     * Excludes subscriptions whose optType is PAYX; hasPaidOption looks at those separately.
     */
    public static Cursor getSubscriptions() {
        Cursor C = database.rawQuery("SELECT * FROM subscriptions WHERE optType <> 'PAYX'", null);

        if (C != null)
            C.moveToFirst();

        return C;
    }

    /**
     * Returns events older than time. When more than 1000 match, it deletes every event older than
     * 24 hours before now, whatever time was passed, then queries again. The result can still hold
     * more than 1000 recent events. Example: 1500 matches, 400 of them older than a day, leave
     * 1100.
     */
    public static Cursor getStatEvents(long time) {
        Cursor C = database.rawQuery("SELECT * FROM statevents WHERE time < " + time, null);
        if (C.getCount() > 1000) {
            C.close();
            // too many pending events: drop those older than one day
            Date date = new Date();
            // 24 * 60 * 60 * 1000 is 86400000, which fits in an int before it is subtracted from
            // the long.
            long starting_time = date.getTime() - 24 * 60 * 60 * 1000;
            String sql = "DELETE FROM statevents WHERE time < " + starting_time;
            database.execSQL(sql);
            C = database.rawQuery("SELECT * FROM statevents WHERE time < " + time, null);
        }
        if (C != null)
            C.moveToFirst();

        return C;
    }

    /**
     * Joins subscriptions, options and channeloptions on the option code and keeps those tied to
     * the given channel id. An option stored with chaineId -1 matches only when -1 itself is
     * passed.
     */
    public static Cursor getSubscriptionsForChannel(String chaineId) {
        String query = "SELECT * FROM subscriptions,options,channeloptions WHERE subscriptions.embAppOptCode = options.code AND subscriptions.embAppOptCode = channeloptions.code AND options.chaineId=? ";
        Cursor C = database.rawQuery(query, new String[]{String.valueOf(chaineId)});

        if (C != null)
            C.moveToFirst();

        return C;
    }

    /**
     * embAppOptCode is unique, so the cursor holds at most one subscription.
     */
    public static Cursor getSubscriptionByCode(String code) {
        String query = "SELECT * FROM subscriptions WHERE embAppOptCode = ?";
        Cursor C = database.rawQuery(query, new String[]{String.valueOf(code)});

        if (C != null)
            C.moveToFirst();

        return C;
    }

    /**
     * Returns the channel level, it returns a "" length string if the channel not found,
     * the value if channel is found.
     */
    public static String getChannelLevel(int channelId) {
        String result = null;
        // SQLite column names are case-insensitive, so CHAINELEVEL reads chaineLevel. A stored
        // null also ends up as an empty string below.
        Cursor C = database.rawQuery("SELECT CHAINELEVEL FROM chaines WHERE chaineId = " + channelId, null);
        if (C != null) {
            if (C.getCount() > 0) {
                C.moveToFirst();
                result = C.getString(0);
            }
            C.close();
        }

        if (result == null) {
            result = "";
        }
        return result;
    }

    /**
     * The level text is bound and compared with the integer column, so the text 2 finds level 2
     * through integer affinity. Returns an empty string for a null level or when no warning is
     * stored.
     */
    public static String getScreenWarning(String level) {
        String result = "";
        if (level != null) {
            Cursor C = database.rawQuery("SELECT channelWarning FROM screens WHERE level = ?", new String[]{String.valueOf(level)});
            if (C != null) {
                int rawnum = C.getColumnIndex("channelWarning");
                if (C.getCount() > 0) {
                    C.moveToFirst();
                    result = C.getString(rawnum);
                }
                C.close();
            }
        }

        return result;
    }

    /**
     * Both interval getters return 0 when config is empty.
     */
    public static int getClockSyncIntervalMins() {
        int result = 0;
        Cursor Cur = getConfig();
        if (Cur != null) {
            if (Cur.getCount() > 0) {
                int rowNum = Cur.getColumnIndex("clockSyncIntMins");
                result = Cur.getInt(rowNum);
            }
            Cur.close();
        }
        return result;
    }

    /**
     * The result is the minute shift that the current-programme queries add to the clock.
     */
    public static int getDeviceSyncIntervalMins() {
        int result = 0;
        Cursor Cur = getConfig();
        if (Cur != null) {
            if (Cur.getCount() > 0) {
                int rowNum = Cur.getColumnIndex("deviceSyncIntMins");
                result = Cur.getInt(rowNum);
            }
            Cur.close();
        }
        return result;
    }

    /**
     * Returns null, not an empty string, when config is empty.
     */
    public static String getEpgTonightStartTime() {
        String epgTonightStartTime = null;

        Cursor Cur = getConfig();
        if (Cur != null) {
            if (Cur.getCount() > 0) {
                int rowNum = Cur.getColumnIndex("epgTonightProgramsStartTime");
                epgTonightStartTime = Cur.getString(rowNum);
            }
            Cur.close();
        }
        return epgTonightStartTime;
    }

    /**
     * Returns true only when a config row exists and at least one channel is stored; channels
     * without a config row count as none.
     */
    public static boolean hasChannels() {
        boolean channels = false;

        Cursor c = getConfig();
        if (c.getCount() > 0) {
            c.close();
            c = getAllChannels();
            if (c.getCount() > 0) {
                c.close();
                channels = true;
            }
        }
        c.close();
        return channels;
    }

    /**
     * Same test as hasChannels, with getTvodChannels in place of getAllChannels.
     */
    public static boolean hasTvodChannels() {
        boolean channels = false;
        Cursor c = getConfig();
        if (c.getCount() > 0) {
            c.close();
            c = getTvodChannels();
            if (c.getCount() > 0) {
                c.close();
                channels = true;
            }
        }
        c.close();
        return channels;
    }

    /**
     * Rewrites an image reference into a size-specific URL or asset path. The size comes from a
     * string resource per image type, except for banners. Absolute http references get the size
     * inserted before the extension. Other references are looked up under the logos assets folder
     * and fall back to logoBaseUrl. url must be non-null.
     */
    private String buildImageUrl(String url, String logoBaseUrl, String logoExt, ImageType imageType) {
        String logoUrl = url;
        String logoSize = "";

        switch (imageType) {
            case CHANNELICON:
                logoSize = context.getString(R.string.channel_icon_size_in_url);
                break;
            case TVODCHANNELICON:
                logoSize = context.getString(R.string.tvod_channel_icon_size_in_url);
                break;
            case TVODCHANNELBANNER:
                // Banner size follows the device width, capped at 540. Example: a 480-pixel
                // display gives 480, and a 1080-pixel one gives 540.
                Display display = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
                int width = display.getWidth();
                if (width > 540) {
                    width = 540;
                }
                logoSize = String.valueOf(width);
                break;
            case TVODPROGRAMIMAGE:
                logoSize = context.getString(R.string.tvod_program_image_size_in_url);
                break;
            default:
                logoSize = context.getString(R.string.channel_icon_size_in_url);
                break;
        }

        // Image URL exists
        if (logoUrl.startsWith("http")) {
            try {
                URI uri = new URI(logoUrl);
                String uriPath = uri.getPath();
                int pathIndex = uriPath.lastIndexOf(".");
                String extension = uriPath.substring(pathIndex + 1);
                if (pathIndex != -1) {
                    logoUrl = uri.getScheme() + "://" + uri.getHost() + (uri.getPort() != -1 ? ":" + uri.getPort() : "") + uriPath.substring(0, pathIndex)
                            + "_" + logoSize + "." + extension
                            + (uri.getRawQuery() != null ? "?" + uri.getRawQuery() : "");
                }
            } catch (URISyntaxException e) {
                if (AppPreferences.getInstance().isLoggingEnabled()) {
                    e.printStackTrace();
                }
            }
        }
        else {
            //  Check if file exists in Assets/logos folder
            InputStream inputStream = null;
            String pngPath;

            // A non-empty reference first gets the size appended after an underscore, so every
            // later branch works on the sized name.
            if (logoUrl.length() > 0) {
                logoUrl = logoUrl + "_" + logoSize;
            }
            // References starting with ./ map straight to a bundled asset path, without checking
            // that it exists. Example with size 80: ./abc becomes logos/80/abc_80.png, with
            // logoExt used in place of png when it is given.
            if (logoUrl.startsWith("./")) {
                logoUrl = "logos/" + logoSize + "/" + logoUrl.substring(2);
                if (logoExt != null && logoExt.length() > 0) {
                    logoUrl += "." + logoExt;
                }
                else {
                    logoUrl += ".png";
                }
            }
            else {
                // Other references are probed under logos/size/logos/. Example with size 80 and
                // extension png: abc is tried as logos/80/logos/abc_80.png. If that asset cannot
                // be opened, the result is logoBaseUrl followed by abc_80.png.
                pngPath = "logos/" + logoSize + "/logos/" + logoUrl;

                if (logoExt != null && logoExt.length() > 0) {
                    pngPath += "." + logoExt;
                }
                try {
                    // The stream is opened only to test that the asset exists, and it is closed
                    // right after a successful open.
                    inputStream = context.getAssets().open(pngPath);
                }
                catch (IOException e) {
                    // Cannot open file in Assets folder, default to the configured base url
                }
                if (inputStream == null) {
                    // Build url from the base url
                    if (logoBaseUrl != null) {
                        // A null logoBaseUrl, as the on-demand callers pass, leaves the sized name
                        // on its own.
                        logoUrl = logoBaseUrl + logoUrl;
                    }
                    if (logoExt != null && logoExt.length() > 0) {
                        logoUrl += "." + logoExt;
                    }
                }
                else {
                    logoUrl = pngPath;
                    try {
                        inputStream.close();
                    }
                    catch (IOException e) {
                        // nothing to release
                    }
                }
            }
        }
        return logoUrl;
    }

    /**
     * The square image url is used for both the small and the large square images.
     */
    public final boolean saveTvodChannel(String channelId,
                                         String channelTitle,
                                         String channelColor,
                                         String imageUrl,
                                         String imageUrlSquare,
                                         String imageUrlRatio) {
        // Needs an instance because buildImageUrl reads the context. imageUrl and imageUrlSquare
        // must be non-null.
        ContentValues values = new ContentValues();

        values.put("tvod_channel_id", channelId);
        values.put("tvod_channel_title", channelTitle);
        values.put("tvod_channel_color", channelColor);
        // The banner uses the display-width size, the small square uses the on-demand icon
        // resource size, and the large square uses the same display-width size as the banner.
        values.put("tvod_channel_image_url",
                buildImageUrl(imageUrl, null, null, ImageType.TVODCHANNELBANNER));
        values.put("tvod_channel_image_url_square_small",
                buildImageUrl(imageUrlSquare, null, null, ImageType.TVODCHANNELICON));
        values.put("tvod_channel_image_url_square_large",
                buildImageUrl(imageUrlSquare, null, null, ImageType.TVODCHANNELBANNER));
        values.put("tvod_channel_image_url_ratio", imageUrlRatio);

        // tvod_channel_id is unique, so saving a channel again replaces its row; true is returned
        // whatever replace reports.
        database.replace("tvodchannels", "tvod_channel_id", values);
        return true;
    }

    /**
     * Keeps one row per channel, because tvod_channel_id is unique; always returns true.
     */
    public static boolean saveLegalMention(String channelId,
                                           String legalMentionLink,
                                           String legalMentionLinkName,
                                           String legalMentionCopyright,
                                           String legalMentionLinkContent) {
        ContentValues values = new ContentValues();

        values.put("tvod_channel_id", channelId);
        values.put("tvod_legal_mention_link", legalMentionLink);
        values.put("tvod_legal_mention_link_name", legalMentionLinkName);
        values.put("tvod_legal_mention_copyright", legalMentionCopyright);
        values.put("tvod_legal_mention_link_content", legalMentionLinkContent);

        database.replace("legalmentions", "tvod_channel_id", values);
        return true;
    }

    /**
     * Needs an instance for buildImageUrl, and imageUrl must be non-null. A second save of the
     * same programme id replaces its row.
     */
    public final boolean saveTvodProgram(String channelId, String programId, String programTitle, String imageUrl) {
        ContentValues values = new ContentValues();

        values.put("tvod_channel_id", channelId);
        values.put("tvod_program_id", programId);
        values.put("tvod_program_title", programTitle);
        values.put("tvod_program_image_url", buildImageUrl(imageUrl, null, null, ImageType.TVODPROGRAMIMAGE));

        database.replace("tvodprograms", "tvod_program_id", values);
        return true;
    }

    /**
     * Every call adds a row, since no supplied column is unique. One item id collects a row per
     * call until deleteTvodItem clears them. The episode id int is stored in a text column.
     */
    public final boolean saveTvodItem(String itemId, String baseUrl, String baseUrlWifi,
                                      int episodeId, String itemTitle, String programUrl,
                                      String startDate, String endDate, String itemLength,
                                      String imageUrl, String imageRatio) {
        ContentValues values = new ContentValues();

        values.put("tvod_item_id", itemId);
        values.put("tvod_base_URL", baseUrl);
        values.put("tvod_base_URL_WIFI", baseUrlWifi);
        values.put("tvod_episode_id", episodeId);
        values.put("tvod_item_title", itemTitle);
        values.put("tvod_program_url", programUrl);
        values.put("tvod_item_date_start", startDate);
        values.put("tvod_item_date_end", endDate);
        values.put("tvod_item_length", itemLength);
        values.put("tvod_item_image_url", buildImageUrl(imageUrl, null, null, ImageType.TVODPROGRAMIMAGE));
        values.put("tvod_item_image_ratio", imageRatio);

        database.replace("tvoditems", "_id", values);
        return true;
    }

    /**
     * Returns false when the part is already stored.
     */
    public static boolean saveTvodItemPart(String itemId,
                                           int episodeId,
                                           String partNb,
                                           String partUrl,
                                           String partLength) {
        // The table has no unique key on these three columns, so this lookup is what prevents
        // duplicate parts. All three values are bound as text, with episodeId converted by
        // String.valueOf.
        String sql = "SELECT tvod_item_id FROM tvoditemparts WHERE tvod_item_id = ?"
                + " AND tvod_item_episode_id = ?"
                + " AND tvod_part_nb = ?";

        Cursor c = database.rawQuery(sql, new String[]{String.valueOf(itemId), String.valueOf(episodeId), String.valueOf(partNb)});

        if (c != null) {
            if (c.getCount() > 0) {
                c.close();
                return false;
            }
            c.close();
        }

        ContentValues values = new ContentValues();

        values.put("tvod_item_id", itemId);
        values.put("tvod_item_episode_id", episodeId);
        values.put("tvod_part_nb", partNb);
        values.put("tvod_part_url", partUrl);
        values.put("tvod_part_length", partLength);

        database.replace("tvoditemparts", "tvod_item_id", values);
        return true;
    }

    /**
     * tvod_rec_id is unique, so storing a recommendation id for a second item removes it from the
     * first.
     */
    public static boolean saveTvodItemRecommendation(String itemId, String recId) {
        ContentValues values = new ContentValues();

        values.put("tvod_item_id", itemId);
        values.put("tvod_rec_id", recId);

        database.replace("tvoditemrecommendations", "tvod_item_id", values);
        return true;
    }

    //SELECTS----------------------------------------------------------------------------

    public static Cursor getTvodChannels() {
        // Moves to the first row only when there is one, so an empty cursor stays before the first
        // row. hasTvodChannels relies only on its count.
        Cursor C = database.rawQuery("SELECT DISTINCT * FROM tvodchannels", null);
        if (C != null && C.getCount() > 0)
            C.moveToFirst();
        return C;
    }

    public static Cursor getTvodChannelById(String id) {
        Cursor C = database.rawQuery("SELECT DISTINCT * FROM tvodchannels WHERE tvod_channel_id = ?", new String[]{String.valueOf(id)});
        if (C != null && C.getCount() > 0)
            C.moveToFirst();
        return C;
    }

    /**
     * Returns the programmes of one on-demand channel; the caller closes the cursor.
     */
    public static Cursor getTvodPrograms(int id) {
        Cursor C = database.rawQuery("SELECT DISTINCT * FROM tvodprograms WHERE tvod_channel_id = " + id, null);
        if (C != null && C.getCount() > 0)
            C.moveToFirst();
        return C;
    }

    /**
     * Returns the programme's channel id, parsed from the stored text, or 0 when the programme is
     * unknown. A non-numeric stored value throws NumberFormatException.
     */
    public static int getTvodProgramChannelId(int id) {
        Cursor C = database.rawQuery("SELECT DISTINCT * FROM tvodprograms WHERE tvod_program_id = " + id, null);
        if (C != null && C.getCount() > 0) {
            C.moveToFirst();
            int result = Integer.parseInt(C.getString(C.getColumnIndex("tvod_channel_id")));
            C.close();
            return result;
        }
        if (C != null)
            C.close();
        return 0;
    }

    /**
     * Returns the raw stored colour text, without the # prefix that getTvodChannelColorInt adds,
     * or an empty string.
     */
    public static String getTvodChannelColor(int channelId) {

        String result = "";

        Cursor Ch = database.rawQuery("SELECT DISTINCT tvod_channel_color FROM tvodchannels WHERE tvod_channel_id = " + channelId, null);
        if (Ch != null) {
            if (Ch.getCount() > 0) {
                Ch.moveToFirst();
                result = Ch.getString(Ch.getColumnIndexOrThrow("tvod_channel_color"));
            }
            Ch.close();
        }
        return result;
    }

    /**
     * Starts from the background_subtitle_bar resource colour and replaces it only with a stored
     * value that parses. Example: FF0000 becomes #FF0000 and parses to opaque red, while an empty
     * or malformed value keeps the default.
     */
    public final int getTvodChannelColorInt(int channelId) {
        int result = this.context.getResources().getColor(R.color.background_subtitle_bar);
        String colorValue;

        Cursor Ch = database.rawQuery("SELECT DISTINCT tvod_channel_color FROM tvodchannels WHERE tvod_channel_id = " + channelId, null);
        if (Ch != null) {
            if (Ch.getCount() > 0) {
                Ch.moveToFirst();
                colorValue = "#" + Ch.getString(Ch.getColumnIndexOrThrow("tvod_channel_color"));
                try {
                    result = Color.parseColor(colorValue);
                }
                catch (IllegalArgumentException e) {
                    // keep the default color
                }
            }
            Ch.close();
        }

        return result;
    }

    /**
     * When square is true the large square column is read, and when it is false the small square
     * one. The column name comes from two fixed strings before it is placed in the SQL. Returns an
     * empty string for an unknown channel.
     */
    public static String getTvodChannelImageUrl(int channelId, boolean square) {
        String imageSelectStr = "";

        if (square) {
            imageSelectStr = "tvod_channel_image_url_square_large";
        }
        else {
            imageSelectStr = "tvod_channel_image_url_square_small";
        }

        String url = "";

        Cursor C = database.rawQuery("SELECT DISTINCT " + imageSelectStr + " FROM tvodchannels WHERE tvod_channel_id = " + channelId, null);
        if (C != null) {
            if (C.getCount() > 0) {
                C.moveToFirst();
                url = C.getString(C.getColumnIndex(imageSelectStr));
            }
            C.close();
        }
        return url;
    }

    public static String getTvodChannelImageRatio(int channelId) {
        String result = "";

        Cursor C = database.rawQuery("SELECT DISTINCT tvod_channel_image_url_ratio FROM tvodchannels WHERE tvod_channel_id = "
                + channelId, null);
        if (C != null) {
            if (C.getCount() > 0) {
                C.moveToFirst();
                result = C.getString(C.getColumnIndex("tvod_channel_image_url_ratio"));
            }
            C.close();
        }
        return result;
    }

    /**
     * Counts the parts of every item that shares the episode id; returns 0 when there are none.
     */
    public static int countTvodItemParts(String itemEpisodeId) {
        int count = 0;
        Cursor C = database.rawQuery("SELECT DISTINCT * FROM tvoditemparts WHERE tvod_item_episode_id = ?", new String[]{String.valueOf(itemEpisodeId)});
        if (C != null) {
            if (C.getCount() > 0)
                count = C.getCount();
            C.close();
        }
        return count;
    }


    /**
     * In SQLite a bare column next to MIN takes its value from the row holding the minimum, so
     * this returns the URL of the lowest part number. tvod_part_nb is text, so the comparison is
     * textual: between 2 and 10, 10 is the minimum. With no matching part the aggregate still
     * returns one row, whose URL is null.
     */
    public static String getFirstTvodPartUrl(String itemId) {
        String partUrl = "";
        String sql = "SELECT MIN(tvod_part_nb), tvod_part_url FROM tvoditemparts WHERE tvod_item_id = ?";
        Cursor C = database.rawQuery(sql, new String[]{String.valueOf(itemId)});

        if (C != null) {
            if (C.getCount() > 0) {
                C.moveToFirst();
                partUrl = C.getString(C.getColumnIndex("tvod_part_url"));
            }
            C.close();
        }
        return partUrl;
    }

    /**
     * Reads the part URL for the episode currently chosen in OTVPApplication, so that episode id
     * must be set before the call. Returns an empty string when no part matches.
     */
    public static String getTvodPartUrl(String partNb) {
        String partUrl = "";
        // The episode column is compared with the chosen episode id, placed directly into the SQL.
        String sql = "SELECT tvod_part_url FROM tvoditemparts WHERE tvod_item_episode_id = "
                + OTVPApplication.getInstance().getTvodEpisodeId() + " AND tvod_part_nb = ?";
        Cursor C = database.rawQuery(sql, new String[]{String.valueOf(partNb)});

        if (C != null) {
            if (C.getCount() > 0) {
                C.moveToFirst();
                partUrl = C.getString(C.getColumnIndex("tvod_part_url"));
            }
            C.close();
        }
        return partUrl;
    }

    /**
     * Reads the tvod flag that saveChannel sets from the text true. Returns false for an unknown
     * channel, or when getChannelById returns null because the handle is null.
     */
    public static boolean isTvodChannel(String channelId) {
        boolean result = false;
        Cursor C = getChannelById(channelId);

        if (C != null) {
            if (C.getCount() > 0) {
                if (C.getInt(C.getColumnIndex("tvod")) == 1) {
                    result = true;
                }
            }
            C.close();
        }
        return result;
    }

    /**
     * Returns an empty string for an unknown programme id.
     */
    public static String getTvodProgramTitle(int id) {
        String result = "";
        Cursor C = database.rawQuery("SELECT tvod_program_title FROM tvodprograms WHERE tvod_program_id = " + id, null);
        if (C != null) {
            if (C.getCount() > 0) {
                C.moveToFirst();
                result = C.getString(C.getColumnIndex("tvod_program_title"));
            }
            C.close();
        }
        return result;
    }

    /**
     * Returns the image URL already rewritten by buildImageUrl in saveTvodProgram, or an empty
     * string for an unknown id.
     */
    public static String getTvodProgramImageUrl(int id) {
        String result = "";
        Cursor C = database.rawQuery("SELECT tvod_program_image_url FROM tvodprograms WHERE tvod_program_id = " + id, null);
        if (C != null) {
            if (C.getCount() > 0) {
                C.moveToFirst();
                result = C.getString(C.getColumnIndex("tvod_program_image_url"));
            }
            C.close();
        }
        return result;
    }

    /**
     * Sums the lengths of every part of the item for the current episode. Each length is parsed as
     * an int, so a non-numeric value throws. Example: parts of 600 and 900 give 1500.
     */
    public static int getTvodItemTotalLength(int itemId) {
        int result = 0;
        Cursor C = database.rawQuery("SELECT tvod_part_length FROM tvoditemparts WHERE tvod_item_id = "
                + itemId + " AND tvod_item_episode_id = " + OTVPApplication.getInstance().getTvodEpisodeId(), null);

        if (C != null) {
            if (C.getCount() > 0) {
                C.moveToFirst();
                do {
                    result += Integer.valueOf(C.getString(C.getColumnIndex("tvod_part_length")));
                } while (C.moveToNext());
            }
            C.close();
        }

        return result;
    }

    public static int getTvodPartsLength(int itemId, int nbOfParts) {
        // sum the lengths of the first nbOfParts parts of the item
        int result = 0;
        // No ORDER BY is given, so the first parts are taken in the order SQLite returns them.
        // Example: lengths 600, 900 and 300 with nbOfParts 2 give 1500. A count beyond the rows
        // stops at the last row, and 0 or a negative count gives 0.
        Cursor C = database.rawQuery("SELECT tvod_part_length FROM tvoditemparts WHERE tvod_item_id = "
                + itemId + " AND tvod_item_episode_id = " + OTVPApplication.getInstance().getTvodEpisodeId(), null);

        if (C != null) {
            if (C.getCount() > 0) {
                C.moveToFirst();
                for (int i = 0; i < nbOfParts; i++) {
                    if (!C.isAfterLast()) {
                        result += Integer.valueOf(C.getString(C.getColumnIndex("tvod_part_length")));
                        C.moveToNext();
                    }
                    else {
                        break;
                    }
                }
            }
            C.close();
        }
        return result;
    }

    /**
     * Builds a ProgramInfo from the channel's legal mention; returns null when there is none.
     */
    public static ProgramInfo getLegalMention(int channelId) {
        ProgramInfo result = null;
        String sql = "SELECT * FROM legalmentions WHERE tvod_channel_id = " + channelId;
        Cursor C = database.rawQuery(sql, null);

        if (C != null) {
            if (C.getCount() > 0) {
                C.moveToFirst();

                String link = C.getString(C.getColumnIndex("tvod_legal_mention_link"));
                String linkName = C.getString(C.getColumnIndex("tvod_legal_mention_link_name"));
                String copyright = C.getString(C.getColumnIndex("tvod_legal_mention_copyright"));
                String content = C.getString(C.getColumnIndex("tvod_legal_mention_link_content"));

                C.close();

                result = new ProgramInfo(channelId, link, linkName, copyright, content);
            }
            else {
                C.close();
            }
        }
        return result;
    }

    /**
     * Removes the item's rows from tvoditems and its parts from tvoditemparts. Recommendations and
     * last-modified rows stay in place.
     */
    public static void deleteTvodItem(int itemId) {
        String whereClause = "tvod_item_id='" + String.valueOf(itemId) + "'";

        database.delete("tvoditems", whereClause, null);
        database.delete("tvoditemparts", whereClause, null);
    }

    public static Cursor getTvodChannelByIntId(int channelId) {
        Cursor C = database.rawQuery("SELECT * FROM tvodchannels WHERE tvod_channel_id = " + channelId, null);
        if (C != null && C.getCount() > 0)
            C.moveToFirst();
        return C;
    }

    /**
     * Returns every row saved for one item id in insertion order, one per saveTvodItem call.
     */
    public static Cursor getTvodItems(int programId) {
        Cursor C = database.rawQuery("SELECT DISTINCT * FROM tvoditems WHERE tvod_item_id = " + programId + " ORDER BY _id", null);
        if (C != null && C.getCount() > 0)
            C.moveToFirst();
        return C;
    }

    /**
     * Matches the argument against tvod_item_id and returns the first row's base URL, or an empty
     * string.
     */
    public static String getTvodBaseUrl(String channelId) {
        String baseUrl = "";
        Cursor C = database.rawQuery("SELECT tvod_base_URL FROM tvoditems WHERE tvod_item_id = ?", new String[]{String.valueOf(channelId)});
        if (C != null) {
            if (C.getCount() > 0) {
                C.moveToFirst();
                baseUrl = C.getString(C.getColumnIndex("tvod_base_URL"));
            }
            C.close();
        }
        return baseUrl;
    }

    /**
     * Same lookup as getTvodBaseUrl, reading the Wi-Fi base URL column instead.
     */
    public static String getTvodBaseUrlWifi(String channelId) {
        String baseUrlWifi = "";
        Cursor C = database.rawQuery("SELECT tvod_base_URL_WIFI FROM tvoditems WHERE tvod_item_id = ?", new String[]{String.valueOf(channelId)});
        if (C != null) {
            if (C.getCount() > 0) {
                C.moveToFirst();
                baseUrlWifi = C.getString(C.getColumnIndex("tvod_base_URL_WIFI"));
            }
            C.close();
        }
        return baseUrlWifi;
    }

    /**
     * Returns true when the channel has an option whose subscription type is PAYX and that also
     * has a channeloptions row; the same code must be present in all three tables.
     */
    public static boolean hasPaidOption(String channelId) {
        boolean result = false;
        String query = "SELECT * FROM channeloptions,options,subscriptions WHERE channeloptions.code = options.code " +
                "AND options.chaineId=? " +
                "AND subscriptions.embAppOptCode = options.code " +
                "AND subscriptions.optType = 'PAYX'";
        Cursor C = database.rawQuery(query, new String[]{String.valueOf(channelId)});

        if (C != null) {
            if (C.getCount() > 0) {
                result = true;
            }
        }
        C.close();
        return result;
    }

    /**
     * Returns null when the programme has no stored last-modified value; with several rows the
     * first is read.
     */
    public static String getTvodLastVodUpdate(long programId) {
        String result = null;
        Cursor C = database.rawQuery("SELECT lastVodUpdate FROM tvodDetailsLastMod WHERE tvod_program_id = " + programId, null);

        if (C != null) {
            if (C.getCount() > 0) {
                C.moveToFirst();
                result = C.getString(C.getColumnIndex("lastVodUpdate"));
            }
            C.close();
        }
        return result;
    }

    /**
     * The delete and the insert are separate statements run outside any transaction.
     */
    public static void saveTvodLastMod(long programId, String lastVodUpdate) {
        ContentValues values = new ContentValues();

        values.put("tvod_program_id", programId);
        values.put("lastVodUpdate", lastVodUpdate);
        // tvod_program_id is not unique, so the earlier rows for the program are deleted before
        // the new one is added.
        database.delete("tvodDetailsLastMod", "tvod_program_id = ?", new String[] { String.valueOf(programId) });
        // With no unique column supplied, replace acts here as a plain insert.
        database.replace("tvodDetailsLastMod", null, values);
    }
}
