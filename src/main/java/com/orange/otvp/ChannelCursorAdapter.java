package com.orange.otvp;

import android.content.Context;
import android.database.Cursor;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;

import com.orange.owtves.R;

/**
 * Adapter for channel grid view
 */
public final class ChannelCursorAdapter extends CachedAdapter
{

	/** Database cursor */
	private Cursor cursor;
	/** Selected channel */
	int selectedIndex;
	/** Icon width */
	private final int iconWidth;
	/** Icon height */
	private final int iconHeight;
	

	/**
	 * ChannelCursor adapter constructor
	 * 
	 * @param context   the context
	 */
	public ChannelCursorAdapter(Context context)
	{
		super(context);
		iconWidth = context.getResources().getDimensionPixelSize(R.dimen.channel_icon_width);
		iconHeight = context.getResources().getDimensionPixelSize(R.dimen.channel_icon_height);
	}

	/**
	 * Close the cursor and the database
	 */
	@Override
	public final void closeDatabase()
	{
		if (cursor != null && !cursor.isClosed())
		{
			cursor.close();
		}
		super.closeDatabase();
	}

	/**
	 * Get the number of channels in the grid
	 * 
	 * @return the channel count in DB
	 */
	@Override
	public final int getCount()
	{
		// Zero when no cursor is loaded or it has been closed, so the grid shows nothing instead
		// of failing.
		return cursor != null && !cursor.isClosed()?cursor.getCount():0;
	}
	
	/**
	 * Remember the position and return it as the item
	 * 
	 * @return the position
	 */
	@Override
	public final Object getItem(int position)
	{
		// Side effect: every lookup records the position as the selected index.
		return selectedIndex = position;
	}
	
	/**
	 * Remember the position and return it as the item identifier
	 * 
	 * @return the position
	 */
	@Override
	public final long getItemId(int position)
	{
		return selectedIndex = position;
	}

	/**
	 * Construct an instance of LogoImageView
	 * 
	 * @param position  the index of the item
	 * @param convertView  the recycle view
	 */
	@Override
	public final View getView(int position, View convertView, ViewGroup parent)
	{
		
		LogoImageView imageView;
		// A recycled view is reused only if it is a LogoImageView. New views get the fixed icon
		// size and the frame background.
		if (convertView != null &&
			convertView instanceof LogoImageView)
		{
			imageView = (LogoImageView)convertView;
		}
		else
		{
			imageView = new LogoImageView(context);
			imageView.setLayoutParams(new AbsListView.LayoutParams(iconWidth, iconHeight));
			imageView.setBackgroundResource(R.drawable.otvp_icon_frames);
		}
		
		if (cursor != null &&
			!cursor.isClosed() &&
			cursor.moveToPosition(position))
		{

			final String path =
				cursor.getString(
					cursor.getColumnIndexOrThrow("iconpath"));
			
			if (path != null && path.length() > 0)
			{
				
				// The icon is dimmed for any non-zero grey value.
				boolean hightLight = false;
				boolean grey = cursor.getInt(
					cursor.getColumnIndexOrThrow("grey")) != 0;
				if (cursor.getInt(
					cursor.getColumnIndexOrThrow("grey")) == 1)
				{
					
					hightLight = true;
					
				}
				
				// The channel counts as subscribed only when chaineSubscribed is exactly 1.
				imageView.loadImage(
					cursor.getInt(
						cursor.getColumnIndexOrThrow("chaineSubscribed")) == 1, 
					path, 
					grey || hightLight);
				
			}

			ChannelTag lTag = null;
			// The tag is created once per view and then reused, so a recycled view carries the id
			// and name of its current row.
			if (imageView.getTag() == null)
			{
				lTag = new ChannelTag(this);
			}
			else
			{
				lTag = ((ChannelTag)imageView.getTag());
			}
			 
			lTag.channelId = cursor.getInt(cursor.getColumnIndexOrThrow("chaineId"));
			lTag.channelName = cursor.getString(cursor.getColumnIndexOrThrow("chaineName"));
			imageView.setTag(lTag);

		}
		
		return imageView;
	}
	


	/**
	 * Measure the width of a single grid item
	 * 
	 * @return measured width of the channel grid item
	 */
	public final int measureWidth(ViewGroup root)
    {
    	
		// Builds a view for row 0 and measures it with unspecified constraints to get its natural
		// width. With an empty cursor the view is created but left unbound.
		View channelView = getView(0, null, root);
        channelView.measure(View.MeasureSpec.makeMeasureSpec(0,  View.MeasureSpec.UNSPECIFIED), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        return channelView.getMeasuredWidth();
        
    }

	/**
	 * Fill the adapter with channels
	 * 
	 * @param tuneCommand the command line used to filter channels to be displayed
	 */
	public final void loadChannels(String tuneCommand, boolean showSubscribedOnly)
	{
		// Does nothing while no database is open. The old cursor is closed before it is replaced,
		// and a non-empty tuneCommand takes precedence over showSubscribedOnly.
		if (database != null)
		{
			if (cursor != null &&
				!cursor.isClosed())
			{
				cursor.close();
			}
			if (tuneCommand != null &&
				tuneCommand.length() > 0)
			{
				cursor = database.getChannelsByOption(tuneCommand);
			}
			else if (showSubscribedOnly)
			{
				cursor = database.getSubscribedChannels();
			}
			else
			{
				cursor = database.getVisibleChannels();
			}
			dataChanged = true;
			
		}
	}

	/**
	 * Find the position of a channel in the grid from its identifier
	 * 
	 * @param channelIds   identifier used to search the channel
	 * 
	 * @return position of the channel in the grid
	 */
	public final int findChannelPosition(String channelIds)
	{


		// Compares chaineId as a string with channelIds and returns the first matching row.
		// Returns -1 on no match or with no open cursor. Moves the cursor as a side effect.
		if (cursor != null &&
			!cursor.isClosed())
		{
			cursor.moveToFirst();
			final int count = cursor.getCount();
			final int columnIndex = cursor.getColumnIndexOrThrow("chaineId");
			for (int i = 0; i < count; i++)
			{
				if (cursor.getString(columnIndex).equals(channelIds))
				{
					return i;
				}
				cursor.moveToNext();
			}
		}
		return -1;
				
	}

	/**
	 * Filter the channels of the grid with a thematic command
	 * 
	 * @param tuneCommand  the command line used to filter channels to be displayed
	 */
	public final void filterChannels(String tuneCommand)
	{

		if (database != null)
		{
			if (cursor != null &&
				!cursor.isClosed())
			{
				cursor.close();
			}
			
			// A null or empty command resets the grid to all visible channels.
			if (tuneCommand != null &&
			    tuneCommand.length() > 0)
			{
				cursor = database.getChannelsByThematique(
					database.getThematiqueId(tuneCommand));
			}
			else
			{
				cursor = database.getVisibleChannels();
			}
			dataChanged = true;
		}
	}
	
}
