package com.orange.otvp;

import android.content.Context;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.orange.otvp.epg.Density;
import com.orange.owtves.R;

/**
 * The adapter used to display simple texts in a list.
 */
public final class TextItemAdapter extends BaseAdapter {
	/**
	 * The textIds of the texts to display. May be null.
	 */
	private int[] textIds;

	/**
	 * The texts to display. May be null.
	 */
	private Object[] texts;

	/**
	 * Matched to textIds by position; icons are only shown when textIds are used, not with texts.
	 */
	private int[] iconIds; 

	/**
	 * The layout used to display one text item.
	 */
	private final int layoutRes;

	/**
	 * The id of the view in which the text string is displayed.
	 */
	private final int titleViewId;

	/**
	 * Helps creating views.
	 */
	private LayoutInflater inflater;
	
	private Context context;

	/**
	 * Used to create an adapter.
	 */
	public TextItemAdapter(final Context context) {
		this.context = context;
		layoutRes = R.layout.otvp_text_item;
		titleViewId = R.id.text_item_title;
		inflater = LayoutInflater.from(context);
	}

	/**
	 * Does nothing.
	 */
	public static void noOp() {
	}

	/**
	 * true if the item isEnabled
	 */
	private boolean enabled = false;

	/**
	 * Sets the int array of the texts to display.
	 *
	 * @param textIds
	 *            The texts to display
	 */
	public final void setTextIds(final int[] textIds) {
		// Setting one source clears the other, so texts and textIds are never both set.
		this.textIds = textIds;
		texts = null;
	}

	public final void setIconIds(final int[] iconIds) {
		this.iconIds = iconIds;
	}

	@Override
	public final View getView(final int position, final View convertView, final ViewGroup parent) {
		final View layout = convertView == null ? inflater.inflate(layoutRes, parent, false) : convertView;
		layout.findViewById(R.id.text_item_icon).setVisibility(View.GONE);
		// texts take precedence over textIds when both could apply.
		if (texts != null && texts.length > position) {
			((TextView) layout.findViewById(titleViewId)).setText(texts[position].toString());
			if (DeviceUtils.isTablet(context)) {
				((TextView) layout.findViewById(titleViewId)).setTextSize(TypedValue.COMPLEX_UNIT_PX, Density.getInstance().dpToPx(20.0F));
			}
		} else {
			if (textIds != null && textIds.length > position) {
				((TextView) layout.findViewById(titleViewId)).setText(textIds[position]);
				if (DeviceUtils.isTablet(context)) {
					((TextView) layout.findViewById(titleViewId)).setTextSize(TypedValue.COMPLEX_UNIT_PX, Density.getInstance().dpToPx(20.0F));
				}
			}

			if (iconIds != null && iconIds.length > position) {
				Integer iconId = Integer.valueOf(iconIds[position]);
				ImageView iconView = (ImageView) layout.findViewById(R.id.text_item_icon);
				iconView.setImageResource(iconId);
				iconView.setVisibility(View.VISIBLE);
			}
		}

		return layout;
	}

	@Override
	public final int getCount() {
		// Zero rows when neither source is set.
		return textIds != null ? textIds.length : texts != null ? texts.length : 0;
	}

	@Override
	public final Object getItem(final int position) {
		// Returns the resource id as an Integer for textIds, the object for texts, or null when
		// neither is set.
		return textIds != null ? Integer.valueOf(textIds[position]) : texts != null ? texts[position] : null;
	}

	@Override
	public final long getItemId(final int position) {
		// Rows built from texts all get id 0.
		return textIds != null ? textIds[position] : 0L;
	}

	/**
	 * Sets the array of the texts to display.
	 *
	 * @param texts
	 *            The texts to display
	 */
	public final void setTexts(final Object[] texts) {
		this.texts = texts;
		textIds = null;
	}
}
