package com.orange.otvp;

import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.orange.owtves.R;

final class PinErrorConfirmListener implements View.OnClickListener {
    final ParentControlActivity activity;

    PinErrorConfirmListener(ParentControlActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(View v) {
        // Works like PinConfirmListener, but also disables cancel, so neither button can be
        // pressed during submission. It acts only while pinEntryEnabled is true.
        if(this.activity.pinEntryEnabled) {
            ParentControlActivity.lockInput(this.activity);
            String pin;
            pin = ((EditText)this.activity.findViewById(R.id.parent_control_pincode_entry_string)).getText().toString();
            ((Button) this.activity.findViewById(R.id.parent_control_pincode_confirm_button)).setEnabled(false);
            ((Button)this.activity.findViewById(R.id.parent_control_pincode_cancel_button)).setEnabled(false);
            ParentControlActivity.submitPin(this.activity, pin);
        }

    }
}
