package com.orange.otvp;

import android.content.Context;
import android.database.Cursor;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Gallery;

import com.orange.owtves.R;

/**
 * Adapter for channel carousel view
 */
public class ChannelGalleryAdapter extends CachedAdapter
{
	/** Database cursor */
	private Cursor cursor;
	/** Selected channel in carousel */
	protected int selectedPosition = 0;
	/** Carousel loop */
	private boolean endless = false;
	/** Icon width in carousel */
	protected final int iconWidth;
	/** Icon height in carousel */
	protected final int iconHeight;

	/**
	 * ChannelGalleryAdapter constructor
	 * 
	 * @param context       the context to load string and resources
	 */
	public ChannelGalleryAdapter(Context context)
	{
		super(context);
		iconWidth = context.getResources().getDimensionPixelSize(R.dimen.channel_icon_width);
		iconHeight = context.getResources().getDimensionPixelSize(R.dimen.channel_icon_height);
		endless = false;
	}

	/**
	 * Close the cursor and the channel database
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
	 * Return the number of channels displayed in the carousel
	 * 
	 * @return number of carousel items
	 */
	@Override
	public int getCount()
	{
		// In endless mode, reports Integer.MAX_VALUE items so the carousel appears to loop.
		// wrapPosition maps these indices back onto real rows.
		return cursor != null && !cursor.isClosed() ? endless
				? Integer.MAX_VALUE
				: cursor.getCount() : 0;
	}

	/**
	 * Get the item in the carousel for an index
	 * 
	 * @param position   index of the carousel item
	 * 
	 * @return the index itself
	 */
	@Override
	public Object getItem(int position)
	{
		return position;
	}

	/**
	 * Get the identifier of an item in the carousel from an index
	 * 
	 * @param position   index of the carousel item
	 * 
	 * @return the index itself
	 */
	@Override
	public long getItemId(int position)
	{
		return position;
	}

	/**
	 * Get the view for a specific index. It might or might not create the item
	 * view if no recycle view is passed
	 * 
	 * @param position   index of the carousel item
	 * @param convertView    channel view to be re-used
	 * 
	 * @return view channel view
	 */
	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{

		LogoImageView imageView;
		
		if (convertView != null &&
			convertView instanceof LogoImageView)
		{
			imageView = (LogoImageView)convertView;
		}
		else
		{
			imageView = new LogoImageView(context);
			imageView.setLayoutParams(new Gallery.LayoutParams(iconWidth, iconHeight));
		}
		// The position is wrapped before binding, so any large virtual index maps back to a cursor
		// row.
		bindView(imageView, wrapPosition(position));

		return imageView;
	}

	/**
	 * Read the database entry for a specific index
	 * 
	 * @param imageView   channel image view to be bound
	 * @param position   index of the carousel item
	 */
	protected final void bindView(LogoImageView imageView, int position)
	{
		
		if (cursor != null &&
			!cursor.isClosed() &&
			cursor.moveToPosition(position))
		{
			
			final String path =
				cursor.getString(
					cursor.getColumnIndexOrThrow("iconpath"));
			
			if (path != null && path.length() > 0)
			{
				
				// Any non-zero grey dims the icon. The channel counts as subscribed only when
				// chaineSubscribed is exactly 1.
				boolean grey = cursor.getInt(
					cursor.getColumnIndexOrThrow("grey")) != 0;

				imageView.loadImage(
					cursor.getInt(
						cursor.getColumnIndex("chaineSubscribed")) == 1, 
					path,
					grey);
				
			}
			
			GalleryChannelTag lTag = null;
			// The tag is created once per view and then reused, so a recycled view reflects the
			// row it is bound to now.
			if (imageView.getTag() == null)
			{
				lTag = new GalleryChannelTag(this);
			}
			else
			{
				lTag = ((GalleryChannelTag)imageView.getTag());
			}
			 
			lTag.channelId = cursor.getInt(cursor.getColumnIndexOrThrow("chaineId"));
			lTag.channelName = cursor.getString(cursor.getColumnIndexOrThrow("chaineName"));
			imageView.setTag(lTag);

		}
		
	}


	/**
	 * Load all channels in the database for a specific tune command
	 */
	public final void loadChannels(String tuneCommand, boolean showSubscribedOnly)
	{
		// Does nothing while no database is open. The old cursor is closed first, and a non-empty
		// tuneCommand takes precedence over showSubscribedOnly.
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
	 * Filter the carousel items with a specific thematic command
	 * 
	 * @param tuneCommand   thematic command with the channel filter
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
			
			// A null or empty command falls back to all visible channels.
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
	
	/**
	 * Return a specific channel identifier for an index
	 * 
	 * @param position   index of carousel item
	 * @return channel identifier
	 */
	public final int getChannelId(int position)
	{
		if (cursor != null &&
			!cursor.isClosed())
		{
			// The position is wrapped, so a virtual index lands on a real row. Returns 0 when no
			// cursor is open.
			cursor.moveToPosition(wrapPosition(position));
			return
				cursor.getInt(cursor.getColumnIndexOrThrow("chaineId"));
		}
		return 0;
	}
	
	/**
	 * Return the name of the first channel in the carousel
	 * 
	 * @return name of the first channel of the carousel
	 */
	public final String getFirstChannelName()
	{
		if (cursor != null &&
			!cursor.isClosed())
		{
			// Returns the name at row 0, or an empty string when no cursor is open or it has no rows.
			if (cursor.moveToPosition(wrapPosition(0)))
			{
				return
					cursor.getString(cursor.getColumnIndexOrThrow("chaineName"));
			}
		}
		return "";
	}
	

	/**
	 * Find the position of a channel in the carousel from its identifier
	 * 
	 * @param channelIds   identifier used to search the channel
	 * 
	 * @return position of the channel in the carousel
	 */
	public final int findChannelPosition(String channelIds)
	{

		if (cursor != null &&
			!cursor.isClosed())
		{
			cursor.moveToFirst();
			final int count = cursor.getCount();
			final int columnIndex = cursor.getColumnIndexOrThrow("chaineId");
			// Compares chaineId as a string with channelIds. Moves the cursor as a side effect.
			int position = -1;
			for (int i = 0; i < count; i++)
			{
				if (cursor.getString(columnIndex).equals(channelIds))
				{
					position = i;
					break;
				}
				cursor.moveToNext();
			}
			// In endless mode the match is shifted near the middle of the virtual range, so the
			// user can scroll both ways. The offset is a multiple of the row count, so
			// wrapPosition still maps back to the same row. Example: with 10 rows and a match at
			// 3, (1073741823 / 10) * 10 = 1073741820, giving 1073741823. 1073741823 % 10 = 3.
			if (count != 0 && endless)
			{
				
				position += ((Integer.MAX_VALUE / 2) / cursor.getCount()) * cursor.getCount();
				
			}
			return position;
		
		}
		return -1;
			
	}

	/**
	 * Set the position of the selected item in the carousel
	 * 
	 * @param position   position of the selected carousel item
	 */
	public final void setSelectedPosition(int position)
	{
		this.selectedPosition = position;
	}
	
	/**
	 * Return the position of the selected item in the carousel
	 * 
	 * @return position of the selected carousel item
	 */
	public final int getSelectedPosition()
	{
		return selectedPosition;
	}

	/**
	 * Return the flag indicating the carousel loop
	 * 
	 * @return flag indicating the carousel loop
	 */
	public final boolean isEndless()
	{
		return endless;
	}


	/**
	 * Function used to circularly manage the views needed to be replaced
     * 
     * @param position
     *            Position of the views in the Carousel
     */
	protected final int wrapPosition(int position)
	{
		
		// Maps a virtual index onto a row by modulo, for example 25 with 10 rows gives 5. An empty
		// cursor yields 0, which avoids dividing by zero. The cursor must not be null.
		return
			this.cursor.getCount() > 0?position % this.cursor.getCount():0;
	}
	
}
