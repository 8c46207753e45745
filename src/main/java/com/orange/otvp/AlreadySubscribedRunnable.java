/*
 * Runs against the shared container: it first hides the container's list view, then formats the
 * container's expirationDate with the default locale's date format before building the message.
 */
package com.orange.otvp;

import android.view.View;

import com.orange.owtves.R;

import java.text.DateFormat;
import java.util.Date;

/**
 * Builds the unsubscription-success message from the product name and expiry date, then sends it
 * through sendRestartMessage.
 */
final /* package */ class AlreadySubscribedRunnable implements Runnable
{
    //
    // Private
    //

    private final SubscriptionContainer container;

    //
    // Constructor
    //

    /* package */ AlreadySubscribedRunnable(SubscriptionContainer container)
    {
        this.container = container;
    }

    //
    // Runnable
    //

    @Override
    public final void run()
    {
        if (this.container.listView.getVisibility() == View.VISIBLE)
        {
            this.container.listView.setVisibility(View.GONE);
        }
        
        String date;
        
		String message = this.container.getContext().getString(R.string.str_subscription_unsubscription_successful);
        
		try
		{
			Date calDate = new Date();
			// expirationDate is read as eight digits: year in characters 0 to 3, month in 4 and 5,
			// day in 6 and 7. Date takes the year minus 1900 and a zero-based month, so month
			// digits 03 become 2.
			calDate.setYear(Integer.parseInt(this.container.expirationDate.substring(0, 4)) - 1900);
			calDate.setMonth(Integer.parseInt(this.container.expirationDate.substring(4, 6)) - 1);
			calDate.setDate(Integer.parseInt(this.container.expirationDate.substring(6, 8)));
			date = DateFormat.getDateInstance().format(calDate);
		}
		catch (NumberFormatException ex)
		{
            // A non-numeric or too short value is shown as the raw string instead of a formatted
            // date.
            date = this.container.expirationDate;
		}
		catch (IndexOutOfBoundsException ex)
		{
            date = this.container.expirationDate;
		}

		// The message resource takes the product name and the date as its two format arguments.
		message = String.format(message, this.container.productName, date);
		
        EventHandler.getInstance().sendRestartMessage(message);
    }
}
