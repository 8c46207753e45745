package com.orange.otvp;

import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.orange.owtves.R;

final class PinConfirmListener implements View.OnClickListener {
    final ParentControlActivity activity;

    PinConfirmListener(ParentControlActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(View v) {
        // Submits only while pinEntryEnabled is true. Input is locked and confirm is disabled
        // before submitting, to block repeat presses.
        if(this.activity.pinEntryEnabled) {
            ParentControlActivity.lockInput(this.activity);
            String pin;
            pin = ((EditText)this.activity.findViewById(R.id.parent_control_pincode_entry_string)).getText().toString();
            ((Button)this.activity.findViewById(R.id.parent_control_pincode_confirm_button)).setEnabled(false);
            ParentControlActivity.submitPin(this.activity, pin);
        }

    }
}
