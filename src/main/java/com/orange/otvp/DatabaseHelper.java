/*
 * Creates and upgrades the app's SQLite database of nineteen tables, for EPG programmes, channels,
 * configuration, options, alerts, subscriptions and TVOD content. onCreate builds every table.
 * onUpgrade drops them all and calls onCreate again, so any version change discards all stored
 * data instead of migrating it. The two table lists must stay in step.
 */
package com.orange.otvp;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

final class DatabaseHelper
  extends SQLiteOpenHelper
{
  DatabaseHelper(Context context, String name)
  {
    // Schema version 38. Opening an existing database with a different stored version runs
    // onUpgrade. The null factory selects the default cursor.
    super(context, name, null, 38);
    if (AppPreferences.getInstance().isLoggingEnabled()) {
      Log.d("DatabaseHelper", "DatabaseHelper");
    }
  }
  
  public final void onCreate(SQLiteDatabase db)
  {
    // Rows are keyed only by the autoincrement _id. chaineId and id carry no unique constraint, so
    // the schema does not reject duplicate programmes.
    db.execSQL("CREATE TABLE epg(_id integer primary key autoincrement,chaineId long,id long,title text,description text,category text,level integer,duration_int integer,startTimeTotalInt long,endTimeTotalInt long,date text,programType integer,broadcastRights text)");
    
    // Keyed by the date text, so there is at most one status row per date.
    db.execSQL("CREATE TABLE epgstatus(date text primary key,lastModifiedSince text,lastQueriedSince long)");
    
    // _id is a plain primary key without autoincrement, so the caller chooses the row id.
    db.execSQL("CREATE TABLE config(_id integer primary key,date text,time text,gmt text,clockSyncIntMins integer,deviceSyncIntMins integer,iso text,epgTonightProgramsStartTime text,wapPortalUrl text,epgServerUrl text,statEnablerUrl text,statFrequency text,settingEnablerUrl text,optionEnablerUrl text,paymentEnablerUrl text,vodEnablerUrl text,interactiveServicesUrl text,aboutText text,parentalControlEnablerUrl text,applicationUpdateVersion text,applicationUpdateUrl text,pvUpdateUrl text,pcUrl text,machbluePlayerUpdateUrl text,spVersion text,spFrequency text,epgSubst text,lastEpgUpdate integer,lastVodUpdate text)");
    
    // chaineId is unique, so inserting the same channel twice hits a constraint conflict.
    db.execSQL("CREATE TABLE chaines(_id integer primary key autoincrement,orangeCornerUrl text,logoBaseUrl text,baseUrl text,chaineId long unique,chaineName text,chaineShort text,chaineLevel text,chaineHidden integer,chaineActive integer,chaineSubscribed integer,noEpg integer,tvod integer,rtspUseBase text,rtspUrl text,logoUrl text,logoExt text,iconpath text,lastEpgUpdate integer,baseUrlWifi text,wifi integer,grey integer,epgText text)");
    
    // The composite key lets one theme be linked to many channels, but only once per channel.
    db.execSQL("CREATE TABLE thematiques(thematiqueId integer,chaineId integer,thematiqueName text,primary key(thematiqueId,chaineId))");
    
    db.execSQL("CREATE TABLE options(chaineId integer,code text,primary key(chaineId,code))");
    
    // The code column is unique, so each option code has a single row.
    db.execSQL("CREATE TABLE useroptions(_id integer primary key autoincrement,code text unique,optStats text,optShortDesc text)");
    
    db.execSQL("CREATE TABLE channeloptions(_id integer primary key autoincrement,startD text,startH text,endD text,endH text,name text,code text unique,access text,subId integer)");
    
    db.execSQL("CREATE TABLE screens(_id integer primary key autoincrement,level integer unique,channelWarning text)");
    
    // The alert id is unique, separate from the autoincrement _id.
    db.execSQL("CREATE TABLE alert(_id integer primary key autoincrement,id integer unique,date text,deactivate integer,showOrangeCornerTitle integer,title text,message text,link text,rate integer,button1text text,button1type integer,button2text text,button2type integer)");
    
    db.execSQL("CREATE TABLE subscriptions(_id integer primary key autoincrement,embAppOptCode text unique,optStats text,optPrice text,optId text,optLegal text,optShortDesc text,optLongDesc text,optType text)");
    
    db.execSQL("CREATE TABLE myaccessrights(_id integer primary key autoincrement,respstatus text,message text)");
    
    db.execSQL("CREATE TABLE tvodchannels(_id integer primary key autoincrement,tvod_channel_id integer unique,tvod_channel_title text,tvod_channel_color text,tvod_channel_image_url text,tvod_channel_image_url_square_small text,tvod_channel_image_url_square_large text,tvod_channel_image_url_ratio text)");
    
    db.execSQL("CREATE TABLE tvodprograms(_id integer primary key autoincrement,tvod_program_id integer unique,tvod_channel_id integer,tvod_program_title text,tvod_program_image_url text)");
    
    db.execSQL("CREATE TABLE legalmentions(_id integer primary key autoincrement,tvod_channel_id integer unique,tvod_legal_mention_link text,tvod_legal_mention_link_content text,tvod_legal_mention_link_name text,tvod_legal_mention_copyright text)");
    
    db.execSQL("CREATE TABLE tvoditems(_id integer primary key autoincrement,tvod_item_id integer,tvod_base_URL text,tvod_base_URL_WIFI text,tvod_episode_id text,tvod_item_title text,tvod_program_url text,tvod_item_date_start text,tvod_item_date_end text,tvod_item_length text,tvod_item_image_url text,tvod_item_image_ratio text)");
    
    db.execSQL("CREATE TABLE tvoditemparts(_id integer primary key autoincrement,tvod_item_id integer,tvod_item_episode_id text,tvod_part_nb text,tvod_part_url text,tvod_part_length text)");
    
    // tvod_rec_id is unique across the whole table, so a given recommendation can be stored
    // against only one item.
    db.execSQL("CREATE TABLE tvoditemrecommendations(_id integer primary key autoincrement,tvod_item_id integer,tvod_rec_id integer unique)");
    
    // tvod_program_id has no unique constraint, so several rows per programme can exist.
    db.execSQL("CREATE TABLE tvodDetailsLastMod(_id integer primary key autoincrement,tvod_program_id integer,lastVodUpdate text)");
    if (AppPreferences.getInstance().isLoggingEnabled()) {
      Log.d("DatabaseHelper", "onCreate exit");
    }
  }
  
  /**
   * Runs for any version mismatch that reaches it, whatever oldVersion and newVersion are, and
   * keeps no data.
   */
  public final void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
  {
    if (AppPreferences.getInstance().isLoggingEnabled()) {
      Log.w(TvDatabase.TAG, "Upgrading database from version " + oldVersion + " to " + newVersion + ", which will destroy all old data");
    }
    // IF EXISTS keeps the drop from failing when a table was absent in the older schema.
    db.execSQL("DROP TABLE IF EXISTS epg");
    db.execSQL("DROP TABLE IF EXISTS epgstatus");
    db.execSQL("DROP TABLE IF EXISTS config");
    db.execSQL("DROP TABLE IF EXISTS chaines");
    db.execSQL("DROP TABLE IF EXISTS thematiques");
    db.execSQL("DROP TABLE IF EXISTS options");
    db.execSQL("DROP TABLE IF EXISTS channeloptions");
    db.execSQL("DROP TABLE IF EXISTS screens");
    db.execSQL("DROP TABLE IF EXISTS useroptions");
    db.execSQL("DROP TABLE IF EXISTS alert");
    db.execSQL("DROP TABLE IF EXISTS subscriptions");
    db.execSQL("DROP TABLE IF EXISTS myaccessrights");
    db.execSQL("DROP TABLE IF EXISTS tvodchannels");
    db.execSQL("DROP TABLE IF EXISTS tvodprograms");
    db.execSQL("DROP TABLE IF EXISTS legalmentions");
    db.execSQL("DROP TABLE IF EXISTS tvoditems");
    db.execSQL("DROP TABLE IF EXISTS tvoditemparts");
    db.execSQL("DROP TABLE IF EXISTS tvoditemrecommendations");
    db.execSQL("DROP TABLE IF EXISTS tvodDetailsLastMod");
    // The CREATE statements have no IF NOT EXISTS, so a table created there but missing from the
    // drop list would make this call fail.
    onCreate(db);
  }
}
