package com.orange.otvp;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.orange.owtves.R;

/**
 * <p>Adapter used to display programs with a specific aspect ratio.</p>
 */
public final class RatioProgramAdapter extends ProgramTableAdapter {

    /**
     * Creates the list of VOD programs.
     * 
     * @param context Application context.
     */
    public RatioProgramAdapter(final Context context) {
        super(context);
        // This makes bindView size images from aspectRatio instead of wrapping their height.
        ratioMode = ImageMode.RATIO_DEPENDENT;
    }

    @Override
    public View getView(final int position, final View view, final ViewGroup parent) {
        // Unlike the parent, this adapter has no legal row. Every position is bound as a program,
        // so a position past the cursor rows gives null.
        View currentView = view;
        if (currentView != null && !(currentView.getTag() instanceof ProgramTag)) {
            currentView = null;
        }
        if (currentView == null) {
            currentView = inflater.inflate(R.layout.list_item_tvod_program, parent, false);
        }
        return bindView(currentView, position);
    }

}
