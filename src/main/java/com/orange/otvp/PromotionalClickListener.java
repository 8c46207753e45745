package com.orange.otvp;

import android.view.View;

/**
 * Binds a button index to its view; a click passes that index to onButtonClicked.
 */
final class PromotionalClickListener implements View.OnClickListener {
    final PromotionalView view;
    final int index;

    PromotionalClickListener(PromotionalView view, int index) {
        this.view = view;
        this.index = index;
    }

    @Override
    public final void onClick(View clickedView) {
        this.view.onButtonClicked(this.index);
    }
}
