/*
 * Supplies list rows for a subscription list in one of three modes. NORMAL and PACK read columns
 * from a database cursor opened by reloadCursor, which filters by channel when packId is 0 or
 * more. PASS reads fields of PassSubscriptionProduct objects from the list given to the
 * constructor. Each accessor switches on the mode and returns an empty string or false when the
 * cursor is missing, closed or cannot move to the position. getView combines getShortDescription
 * and isStatsEligible to fill each row.
 */
package com.orange.otvp;

import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.orange.owtves.R;

import java.util.ArrayList;

public final class SubscriptionAdapter extends CachedAdapter
{
    //
    // Private
    //

    private final SubscriptionType type;
    /**
     * This is the same list object the caller passed in, so the clear in closeDatabase empties the
     * caller's list too.
     */
    private final ArrayList products;
    /**
     * Null until reloadCursor runs. Only reloadCursor assigns it, and only for NORMAL and PACK, so
     * in PASS mode it stays null.
     */
    private Cursor cursor;
    /**
     * A negative value means reloadCursor applies no channel filter.
     */
    private final int packId;

    //
    // Constructor
    //

    public SubscriptionAdapter(Context context, SubscriptionType type, ArrayList products, int packId)
    {
        super(context);

        this.type = type;
        this.context = context;
        this.products = products;
        this.packId = packId;
    }

    //
    // Public
    //

    @Override
    public final void closeDatabase()
    {
        if (this.cursor != null && ! this.cursor.isClosed())
        {
            this.cursor.close();
        }

        if (this.products != null)
        {
            // After this clear the adapter reports 0 rows in PASS mode.
            this.products.clear();
        }

        super.closeDatabase();
    }

    @Override
    public final int getCount()
    {
        int count = 0;

        // NORMAL and PACK count cursor rows, which is 0 before reloadCursor; PASS counts products.
        switch (this.type)
        {
            case NORMAL:
            case PACK:

                if (this.cursor != null && ! this.cursor.isClosed())
                {
                    count = this.cursor.getCount();
                }

                break;

            case PASS:

                count = this.products.size();

                break;
        }

        return count;
    }

    @Override
    public final Object getItem(int position)
    {
        // Items are identified by position only; the row data comes from the accessors below.
        return Integer.valueOf(position);
    }

    @Override
    public final long getItemId(int position)
    {
        return Long.valueOf(position);
    }

    public final String getName(int position)
    {
        String text = "";

        // Only PASS has a name; NORMAL and PACK return an empty string.
        switch (this.type)
        {
            case NORMAL:

                break;

            case PASS:

                PassSubscriptionProduct product = (PassSubscriptionProduct)this.products.get(position);
                if (product != null)
                {
                    text = product.getName().trim();
                }

                break;
        }

        return text;
    }

    public final String getShortDescription(int position)
    {
        String text = "";

        // For NORMAL and PACK this is the optShortDesc column. For PASS it is the product's price,
        // which getView shows as the row title.
        switch (this.type)
        {
            case NORMAL:
            case PACK:

                if (this.cursor != null && ! this.cursor.isClosed() && this.cursor.moveToPosition(position))
                {
                    text = this.cursor.getString(this.cursor.getColumnIndexOrThrow("optShortDesc"));
                }

                break;

            case PASS:

                PassSubscriptionProduct product = (PassSubscriptionProduct)this.products.get(position);
                if (product != null)
                {
                    text = product.getPrice().trim();
                }

                break;
        }

        return text;
    }

    public final String getLongDescription(int position)
    {
        String text = "";

        switch (this.type)
        {
            case NORMAL:
            case PACK:

                if (this.cursor.moveToPosition(position))
                {
                    // A missing optLongDesc column yields an empty string instead of an exception.
                    int index = this.cursor.getColumnIndex("optLongDesc");
                    if (index >= 0)
                    {
                        text = this.cursor.getString(index);
                    }
                }

                break;

            case PASS:

                PassSubscriptionProduct product = (PassSubscriptionProduct)this.products.get(position);
                if (product != null)
                {
                    // For PASS the period is used: a null or empty period becomes an empty string,
                    // and any other period is trimmed.
                    text = product.getPeriod();

                    if (!TextUtils.isEmpty(text))
                    {
                        text = text.trim();
                    }
                    else
                    {
                        text = "";
                    }
                }

                break;
        }

        return text;
    }

    public final String getEmbeddedCode(int position)
    {
        String text = "";

        // Returns the embAppOptCode column for NORMAL and PACK, and the product id for PASS.
        switch (this.type)
        {
            case NORMAL:
            case PACK:

                if (this.cursor != null && ! this.cursor.isClosed() && this.cursor.moveToPosition(position))
                {
                    text = this.cursor.getString(this.cursor.getColumnIndexOrThrow("embAppOptCode"));
                }

                break;

            case PASS:

                PassSubscriptionProduct product = (PassSubscriptionProduct)this.products.get(position);
                if (product != null)
                {
                    text = product.getProductId().trim();
                }

                break;
        }

        return text;
    }

    public final String getPrice(int position)
    {
        String text = "";

        // Returns optPrice for NORMAL and PACK, but the product description for PASS; the price of
        // a PASS product comes from getShortDescription.
        switch (this.type)
        {
            case NORMAL:
            case PACK:

                if (this.cursor != null && ! this.cursor.isClosed() && this.cursor.moveToPosition(position))
                {
                    text = this.cursor.getString(this.cursor.getColumnIndexOrThrow("optPrice"));
                }

                break;

            case PASS:

                PassSubscriptionProduct product = (PassSubscriptionProduct)this.products.get(position);
                if (product != null)
                {
                    text = product.getDescription().trim();
                }

                break;
        }

        return text;
    }

    public final boolean isStatsEligible(int position)
    {
        boolean eligible = false;

        switch (this.type)
        {
            case NORMAL:
            case PACK:

                if (this.cursor != null && ! this.cursor.isClosed() && this.cursor.moveToPosition(position))
                {
                    int stats = this.cursor.getInt(this.cursor.getColumnIndexOrThrow("optStats"));
                    // optStats 0 or 2 counts as eligible and 1 does not. A value of 2 also makes
                    // isStatsOnly true.
                    if (stats == 0 || stats == 2)
                    {
                        eligible = true;
                    }
                }

                break;

            case PASS:

                break;
        }

        return eligible;
    }

    @Override
    public final View getView(int position, View convertView, ViewGroup parent)
    {
        // Reuses the recycled row view when one is given, inflating the layout only for new rows.
        if (convertView == null)
        {
            convertView = this.inflater.inflate(R.layout.otvp_subscription_item, parent, false);
        }

        ImageView icon = (ImageView)convertView.findViewById(R.id.subscription_item_check);

        TextView text = (TextView)convertView.findViewById(R.id.subscription_title);
        text.setText(this.getShortDescription(position));

        switch (this.type)
        {
            case NORMAL:

                // Only NORMAL rows show the check icon. INVISIBLE keeps its space for ineligible
                // rows, while GONE in PASS and PACK removes it from the layout.
                if (this.isStatsEligible(position))
                {
                    icon.setVisibility(View.VISIBLE);
                }
                else
                {
                    icon.setVisibility(View.INVISIBLE);
                }

                break;

            case PASS:
            case PACK:

                icon.setVisibility(View.GONE);

                break;
        }

        return convertView;
    }

    public final boolean hasData()
    {
        boolean hasData = false;

        switch (this.type)
        {
            case NORMAL:
            case PACK:

                // Runs its own unfiltered getSubscriptions query and closes it, so the result
                // ignores packId and the current cursor.
                Cursor cursor = this.database.getSubscriptions();
                if (cursor != null)
                {
                    hasData = cursor.getCount() > 0;

                    // Close the cursor.
                    cursor.close();
                }

                break;

            case PASS:

                // PASS always reports data, even when the product list is empty.
                hasData = true;

                break;
        }

        return hasData;
    }

    public final void reloadCursor()
    {
        switch (this.type)
        {
            case NORMAL:
            case PACK:

                if (this.database != null)
                {
                    // Closes the old cursor before replacing it. When database is null nothing
                    // happens and the old cursor stays.
                    if (this.cursor != null && ! this.cursor.isClosed())
                    {
                        this.cursor.close();
                    }

                    if (this.packId >= 0)
                    {
                        this.cursor = this.database.getSubscriptionsForChannel(String.valueOf(this.packId));
                    }
                    else
                    {
                        this.cursor = this.database.getSubscriptions();
                    }
                    this.dataChanged = true;
                }

                break;

            case PASS:

                break;
        }
    }

    public final boolean isStatsOnly(int position)
    {
        boolean hidden = false;

        switch (this.type)
        {
            case NORMAL:
            case PACK:

                if (this.cursor != null && ! this.cursor.isClosed() && this.cursor.moveToPosition(position))
                {
                    hidden = this.cursor.getInt(this.cursor.getColumnIndexOrThrow("optStats")) == 2;
                }

                break;

            case PASS:

                break;
        }

        return hidden;
    }

    public final boolean isPayX(int position)
    {
        boolean isPayX = false;

        // Does not check the mode, but PASS has no cursor, so it returns false there. The result
        // of moveToPosition is not checked, so the position must be below getCount.
        if (this.cursor != null && ! this.cursor.isClosed())
        {
            this.cursor.moveToPosition(position);

            String type = this.cursor.getString(this.cursor.getColumnIndexOrThrow("optType"));
            isPayX = "PAYX".equals(type);
        }

        return isPayX;
    }

    public final boolean hasPayXItem()
    {
        boolean hasPayXItem = false;

        int count = this.getCount();
        // Stops at the first PAYX row; with no rows the result is false.
        for (int i = 0; i < count; i++)
        {
            hasPayXItem = this.isPayX(i);
            if (hasPayXItem)
            {
                break;
            }
        }

        return hasPayXItem;
    }

    public final int getPackId()
    {
        return this.packId;
    }
}
