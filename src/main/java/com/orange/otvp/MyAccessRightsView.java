/*
 * Each time the view is attached, it reads the access-rights message from the local database and
 * shows it in a sibling text view; on detach it turns the loading indicator off.
 */
package com.orange.otvp;

import android.content.Context;
import android.database.Cursor;
import android.util.AttributeSet;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.orange.owtves.R;

/**
 * View to show list of user access rights
 */
public class MyAccessRightsView extends OTVPViewBase {

    public MyAccessRightsView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();

        final TvDatabase database = new TvDatabase(getContext().getApplicationContext());
        database.openDatabase("epgdatabase.db");
        // Queried between openDatabase and closeDatabase on the instance opened just above.
        final Cursor cursor = TvDatabase.getMyAccessRights();
        if (cursor != null) {
            int indexMessage = cursor.getColumnIndex("message");
            // Stays empty when the message column is missing or the cursor has no rows.
            String textMessage = "";
            if (indexMessage >= 0) {
                if (cursor.getCount() > 0) {
                    textMessage = cursor.getString(indexMessage);
                }
            }

            // The parent must be a RelativeLayout that contains my_access_rights_text, because the
            // lookup runs on the parent rather than on this view.
            TextView myAccessRights = (TextView) ((RelativeLayout) this.getParent())
                    .findViewById(R.id.my_access_rights_text);
            myAccessRights.setText(textMessage);

            cursor.close();
        }
        // Closed whether or not a cursor came back.
        database.closeDatabase();
    }

    @Override
    protected void onDetachedFromWindow() {
        EventHandler.getInstance().sendLoading(false);
        super.onDetachedFromWindow();
    }
}
