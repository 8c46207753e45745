package com.orange.otvp;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.orange.owtves.R;

import java.util.Arrays;

/**
 * <p>Adapter used to create and fill the episodes list for
 * Video On Demand in the TV Now.</p>
 */
public final class TvodEpisodeAdapter extends ChannelItemView {

    /**
     * List of available Video On Demand episodes for the selected program.
     */
    private Cursor cursor;

    /**
     * Id of the selected program to display associated it's episodes.
     */
    private int channelIndex;

    /**
     * Loads the Video On Demand episodes list.
     * 
     * @param context Application context.
     * @param channelId Selected VOD program id.
     */
    public TvodEpisodeAdapter(Context context, final int channelId) {
        super(context);
        channelIndex = channelId;
    }

    @Override
    public void closeDatabase() {
        if (cursor != null && !cursor.isClosed()) {
            cursor.close();
        }
        super.closeDatabase();
    }

    @Override
    public View getView(final int position, final View view, final ViewGroup parent) {
        View currentView = view;
        final String title, episodeId;
        // Only a recycled view that carries a TvodEpisodeTag came from the episode layout. Any
        // other view is dropped, so a fresh one is inflated below.
        if (currentView == null || !(currentView.getTag() instanceof TvodEpisodeTag)) {
            currentView = null;
        }
        if (currentView == null) {
            currentView = inflater.inflate(R.layout.list_item_tvod_episode, parent, false);
        }
        // Returns an empty row when the cursor is missing or closed, or has no row at this
        // position. That includes the extra row that getCount adds when showLegalRow is set.
        if (currentView != null && cursor != null && !cursor.isClosed() && cursor.moveToPosition(position)) {
            // channelIndex holds the program id given to the constructor, and its channel is
            // looked up again on every bind.
            int currentChannelId = TvDatabase.getTvodProgramChannelId(channelIndex);

            loadChannelState(currentChannelId);

            title = cursor.getString(cursor.getColumnIndex("tvod_item_title"));
            episodeId = cursor.getString(cursor.getColumnIndex("tvod_episode_id"));
            TvodEpisodeTag newTag = new TvodEpisodeTag();
            newTag.title = title;
            newTag.episodeId = episodeId;
            currentView.setTag(newTag);

            TextView tvodTitle = (TextView) currentView.findViewById(R.id.tvod_episode_title);
            tvodTitle.setText(title);
            
            // On tablets, a channel listed in tvod_custom_channels takes the color at the same
            // index in tvod_custom_font_colors, so the two arrays must stay aligned and the same
            // length.
            if(DeviceUtils.isTablet(context)) {
                String[] customChannels = context.getResources().getStringArray(R.array.tvod_custom_channels);
                if(Arrays.asList(customChannels).contains(String.valueOf(getChannelId()))) {
                    String[] fontColors = context.getResources().getStringArray(R.array.tvod_custom_font_colors);
                    tvodTitle.setTextColor(Color.parseColor(fontColors[Arrays.asList(customChannels).indexOf(String.valueOf(getChannelId()))]));
                }
            }
            
            int maxRetries = OTVPApplication.getInstance().getTvodProgramId();
            TvDatabase.getTvodProgramImageUrl(maxRetries);

            Cursor channelCursor = TvDatabase.getTvodChannelByIntId(currentChannelId);
            String channel_name = null;
            if (channelCursor != null && channelCursor.getCount() > 0) {
                channel_name = channelCursor.getString(channelCursor
                        .getColumnIndexOrThrow("tvod_channel_title"));
                if (channel_name != null) {
                    EventHandler.getInstance().sendTitle(channel_name);
                }
            }
            // The channel cursor is closed whether or not it had rows, so each bind opens and
            // releases one query.
            if (channelCursor != null) {
                channelCursor.close();
            }
        } else {
            currentView = inflater.inflate(R.layout.list_item_tvod_episode, parent, false);
        }
        return currentView;
    }

    @Override
    public int getCount() {
        if (cursor != null && !cursor.isClosed()) {
            // One extra row is reserved when showLegalRow is set.
            return showLegalRow ? cursor.getCount() + 1 : cursor.getCount();
        } else {
            return 0;
        }
    }

    @Override
    public Object getItem(final int position) {
        return position;
    }

    @Override
    public long getItemId(final int position) {
        return position;
    }

    @Override
    public boolean hasStableIds() {
        return true;
    }

    @Override
    public void refresh() {
        if (database != null) {
            // A new query runs only when there is no open cursor. Otherwise the existing rows are
            // just redisplayed.
            if (cursor == null || cursor.isClosed()) {
                cursor = TvDatabase.getTvodItems(channelIndex);
                dataChanged = true;
            }
            notifyDataSetChanged();
        }
    }

}
