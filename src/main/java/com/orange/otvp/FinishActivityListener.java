/*
 * On a click, calls finish() on the activity supplied at construction; the dialog and button
 * arguments are ignored.
 */
package com.orange.otvp;

import android.app.Activity;
import android.content.DialogInterface;

final class FinishActivityListener implements DialogInterface.OnClickListener {
        final Activity activity;
        FinishActivityListener(Activity act) {
            this.activity = act;
        }

        @Override
        public final void onClick(DialogInterface dialog, int which) {
            activity.finish();
        }
    }
