package com.orange.otvp;

import android.content.Context;
import android.database.Cursor;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.orange.owtves.R;

import java.util.HashMap;
import java.util.Map;

/**
 * Channel list adapter.
 */
public final class ChannelListAdapter extends CachedAdapter {
    /** TVoD group id. */
	private int groupId = -1;

    /** Hold the channel states in order to retrieve them easily. */
	private Map channelStates = new HashMap();

    /** Hold the results returned in the database query. */
	private Cursor cursor;

    /**
     * Constructor setting the context.
     *
     * @param applicationContext the context
     */
	public ChannelListAdapter(final Context applicationContext) {
		super(applicationContext);
	}

    /**
     * Set the group id used to filter the channels.
     *
     * @param gid group id
     */
    public final void setGroupId(final int gid) {
        // -1 loads all TVoD channels on the next reload; any other value filters by that group id.
        groupId = gid;
    }

    /**
     * Reload the list of Tvod channels.
     *
     */
    public final void reload() {
        if (database != null) {
            // Closing first means the check below always finds the cursor null or closed, so a
            // fresh query runs.
            if ((cursor != null) && (!cursor.isClosed())) {
                cursor.close();
            }
            refreshIfChanged();
            if ((cursor == null) || (cursor.isClosed())) {
                // Get channels
                if (groupId != -1) {
                    cursor = database.getTvodChannelByIntId(groupId);
                } else {
                    cursor = database.getTvodChannels();
                }
                dataChanged = true;
            }

            // Store in a cache the state of each channel
            final Cursor channelCursor = database.getTvodChannelsWithChannels();
            // On an empty result, isAfterLast is already true, so the loop body never runs.
            channelCursor.moveToFirst();
            while (!channelCursor.isAfterLast()) {
                final int currentChannelId = channelCursor.getInt(
                        channelCursor.getColumnIndex("chaineId"));
                final ChannelState state = new ChannelState(this);
                state.grey = channelCursor.getInt(
                        channelCursor.getColumnIndex("grey")) == 1;
                state.subscribed = channelCursor.getInt(
                        channelCursor.getColumnIndex("chaineSubscribed")) == 1;
                channelStates.put(currentChannelId, state);

                channelCursor.moveToNext();
            }
            channelCursor.close();
        }
        // Observers are notified even when no database is set.
        notifyDataSetChanged();
    }

    /**
     * Retrieve the number of results fetched from the database.
     *
     * @return number of results, 0 if cursor is null or closed
     */
	@Override
	public final int getCount() {
		int size = 0;
		if ((cursor != null) && (!cursor.isClosed())) {
			size = cursor.getCount();
		} 
		return size;
	}

    /**
     * Retrieve an item at a given position.
     *
     * @param position list position
     * @return Always null
     */
	@Override
	public final Object getItem(final int position) {
		return null;
	}

    /**
     * Retrieve the unique id of the item.
     *
     * @param position list position
     * @return Always 0
     */
	@Override
	public final long getItemId(final int position) {
		return 0;
	}

    /**
     * Rubber stamping method, old view is reused.
     *
     * @param position list position
     * @param convertView old view reused
     * @param parent root parent
     */
    @Override
    public final View getView(final int position, final View convertView, final ViewGroup parent) {
        View view = null;

        if (convertView != null) {
            view = convertView;
        }

        // If no existing view was reused
        if (view == null) {
            // Use the list item layout and set channel name
            view = inflater.inflate(R.layout.list_item_tvod_channel, parent, false);
        }

        // Find if the cursor was not closed and the position is correct
        if ((cursor != null) && !cursor.isClosed() && cursor.moveToPosition(position)) {               

            // Retrieve the image URL of the channel (square item small in list)
            final String imageURL = cursor.getString(cursor.getColumnIndexOrThrow(
                    "tvod_channel_image_url_square_small"));

            // A recycled view keeps its ChannelViewHolder tag, so the holder is reused instead of
            // allocated.
            ChannelViewHolder holder = null;
            if (view.getTag() == null) {
                holder = new ChannelViewHolder();
            } else {
                holder = (ChannelViewHolder) view.getTag();
            }

            // A non-numeric tvod_channel_id returns the view unchanged, so a recycled view keeps
            // the previous row's content.
            try {
                // Retrieve channel id
                holder.channelId = Integer.parseInt(cursor.getString(
                        cursor.getColumnIndexOrThrow("tvod_channel_id")));

                // Retrieve channel title
                holder.title = cursor.getString(cursor.getColumnIndexOrThrow(
                        "tvod_channel_title"));
            } catch (final NumberFormatException formatException) {
                return view;
            }

            // In any case save the holder in the view so that it remains "linked" to the content
            view.setTag(holder);

            // Set channel name
            final TextView titleView = (TextView) view.findViewById(R.id.tvod_channel_name);
            if (titleView != null) {
                titleView.setText(holder.title);
            }

            // Every channel in the cursor needs a channelStates entry from the last reload;
            // otherwise reading its flags throws NullPointerException.
            final LogoImageView logoView = (LogoImageView)
                    view.findViewById(R.id.tvod_list_channel_logo);

            // Set channel icon
            logoView.loadImage(((ChannelState) channelStates.get(holder.channelId)).subscribed,
                    imageURL,
                    ((ChannelState) channelStates.get(holder.channelId)).grey);
        }
        // If the cursor is closed or the position is out of range, the view is returned as
        // inflated or recycled, unchanged.
        return view;
    }

    /**
     * Close the cursor.
     */
	@Override
	public final void closeDatabase() {
		// Close cursor if it has not be done yet
		if ((cursor != null) && (!cursor.isClosed())) {
			cursor.close();
		}
		// The cursor is closed before the base class closes the database.
		super.closeDatabase();
	}

    /**
     * Retrieve the channel name at a given position in cursor.
     *
     * @param position list position
     * @return channel title
     */
    public final String getChannelTitle(final int position) {
        // Returns "" when the cursor is missing or closed, or when position is not below the
        // count.
        String title = "";
        // Check all referenced objects exists
        if (cursor != null && !cursor.isClosed() && position < cursor.getCount()) {
            cursor.moveToPosition(position);
            title = cursor.getString(cursor.getColumnIndexOrThrow(
                    "tvod_channel_title"));
        }
        return title;
    }

    /**
     * Retrieve the item index in the cursor from the channel id given in parameter.
     *
     * @param channelId channel id of the channel in the cursor
     * @return channel position in the cursor
     */
    public final int findPositionById(final String channelId) {
        // This moves the shared cursor; getView repositions it with moveToPosition, so that use is
        // unaffected. Ids are compared as exact strings. Returns -1 when no row matches or the
        // cursor is closed.
        if (cursor != null && !cursor.isClosed()) {
            cursor.moveToFirst();
            final int count = cursor.getCount();
            final int idx = cursor.getColumnIndexOrThrow("tvod_channel_id");
            // Walk through the cursor counting each index
            for (int i = 0; i < count; i++) {
                if (cursor.getString(idx).equals(channelId)) {
                    return i;
                }
                cursor.moveToNext();
            }
        }
        return -1;
    }
}
