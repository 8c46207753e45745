package com.orange.otvp;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Color;
import android.graphics.Shader;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.StateListDrawable;
import android.graphics.drawable.shapes.RectShape;
import android.text.TextUtils;
import android.view.View;

import com.orange.owtves.R;

/**
 * Represents an abstract Channel item.
 */
public abstract class ChannelItemView extends CachedAdapter {

    /**
     * Linked Android view.
     */
	protected View view;

    /**
     * Flag indicating that the channel has legal mentions; the adapters then add the legal row
     * after the last item.
     */
    protected boolean showLegalRow;

    /**
     * Catch-up program id of the item.
     */
    protected int programId;

    /**
     * Channel id.
     */
    private int channelId;

    /**
     * Indicates if the channel is grey or not.
     */
    private boolean grey = false;

    /**
     * Indicates if the channel has been subscribed by the user or not.
     */
    private boolean subscribed = false;

    /**
     * Title colour of the item.
     */
    protected int titleColor;

    /**
     * Constructor.
     *
     * @param containerContext The context of the container
     */
	public ChannelItemView(final Context containerContext) {
		// The context goes to CachedAdapter, which supplies the context and database fields used
		// by the methods below.
		super(containerContext);
	}

    /**
     * Set whether the legal-mentions row follows the last item.
     *
     * @param pShowLegalRow true to add the row
     */
    public final void setShowLegalRow(final boolean pShowLegalRow) {
		showLegalRow = pShowLegalRow;
	}

    /**
     * Set the catch-up program id of the item.
     *
     * @param pProgramId program id
     */
    public final void setProgramId(final int pProgramId) {
		programId = pProgramId;		
	}

    /**
     * Retrieve the catch-up program id of the item.
     *
     * @return program id
     */
    public final int getProgramId() {
		return programId;
	}

    /**
     * Load and fetch the channel state (grey / subscribed) according to the channel id.
     *
     * @param tvodChannelId channel id
     */
    public final void loadChannelState(final int tvodChannelId) {
		// channelId stays at its default 0 until this method runs, so buildGradient reads channel
		// 0 if it is called first.
		channelId = tvodChannelId;
		
		// Get subscribed
		boolean subscribedCopy = false;
		// A null cursor or an empty result leaves the flag false, and the cursor is closed either
		// way. getColumnIndexOrThrow throws IllegalArgumentException if the column is absent.
		Cursor cursor = database.getChannelById(Integer.toString(channelId));
		if (cursor != null) {
			if (cursor.getCount() > 0) {
				subscribedCopy = cursor.getInt(cursor.getColumnIndexOrThrow("chaineSubscribed")) == 1;
			}
			cursor.close();
		}
		subscribed = subscribedCopy;
		
		// Get grey
		boolean greyCopy = false;
		// The grey flag comes from a second query on the same id, with the same false default.
		cursor = database.getChannelById(Integer.toString(channelId));
		if (cursor != null) {
			if (cursor.getCount() > 0) {
				greyCopy = cursor.getInt(cursor.getColumnIndexOrThrow("grey")) == 1;
			}
			cursor.close();
		}
		grey = greyCopy;
	}

    /**
     * Retrieve the channel id.
     *
     * @return channel id.
     */
    public final int getChannelId() {
		return channelId;
	}

    /**
     * Set the title colour.
     *
     * @param pTitleColor ARGB colour
     */
    public final void setTitleColor(final int pTitleColor) {
		titleColor = pTitleColor;
	}

    /**
     * Determine if the channel is subscribed by the user or not.
     *
     * @return true, if subscribed, false otherwise
     */
    public final boolean isSubscribed() {
		return subscribed;
	}

    /**
     * Determine if the channel is a grey channel or not.
     *
     * @return true, if grey channel, false otherwise
     */
	public final boolean isGrey() {
		return grey;
	}

    /**
     * Build the StateListDrawable used to highlight a channel in the list.
     *
     * @return StateListDrawable.
     */
	public final StateListDrawable buildSelector() {
		final StateListDrawable stateListDrawable = new StateListDrawable();

		// Add states 
		stateListDrawable.addState(new int[]{
                android.R.attr.state_pressed, android.R.attr.state_enabled },
				context.getResources().getDrawable(R.drawable.list_selector_background_pressed));
		// StateListDrawable uses the first entry whose states all match, so pressed wins over
		// focused, and both win over plain enabled. Keep this order. A disabled item matches no
		// entry and draws no background.
		stateListDrawable.addState(new int[]{
                android.R.attr.state_focused, android.R.attr.state_enabled },
				context.getResources().getDrawable(R.drawable.list_selector_background_focus));
		stateListDrawable.addState(new int[]{ android.R.attr.state_enabled }, buildGradient());
		return stateListDrawable;
	}

    /**
     * Build a designed gradient, according to the channel, for the current channel.
     *
     * @return GradientDrawable used as a background
     */
	private GradientDrawable buildGradient() {
        int gradientEnd = 0xFFC6C6C6;

		// The gradient always runs from this resource color at the top to gradientEnd at the
		// bottom.
		final int gradientStart = context.getResources().getColor(R.color.tvod_gradient_start);
		
		// A database is opened and closed on every call, so each selector build costs one query.
		final TvDatabase db = new TvDatabase(context);
		db.openDatabase("epgdatabase.db");
		String tvodChannelColor = db.getTvodChannelColor(channelId);
		db.closeDatabase();
		
		// With no stored color, the default end color is kept. A stored RRGGBB value becomes
		// #32RRGGBB, an alpha of 0x32 (50 of 255): "FF8800" gives "#32FF8800". It only parses as
		// six hex digits without a leading '#'.
		if (!TextUtils.isEmpty(tvodChannelColor)) {
            // Add an alpha
			tvodChannelColor = "#32" + tvodChannelColor;
			
			// Retrieve color from DB, the default one is kept if it cannot be parsed
			int color = gradientEnd;
			try {
                // Color.parseColor throws IllegalArgumentException on an unknown format, and the
                // end color then keeps its default.
                color = Color.parseColor(tvodChannelColor);
			} catch (Exception ignored) {
				
			}
			
			// Build gradient
			gradientEnd = color;

            return new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[] {
                    gradientStart,
                    gradientEnd
            });
		} else {
            // Build a default gradient
            return new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[] {
                    gradientStart,
                    gradientEnd
            });
        }
	}
	
	/**
	 * Create a bitmap for the legal background. 
	 * @return the tiled legal background drawable
	 */
	public final ShapeDrawable createLegalBackground() {
        // Color 1 and 2
		final int color1 = context.getResources().getColor(R.color.background_tvod_legales1);
		final int color2 = context.getResources().getColor(R.color.background_tvod_legales2);
		
		// Alpha 0-255
		final int alpha = context.getResources().getInteger(R.integer.tvod_legales_alpha);
		
		// Number of colors used in pattern
		final int legalesTiling = context.getResources().getInteger(R.integer.legales_tiling);
		
		// The first legalesTiling / 2 entries (rounded down) take color1 and the rest take color2.
		// For example, 5 gives two color1 pixels then three color2 pixels, and 1 gives only
		// color2. Bitmap.createBitmap rejects a width of 0, so the tiling resource must be at
		// least 1.
		final int [] colors = new int[legalesTiling];
		for (int i = 0; i < legalesTiling; i++) {
			if (i < (legalesTiling / 2)) {
                // First color
				colors[i] = color1;
			} else {
                // Second color
				colors[i] = color2;
			}
		}
		
		// Create bitmap
		final Bitmap bitmap = Bitmap.createBitmap(colors, colors.length, 1, Bitmap.Config.ARGB_8888);
		
		// Create a rect shape
		final ShapeDrawable rectShapeDrawable = new ShapeDrawable(new RectShape());
		// setAlpha takes 0-255 and applies to the whole shape, on top of each color's own alpha.
		rectShapeDrawable.setAlpha(alpha);
		// The bitmap is one pixel high, so repeating it on both axes draws vertical stripes across
		// the shape.
		rectShapeDrawable.getPaint().setShader(new BitmapShader(bitmap,
                Shader.TileMode.REPEAT, Shader.TileMode.REPEAT));
		
		return rectShapeDrawable;
	}

    /**
     * Force the linked view to be refreshed by rebuilding its content.
     */
	public abstract void refresh();
}
