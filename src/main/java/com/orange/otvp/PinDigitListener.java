/*
 * Appends the pressed button's text to the PIN being typed and shows the result in the entry
 * field, capping it at four characters.
 */
package com.orange.otvp;

import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.orange.owtves.R;

final class PinDigitListener implements View.OnClickListener {
    final ParentControlActivity activity;

    PinDigitListener(ParentControlActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(View v) {
        // Once four characters are entered, more presses are ignored; "123" plus 4 gives "1234",
        // then input stops.
        if(this.activity.enteredPin.length() < 4) {
            ParentControlActivity activity = this.activity;
            activity.enteredPin = activity.enteredPin + ((Button)v).getText();
            EditText editText;
            (editText = (EditText)this.activity.findViewById(R.id.parent_control_pincode_entry_string)).setText(this.activity.enteredPin);
        }

    }
}
