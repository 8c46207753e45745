/*
 * Fills the promotional screen from the alert row in the local database when the view is attached:
 * title, message, an optional corner banner, two buttons, a link and a don't-show-again box. Views
 * are found from the root view, so they need not be children of this one. Each button's type, read
 * as a number, decides its visibility in setupButton and picks the event that onButtonClicked
 * sends through EventHandler.
 */
package com.orange.otvp;

import android.content.Context;
import android.net.ConnectivityManager;
import android.database.Cursor;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;

import com.orange.owtves.R;

/**
 * View that displays promotional message
 */
public class PromotionalView extends View {

    /**
     * Action type per button, index 0 from button1type and index 1 from button2type; each is
     * filled before setupButton reads it for visibility.
     */
    final int[] buttonTypes = new int[2];
    /**
     * Opened by type 5 only when not null.
     */
    String link;
    /**
     * Bound in onAttachedToWindow only when an alert row exists.
     */
    CheckBox dontShowAgain;

    /**
     * Handles a click on one of the promotional buttons according to its configured type
     * @param number index of the clicked button
     */
    void onButtonClicked(final int number) {
        // With the box ticked, any button number other than 4 resets the rate counter to 0 before
        // the action runs.
        if (number != 4 && dontShowAgain.isChecked()) {
            AppPreferences.getInstance().setRateCounter(0);
        }
        // Type 1 opens subscriptions only on Wi-Fi and otherwise sends the no-Wi-Fi event; type 2
        // always opens them; type 3 leaves the promotion; type 5 opens the link; any other type
        // does nothing.
        switch (buttonTypes[number]) {
            case 1:
                if (WifiNetworkHandler.getConnectedNetworkType(getContext()) != ConnectivityManager.TYPE_WIFI) {
                    EventHandler.getInstance().sendNoWifiEvent();
                    break;
                }
                EventHandler.getInstance().sendOpenSubscriptions();
                break;
            case 2:
                EventHandler.getInstance().sendOpenSubscriptions();
                break;
            case 3:
                EventHandler.getInstance().sendLeavePromotion();
                break;
            case 5:
                if (link != null) {
                    EventHandler.getInstance().sendOpenUrl(link);
                }
                break;
            default:
                break;
        }
    }

    public PromotionalView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();

        final TvDatabase database = new TvDatabase(getContext().getApplicationContext());
        database.openDatabase("epgdatabase.db");
        /* Get the promotional content from the database and apply it to the view */
        final Cursor cursor = TvDatabase.getAlerts();
        if(cursor != null) {
            // With no rows, nothing is filled and the view keeps its layout defaults; the cursor
            // is closed either way.
            if (cursor.getCount() > 0) {

                final View view = this.getRootView();

                setTextIfPresent(((TextView)view.findViewById(R.id.promotional_app_name)),
                        cursor.getString(cursor.getColumnIndexOrThrow("title")));

                // The banner is only ever made visible here, never hidden.
                if (cursor.getInt(cursor.getColumnIndexOrThrow("showOrangeCornerTitle")) > 0) {
                    view.findViewById(R.id.promotional_unlimited_channels).setVisibility(View.VISIBLE);
                }

                setTextIfPresent(((TextView) view.findViewById(R.id.promotional_dynamic_content)),
                        cursor.getString(cursor.getColumnIndexOrThrow("message")));

                // Integer.valueOf turns "2" into 2 and throws NumberFormatException for
                // non-numeric text. It must be set before setupButton, which reads it.
                buttonTypes[0] = Integer.valueOf(
                        cursor.getString(cursor.getColumnIndexOrThrow("button1type"))
                );

                setupButton(0, (Button)view.findViewById(R.id.promotional_button1),
                        cursor.getString(
                                cursor.getColumnIndexOrThrow("button1text")
                        ));

                buttonTypes[1] = Integer.valueOf(
                        cursor.getString(cursor.getColumnIndexOrThrow("button2type"))
                );

                setupButton(1, (Button)view.findViewById(R.id.promotional_button2),
                        cursor.getString(
                                cursor.getColumnIndexOrThrow("button2text")
                        ));

                link = cursor.getString(cursor.getColumnIndexOrThrow("link"));

                dontShowAgain = (CheckBox)view.findViewById(R.id.promotional_dont_show_again);

                // A deactivate value above 0 reveals the box; otherwise the box keeps the layout's
                // visibility.
                if (cursor.getInt(cursor.getColumnIndexOrThrow("deactivate")) > 0) {
                    dontShowAgain.setVisibility(View.VISIBLE);
                }
            }
            cursor.close();
        }
        // Closed whether or not alerts were found.
        database.closeDatabase();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
    }

    /**
     * Set the text of the promotional upsell view
     * @param view the text view
     * @param text value
     */
    private static void setTextIfPresent(final TextView view, final String text) {
        if(view != null) {
            view.setText(text);
        }
    }

    /**
     * Apply configured content to one of the buttons on the upsell view, creating the
     * required listeners
     * @param number index of the button (0 or 1)
     * @param button button instance to be modified
     * @param text button text value
     */
    private void setupButton(final int number, final Button button, final String text) {

        // Missing buttons are skipped. Types 1, 2, 3 and 5 make the button visible; other types
        // keep the layout's visibility but still get text and a click listener.
        if(button != null) {
            button.setText(text);

            if(buttonTypes[number] == 1 || buttonTypes[number] == 2 || buttonTypes[number] == 3 ||
                    buttonTypes[number] == 5) {
                button.setVisibility(View.VISIBLE);
            }

            button.setOnClickListener(
                    new PromotionalClickListener(this, number));
        }
    }
}
