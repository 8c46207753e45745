/*
 * Removes the last character of the PIN being typed and shows the shorter PIN in the entry field;
 * an empty PIN stays empty.
 */
package com.orange.otvp;

import android.view.View;
import android.widget.EditText;

import com.orange.owtves.R;

final class PinBackspaceListener implements View.OnClickListener {
    final ParentControlActivity activity;

    PinBackspaceListener(ParentControlActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(View v) {
        int delta;
        // A length of 0 skips the update, so substring never receives -1.
        if ((delta = this.activity.enteredPin.length()) > 0) {
            // For example, "123" becomes "12".
            this.activity.enteredPin = this.activity.enteredPin.substring(0, delta - 1);
            ((EditText) this.activity.findViewById(R.id.parent_control_pincode_entry_string)).setText(this.activity.enteredPin);
        }

    }
}
