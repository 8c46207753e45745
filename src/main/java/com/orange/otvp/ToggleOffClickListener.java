package com.orange.otvp;

import android.view.View;

/**
 * <p>Listener selecting the second button of a button set.</p>
 */
final class ToggleOffClickListener implements View.OnClickListener {

    /**
     * The container of the button set.
     */
    final ToggleButtonContainer container;

    /**
     * Loads the click listener.
     * 
     * @param attributeContainer The container of the button set.
     */
    ToggleOffClickListener(ToggleButtonContainer attributeContainer) {
        container = attributeContainer;
    }

    @Override
    public void onClick(View v) {
        // The second button is selected on every click, whichever view was clicked.
        container.selectSecond();
    }

}
