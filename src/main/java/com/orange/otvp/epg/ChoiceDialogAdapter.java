/*
 * Renders the rows of the day choice dialog using the platform's single-line dialog item layout.
 * Each row is restyled with the app's text color selector, list background and a 10 dp left
 * padding. The padding goes through DensityHolder, so it scales with screen density.
 */
package com.orange.otvp.epg;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.orange.owtves.R;

/**
 * Adapter class used to display the items of a choice dialog.
 */
final class ChoiceDialogAdapter extends ArrayAdapter<CharSequence> {

    private final Container container;

    ChoiceDialogAdapter(final Container container, final Context context, final CharSequence[] objects) {
        super(context, android.R.layout.select_dialog_item, android.R.id.text1, objects);
        this.container = container;
    }

    @SuppressWarnings("synthetic-access")
    @Override
    public final View getView(final int position, final View convert, final ViewGroup parent) {
        // Recycled rows come back from super.getView, so the styling below is applied on every
        // call. Without that, a reused row could show stale attributes.
        final View view = super.getView(position, convert, parent);
        final TextView tv = (TextView) view.findViewById(android.R.id.text1);
        if(tv != null) {
            tv.setTextColor(container.context.getResources().getColorStateList(R.drawable.otvp_button_color_selector));
            tv.setBackgroundDrawable(container.context.getResources().getDrawable(R.drawable.list_selector_background));
            // Only the left padding changes; the other three sides keep the values the layout
            // already set.
            tv.setPadding(DensityHolder.instance.dpToPx(10.0F), tv.getPaddingTop(), tv.getPaddingRight(), tv.getPaddingBottom());
        }
        return view;
    }
}
