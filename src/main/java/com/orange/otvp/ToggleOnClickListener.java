package com.orange.otvp;

import android.view.View;

/**
 * <p>Listener selecting the first button of a button set.</p>
 */
final class ToggleOnClickListener implements View.OnClickListener {

    /**
     * The container of the button set.
     */
    final ToggleButtonContainer container;

    /**
     * Loads the click listener.
     * 
     * @param attributeContainer Container of the button set.
     */
    ToggleOnClickListener(ToggleButtonContainer attributeContainer) {
        container = attributeContainer;
    }

    @Override
    public void onClick(View v) {
        // The first button is selected on every click, whichever view was clicked.
        container.selectFirst();
    }

}
