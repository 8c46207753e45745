/*
 * Fills live-channel rows from two database cursors: channelCursor has one row per channel and
 * epgCursor has the current program for all channels. For each row, getView scans epgCursor for
 * that channel, loads the logo, and fills title, schedule, genre, duration and a progress bar, or
 * a no-information text. loadCursors must run while a database is open before any rows appear.
 * closeDatabase closes both cursors before the superclass closes the database.
 */
package com.orange.otvp;

import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.orange.owtves.R;

import java.util.IllegalFormatException;

public final class LiveChannelAdapter
  extends CachedAdapter
{
  private Cursor channelCursor;
  private Cursor epgCursor;
  /**
   * Both intervals are minutes times 60000; for example 5 minutes gives 300000 ms. pastMillis goes
   * to formatHour and futureMillis to getProgressPercent.
   */
  private long pastMillis = 0L;
  private long futureMillis = 0L;
  private Boolean showPlayIcon;
  
  public LiveChannelAdapter(Context context)
  {
    super(context);
    this.pastMillis = (TvDatabase.getClockSyncIntervalMins() * 60000L);
    this.futureMillis = (TvDatabase.getDeviceSyncIntervalMins() * 60000L);
    // On tablets the play icon of each filled row is made INVISIBLE.
    this.showPlayIcon = DeviceUtils.isTablet(context);
  }
  
  @Override
  public final void closeDatabase()
  {
    if ((this.epgCursor != null) && (!this.epgCursor.isClosed())) {
      this.epgCursor.close();
    }
    if ((this.channelCursor != null) && (!this.channelCursor.isClosed())) {
      this.channelCursor.close();
    }
    super.closeDatabase();
  }
  
  @Override
  public final View getView(int position, View convertView, ViewGroup parent)
  {
      // A recycled row view is refilled in place; only a missing one is inflated.
      if (convertView == null) {
        convertView = this.inflater.inflate(R.layout.otvp_live_item, parent, false);
      }
      boolean noInformation;
      // If the cursor is null, closed, or cannot reach position, the view is returned without
      // being filled.
      if ((this.channelCursor != null) && (!this.channelCursor.isClosed()) && (this.channelCursor.moveToPosition(position)))
      {
        if (this.showPlayIcon) {
          convertView.findViewById(R.id.otvp_play_icon).setVisibility(View.INVISIBLE);
        }
        TextView programText = (TextView)convertView.findViewById(R.id.live_program_text);
        TextView durationText = (TextView)convertView.findViewById(R.id.live_duration_text);
        ProgressBar progressBar = (ProgressBar)convertView.findViewById(R.id.live_progress_bar);
        TextView scheduleText = (TextView)convertView.findViewById(R.id.live_schedule_text);
        TextView genreText = (TextView)convertView.findViewById(R.id.live_genre_text);
        int noEpg = this.channelCursor.getInt(this.channelCursor.getColumnIndexOrThrow("noEpg"));
        int channelId = this.channelCursor.getInt(this.channelCursor.getColumnIndexOrThrow("chaineId"));
        // Look for the current program of this channel in the EPG cursor.
        if (noEpg == 1) {
          noInformation = true;
        } else if ((this.epgCursor != null) && (this.epgCursor.moveToFirst()))
        {
          int channelColumn = this.epgCursor.getColumnIndexOrThrow("chaineId");
          // The scan is linear per row, so each getView costs one pass over the EPG rows.
          do
          {
            if (this.epgCursor.getInt(channelColumn) == channelId)
            {
              noInformation = false;
              break;
            }
            noInformation = true;
          } while (this.epgCursor.moveToNext());
        }
        else
        {
          noInformation = true;
        }
        LiveChannelTag tag = new LiveChannelTag();
        tag.channelId = channelId;
        convertView.setTag(tag);
        String iconPath = this.channelCursor.getString(this.channelCursor.getColumnIndexOrThrow("iconpath"));
        // With a null or empty icon path the logo view is left as it is.
        if ((iconPath != null) && (iconPath.length() > 0))
        {
          // grey is true for any nonzero value, but subscribed only for exactly 1.
          boolean grey = this.channelCursor.getInt(this.channelCursor.getColumnIndexOrThrow("grey")) != 0;
          boolean subscribed = this.channelCursor.getInt(this.channelCursor.getColumnIndexOrThrow("chaineSubscribed")) == 1;
          ((LogoImageView)convertView.findViewById(R.id.live_channel_logo)).loadImage(subscribed, iconPath, grey);
        }
        String epgText = this.channelCursor.getString(this.channelCursor.getColumnIndexOrThrow("epgText"));
        // A no-EPG channel with epgText shows its channel name. The other fields are blanked and
        // the bar is made INVISIBLE.
        if ((noEpg == 1) && (!TextUtils.isEmpty(epgText)))
        {
          String channelName = this.channelCursor.getString(this.channelCursor.getColumnIndexOrThrow("chaineName"));
          // A null channel name leaves the text view's previous text.
          if (channelName != null) {
            programText.setText(channelName);
          }
          durationText.setText("");
          genreText.setText("");
          scheduleText.setText("");
          progressBar.setVisibility(View.INVISIBLE);
        }
        else if (noInformation)
        {
          programText.setText(this.context.getText(R.string.str_program_no_information));
          durationText.setText("");
          genreText.setText("");
          scheduleText.setText("");
          progressBar.setVisibility(View.INVISIBLE);
        }
        else
        {
          // epgCursor is still on the row the scan matched for this channel.
          String title = this.epgCursor.getString(this.epgCursor.getColumnIndexOrThrow("title"));
          programText.setText(title);
          long startTime = this.epgCursor.getLong(this.epgCursor.getColumnIndexOrThrow("startTimeTotalInt"));
          String startText = TimeUtils.formatHour(this.context, startTime, this.pastMillis);
          long endTime = this.epgCursor.getLong(this.epgCursor.getColumnIndexOrThrow("endTimeTotalInt"));
          String endText = TimeUtils.formatHour(this.context, endTime, this.pastMillis);
          // The two formatted hours are joined with " > ".
          scheduleText.setText(startText + " > " + endText);
          String category = this.epgCursor.getString(this.epgCursor.getColumnIndexOrThrow("category"));
          genreText.setText(category);
          int duration = this.epgCursor.getInt(this.epgCursor.getColumnIndexOrThrow("duration_int"));
          // duration_int is in seconds: 5400 gives 5400/60/60 = 1 hour and 5400/60%60 = 30
          // minutes.
          String durationString = String.format(this.context.getString(R.string.str_duration_pattern_program_info), new Object[] { Integer.valueOf(duration / 60 / 60), Integer.valueOf(duration / 60 % 60) });
          int progress;
          try
          {
            if (durationString.length() > 0) {
              durationText.setText(String.format(this.context.getString(R.string.str_program_duration, new Object[] { TimeUtils.formatDisplayDuration(this.context, durationString) })));
            } else {
              durationText.setText("");
            }
          }
          catch (IllegalFormatException ignored)
          {
            durationText.setText("");
          }
          // progress is tested for the 0 to 100 range before it is used.
          progress = TimeUtils.getProgressPercent(startTime, endTime, this.futureMillis);
          // A progress outside 0 to 100 makes the bar INVISIBLE.
          if ((progress >= 0) && (progress <= 100))
          {
            progressBar.setProgress(progress);
            progressBar.setVisibility(View.VISIBLE);
          }
          else
          {
            progressBar.setVisibility(View.INVISIBLE);
          }
        }
      }
      return convertView;
  }
  
  @Override
  public final int getCount()
  {
    // A null or closed channel cursor gives an empty list.
    return (this.channelCursor == null) || (this.channelCursor.isClosed()) ? 0 : this.channelCursor.getCount();
  }
  
  @Override
  public final Object getItem(int position)
  {
    return Integer.valueOf(position);
  }
  
  @Override
  public final long getItemId(int position)
  {
    // Ids are positions, so hasStableIds holds only while the cursor order stays the same.
    return position;
  }
  
  @Override
  public final boolean hasStableIds()
  {
    return true;
  }
  
  public final void loadCursors(boolean subscribedOnly)
  {
    // Without an open database, both cursors are left unchanged.
    if (this.database != null)
    {
      if ((this.channelCursor != null) && (!this.channelCursor.isClosed())) {
        this.channelCursor.close();
      }
      // The channel cursor has just been closed if it existed, so this branch always loads a new
      // one, choosing subscribed or visible channels.
      if ((this.channelCursor == null) || (this.channelCursor.isClosed()))
      {
        if (subscribedOnly) {
          this.channelCursor = TvDatabase.getSubscribedChannels();
        } else {
          this.channelCursor = TvDatabase.getVisibleChannels();
        }
        this.dataChanged = true;
      }
      if ((this.epgCursor != null) && (!this.epgCursor.isClosed())) {
        this.epgCursor.close();
      }
      // The EPG cursor is reloaded on every call, so programs that have started since the last
      // load are picked up.
      this.epgCursor = TvDatabase.getCurrentEpgForAllChannels();
      this.dataChanged = true;
    }
  }
  
  /**
   * Returns the row index whose chaineId string equals channelId, or -1 when none matches or the
   * cursor is null or closed. It moves channelCursor; getView repositions it on each call.
   */
  public final int findChannelPosition(String channelId)
  {
    if ((this.channelCursor != null) && (!this.channelCursor.isClosed()))
    {
      this.channelCursor.moveToFirst();
      int count = this.channelCursor.getCount();
      int column = this.channelCursor.getColumnIndexOrThrow("chaineId");
      for (int k = 0; k < count; k++)
      {
        String value = this.channelCursor.getString(column);
        if (value.equals(channelId)) {
          return k;
        }
        this.channelCursor.moveToNext();
      }
    }
    return -1;
  }
}
