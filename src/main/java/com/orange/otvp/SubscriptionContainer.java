package com.orange.otvp;

import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.orange.owtves.R;

import java.util.ArrayList;

/**
 * Subscription list with confirmation, cancellation, success or error, and warning overlays. As a
 * ResultListener it receives the results of subscription requests.
 */
public class SubscriptionContainer extends RelativeLayout implements ResultListener
{
    /***************************************************************************
     * Member variables.
     **************************************************************************/

    SubscriptionListView listView;

    SubscriptionAdapter adapter;

    RelativeLayout confirmationLayout;

    private RelativeLayout cancellationLayout;

    RelativeLayout successLayout;

    RelativeLayout warningLayout;

    /**
     * Set only for PASS subscriptions and null otherwise.
     */
    private ArrayList passSubscriptions;

    /**
     * Set by showSubscriptionDetails. When true, confirmation, results and back handling take the
     * unsubscription paths.
     */
    boolean alreadySubscribed = false;

    private String channelName = "";

    private TvDatabase database;

    private TextView headerView;

    CheckBox dontShowAgainBox;

    String productName = "";

    String expirationDate = "";

    /**
     * Adapter position of the selected item.
     */
    int itemIndex = 0;

    /**
     * -1 until a channel is loaded.
     */
    private int channelId = -1;

    // default subscription type is a simple subscription
    SubscriptionType subscriptionType = SubscriptionType.NORMAL;

    AdapterView.OnItemClickListener itemClickListener = new SubscriptionItemClickListener(this);

    /***************************************************************************
     * Constructors.
     **************************************************************************/

    public SubscriptionContainer(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    public SubscriptionContainer(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
    }

    /***************************************************************************
     * Common subscription tasks.
     **************************************************************************/

    public final void updateSubscription()
    {
        // PACK opens the grid filtered by the selected item's option code; other types show
        // details for the first item.
        if (subscriptionType.equals(SubscriptionType.PACK))
        {
            // pack pass, open shop
            openFilteredGrid();
        }
        else
        {
            // service pass (single or bundle) subscription
            itemIndex = 0;
            // show subscription service information
            showSubscriptionDetails();
        }
    }

    /**
     * Get channel name to be used for Header text.
     * 
     * @param chaineId
     *            Channel id of which the name shall be retrieved
     */
    private void loadChannelName(int chaineId)
    {
        // channelId is kept even when no name is found. The header is updated only for a non-empty
        // name.
        channelId = chaineId;
        String name = "";
        // retrieve chaine name
        Cursor cursor = TvDatabase.getChannelById(Integer.toString(channelId));
        if (cursor != null)
        {
            int columnIndex = cursor.getColumnIndex("chaineName");
            // getColumnIndex returns -1 when the column is missing.
            if (cursor.getCount() > 0 && columnIndex >= 0)
            {
                name = cursor.getString(columnIndex);
            }
            cursor.close();
        }
        channelName = name;

        if (channelName.length() > 0)
        {
            updateHeaderText();
        }
    }

    /**
     * getInt yields 0 for a missing key, so 0 means no channel. A non-zero channel_id gives
     * NORMAL. Otherwise, a parcelable list inside the pass_subscription bundle gives PASS, and
     * anything else falls back to NORMAL. listView must already be bound by onAttachedToWindow.
     */
    public final void bindArguments(final Bundle args)
    {
        if (args != null)
        {
            final int chaineId = args.getInt("channel_id");
            if (chaineId != 0)
            {
                // channel id is available, simple normal subscription
                loadChannelName(chaineId);
                subscriptionType = SubscriptionType.NORMAL;
            }
            else
            {
                // retrieve the channel id from pass shortcut
                int chaineIdPass = args.getInt("channel_id_pass");
                // retrieve bundle with pass subscriptions array list
                Bundle passSubBundle = args.getBundle("pass_subscription");
                if (passSubBundle != null)
                {
                    ArrayList passSub = passSubBundle.getParcelableArrayList("pass_subscription");
                    if (passSub != null)
                    {
                        // pass subscription
                        subscriptionType = SubscriptionType.PASS;
                        // pass bundle available
                        passSubscriptions = passSub;
                        // With no shortcut channel, channelId keeps its previous value, which is
                        // -1 if no channel was ever loaded.
                        if (chaineIdPass != 0)
                        {
                            // reuse channel id from pass shortcut if not null
                            loadChannelName(chaineIdPass);
                        }
                    }
                    else
                    {
                        // default to normal subscription
                        subscriptionType = SubscriptionType.NORMAL;
                    }
                }
                else
                {
                    // default to normal subscription
                    subscriptionType = SubscriptionType.NORMAL;
                }
            }
        }
        else
        {
            // default to normal subscription
            subscriptionType = SubscriptionType.NORMAL;
        }

        // add header text related to bundle type
        if (listView.getHeaderViewsCount() == 0)
        {
            // The header is inflated once and added only while the list has none, so repeated
            // binds do not stack headers.
            if (headerView == null)
            {
                headerView = (TextView) LayoutInflater.from(this.getContext()).inflate(R.layout.otvp_subscription_header, null);
            }
            updateHeaderText();
            // Added before setAdapter below, because older ListView versions reject addHeaderView
            // once an adapter is set.
            listView.addHeaderView(headerView, null, false);
        }

        // update current adapter with subscription type and related pass bundle
        adapter = new SubscriptionAdapter(this.getContext(), subscriptionType, passSubscriptions, channelId);
        listView.setAdapter(adapter);
        // refresh view
        listView.refreshContent(false);

    }

    /***************************************************************************
     * Overriden methods.
     **************************************************************************/

    @Override
    protected void onAttachedToWindow()
    {
        // The database opened here stays open while attached, and onDetachedFromWindow closes it.
        // Every member view is looked up here, so the other methods need the view attached first.
        super.onAttachedToWindow();
        // establish database connexion
        database = new TvDatabase(this.getContext());
        database.openDatabase("epgdatabase.db");
        // initialize member views
        listView = (SubscriptionListView) this.findViewById(R.id.subscription_list);
        listView.setOnItemClickListener(this.itemClickListener);
        confirmationLayout = (RelativeLayout) this.findViewById(R.id.subscription_confirmation);
        // The checkbox sits inside the confirmation overlay.
        dontShowAgainBox = (CheckBox) confirmationLayout.findViewById(R.id.subscription_dont_show_again);
        successLayout = (RelativeLayout) this.findViewById(R.id.unsubscription_successful);
        cancellationLayout = (RelativeLayout) this.findViewById(R.id.subscription_cancellation_ongoing_layout);
        warningLayout = (RelativeLayout) this.findViewById(R.id.unsubscription_warning);

    }

    @Override
    protected void onDetachedFromWindow()
    {
        super.onDetachedFromWindow();
        // Clears the flag that is set when a subscription request is sent.
        EventHandler.getInstance().sendLoading(false);
        database.closeDatabase();
        // Assumes bindArguments has already created adapter.
        adapter.closeDatabase();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        boolean result;
        // The back-key conditions guard only the confirmation overlay, and only when the adapter
        // has more than one item. While the success, cancellation or warning overlay is visible,
        // any key closes it.
        if (((keyCode == KeyEvent.KEYCODE_BACK) && (event.getRepeatCount() == 0)
                && (this.adapter.getCount() > 1) && (this.confirmationLayout.getVisibility() == View.VISIBLE))
                || (this.successLayout.getVisibility() == View.VISIBLE) || this.cancellationLayout.getVisibility() == View.VISIBLE || this.warningLayout.getVisibility() == View.VISIBLE)
        {
            // go back to the subscription list
            if ((this.successLayout.getVisibility() == View.VISIBLE) && this.alreadySubscribed)
            {
                // After an unsubscription, the success overlay returns to a refreshed list;
                // otherwise the list is only shown again.
                this.hideOverlays(true);
            }
            else
            {
                this.hideOverlays(false);
            }
            result = true;
        }
        else if ((keyCode == KeyEvent.KEYCODE_DPAD_CENTER) || (keyCode == KeyEvent.KEYCODE_ENTER)
                || keyCode == KeyEvent.KEYCODE_DPAD_DOWN || keyCode == KeyEvent.KEYCODE_DPAD_LEFT || keyCode == KeyEvent.KEYCODE_DPAD_RIGHT
                || keyCode == KeyEvent.KEYCODE_DPAD_UP)
        {
            // navigation keys are consumed
            result = true;
        }
        else
        {
            // reset last channel name before default key handling
            OTVPApplication.getInstance().setLastChannelName("");
            // Other keys clear the last channel name before default handling.
            result = super.onKeyDown(keyCode, event);
        }
        return result;
    }

    /***************************************************************************
     * Internal methods.
     **************************************************************************/

    final void hideOverlays(final boolean backToList)
    {
        // hide overlay views
        this.successLayout.setVisibility(View.GONE);
        this.confirmationLayout.setVisibility(View.GONE);
        this.cancellationLayout.setVisibility(View.GONE);
        this.warningLayout.setVisibility(View.GONE);
        // set view header according to view type
        switch (this.subscriptionType)
        {
        case PACK:
            EventHandler.getInstance().sendTitle(this.getContext().getString(R.string.str_subtitle_tv_packs));
            break;
        default:
            EventHandler.getInstance().sendTitle(this.getContext().getString(R.string.str_subscription));
            break;
        }
        if (backToList)
        {
            // refresh list after successful operation
            this.listView.refreshContent(true);
        }
        else
        {
            // back to current list
            this.listView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Sends the selected item's embedded code as optionCode for the filtered grid.
     */
    final void openFilteredGrid()
    {
        Bundle b = new Bundle();
        b.putString("optionCode", adapter.getEmbeddedCode(itemIndex));
        EventHandler.getInstance().sendOpenScreen(Screen.FILTEREDGRID, b);
    }

    /**
     * Hides the list and reads the item's subscribed and cancelled state before picking a screen.
     */
    final void showSubscriptionDetails()
    {
        Context context = this.getContext();
        // hide list
        listView.setVisibility(View.GONE);
        // initialize subscription status
        alreadySubscribed = adapter.isStatsEligible(itemIndex);
        boolean alreadyCancelled = adapter.isStatsOnly(itemIndex);
        // There are three outcomes. PayX on an excluded channel with payg allowed goes back to the
        // previous page. If that test fails while the item is still PayX on an excluded channel,
        // payg must be off. An unsubscribed user outside PASS then subscribes with no confirmation
        // screen. Every other case shows an overlay.
        if (this.adapter.isPayX(this.itemIndex) && AppPreferences.getInstance().isPaygAllowed() && AppPreferences.getInstance().isExcludedProgram(this.channelId))
        {
            // PayX subscription on excluded channel -> go back to previous page
            EventHandler.getInstance().sendPlayPendingChannel();
        }
        else if (!alreadySubscribed && !subscriptionType.equals(SubscriptionType.PASS) && AppPreferences.getInstance().isExcludedProgram(this.channelId)
                && adapter.isPayX(itemIndex))
        {
            // user is not subscribed and requesting a PayX subscription -> do
            // not show confirmation screen
            confirmSubscription(alreadySubscribed);
        }
        else
        {
            // show confirmation screen
            Button action;
            productName = adapter.getShortDescription(itemIndex);
            EventHandler.getInstance().sendTitle(productName);
            TextView info = (TextView) confirmationLayout.findViewById(R.id.subscription_info_text);
            action = (Button) confirmationLayout.findViewById(R.id.subscription_button);

            if (subscriptionType.equals(SubscriptionType.PASS))
            {
                String description;
                // PASS type: dont show again box shall be hidden
                dontShowAgainBox.setVisibility(View.INVISIBLE);
                String productDesc = adapter.getShortDescription(itemIndex);
                String productPrice = adapter.getPrice(itemIndex);
                String productLongDesc = adapter.getLongDescription(itemIndex);
                description = String.format(context.getString(R.string.str_subscription_info, productDesc, productPrice));
                // if long description exists use it as additional description
                if (TextUtils.isEmpty(productLongDesc))
                {
                    info.setText(description, TextView.BufferType.SPANNABLE);
                }
                else
                {
                    // A long description, when present, comes before the price text with a blank
                    // line between them.
                    info.setText(productLongDesc + "\n\n" + description, TextView.BufferType.SPANNABLE);
                }
                // use subscribe button text
                action.setText(context.getString(R.string.str_subscribe));

                // show subscription confirmation
                confirmationLayout.setVisibility(View.VISIBLE);
            }
            else
            {
                // call handling general subscription to a service pass
                String description;
                TextView textView;

                // set terms of subscription
                description = adapter.getLongDescription(itemIndex);
                textView = (TextView) confirmationLayout.findViewById(R.id.subscription_terms_of_use);
                textView.setText(description);

                // A cancelled item shows the cancellation overlay instead of the confirmation one;
                // the main button still gets its listener.
                if (alreadyCancelled)
                {
                    // initialize cancellation of the product
                    cancellationLayout.setVisibility(View.VISIBLE);
                    // add description at the begin message
                    info = (TextView) cancellationLayout.findViewById(R.id.subscription_cancellation_info_text);
                    description = adapter.getShortDescription(itemIndex);
                    info.setText(description);
                    // add description into long description area
                    info = (TextView) cancellationLayout.findViewById(R.id.subscription_pack_description);
                    description = adapter.getLongDescription(itemIndex);
                    info.setText(description);
                }
                else
                {
                    if (alreadySubscribed)
                    {
                        // already subscribed, hide checkbox
                        // dont show again box shall be hidden in this case
                        dontShowAgainBox.setVisibility(View.INVISIBLE);
                        // force product name into description
                        description = String.format(context.getString(R.string.str_subscription_already), productName);
                        info.setText(description);
                        // use unsubscribe button text
                        action.setText(context.getString(R.string.str_subscription_unsubscribe));
                    }
                    else
                    {
                        // default description text for general subscription
                        // cases
                        String productPrice = adapter.getPrice(itemIndex);
                        // not subscribed to channel
                        if (this.adapter.isPayX(itemIndex) && AppPreferences.getInstance().isPaygAllowed())
                        {
                            // PayX subscription for non excluded channel, show
                            // don't show again checkbox
                            if (!AppPreferences.getInstance().isExcludedProgram(this.channelId))
                            {
                                // The checkbox is shown unchecked only for PayX items with payg
                                // allowed on a channel that is not excluded. Every other path
                                // hides it.
                                this.dontShowAgainBox.setVisibility(View.VISIBLE);
                                this.dontShowAgainBox.setChecked(false);
                            }
                            // pay per play subscription description
                            description = String.format(context.getString(R.string.str_subscription_info_payg, productName));
                            // update button text
                            action.setText(context.getString(R.string.str_subscription_confirm));
                        }
                        else
                        {
                            // normal subscription or PayX when allowance is
                            // disabled -> dont show again shall be hidden
                            dontShowAgainBox.setVisibility(View.INVISIBLE);
                            description = String.format(context.getString(R.string.str_subscription_info, productName, productPrice));
                            // use subscribe button text
                            action.setText(context.getString(R.string.str_subscribe));
                        }
                        info.setText(description);
                    }
                    // show subscription confirmation
                    confirmationLayout.setVisibility(View.VISIBLE);
                }
            }
            // attach action on main button
            action.setOnClickListener(new SubscribeButtonListener(this));
        }
    }

    /**
     * subscribe true means the user already holds the item, so it leads to the unsubscription
     * warning instead. An empty option code shows the error overlay for every type.
     */
    final void confirmSubscription(final boolean subscribe)
    {
        String code = adapter.getEmbeddedCode(itemIndex);
        // valid code available
        if (code.length() > 0)
        {
            // handle all kind of subscriptions (PASS or normal)
            if (subscriptionType != SubscriptionType.PASS)
            {
                // handle normal subscription
                if (subscribe)
                {
                    // initiate unsubscription request
                    this.confirmationLayout.setVisibility(View.GONE);
                    // display unsubscription confirmation overlay
                    this.warningLayout.setVisibility(View.VISIBLE);
                    // extract request parameters from current item
                    String itemCode = adapter.getEmbeddedCode(itemIndex);
                    String itemDescription = adapter.getShortDescription(itemIndex);
                    // confirm action operation
                    String warningMessage = String.format(this.getContext().getString(R.string.str_warning_unsub_confirmation), itemDescription);
                    TextView warning = (TextView) warningLayout.findViewById(R.id.unsubscription_warning_textview);
                    warning.setText(warningMessage);
                    // connect click listeners
                    Button button = (Button) warningLayout.findViewById(R.id.unsubscription_ok_button);
                    button.setOnClickListener(new UnsubscribeConfirmListener(this, itemCode));

                    button = (Button) warningLayout.findViewById(R.id.unsubscription_cancel_button);
                    button.setOnClickListener(new UnsubscribeCancelListener(this));
                }
                else
                {
                    // send user confirmation for corresponding subscription
                    // option code
                    this.confirmationLayout.setVisibility(View.GONE);
                    EventHandler.getInstance().sendOptionItem(code, this);
                    StatEnabler.getInstance().logEvent("subscription_req", "package", code);
                    // Set while a subscription request is pending; onResult and
                    // onDetachedFromWindow reset it.
                    EventHandler.getInstance().sendLoading(true);
                }
            }
            else
            {
                // retrieve product name
                String itemName = adapter.getName(itemIndex);
                // PASS items go to the product page by name; a null or empty name shows the error
                // overlay.
                if (itemName != null && itemName.length() > 0)
                {
                    // send user confirmation for navigation to product page
                    EventHandler.getInstance().sendSubscribeUrl(itemName, channelId, this);
                    StatEnabler.getInstance().logEvent("subscription_req", "package", code);
                }
                else
                {
                    // invalid name received, send subscription error
                    showSubscriptionError();
                }
            }
        }
        else
        {
            // invalid code, send subscription error
            showSubscriptionError();
        }
    }

    /**
     * The success overlay doubles as the error overlay. While it is visible, any key closes it
     * through onKeyDown.
     */
    final void showSubscriptionError()
    {
        Context context = this.getContext();
        Button action = (Button) successLayout.findViewById(R.id.subscription_button);
        TextView info = (TextView) successLayout.findViewById(R.id.subscription_info_text);
        // set overlay text
        info.setText(context.getString(R.string.str_warning_subscription_error));
        // configure main button
        action.setText(context.getString(R.string.str_button_static_ok));
        action.setOnClickListener(new ErrorCloseListener(this));
        // hide subscription confirmation
        confirmationLayout.setVisibility(View.GONE);
        // show error overlay
        successLayout.setVisibility(View.VISIBLE);
    }

    /**
     * Uses the same overlay as showSubscriptionError, with its own text and close listener for
     * unsubscription.
     */
    final void showUnsubscriptionError()
    {
        Context context = this.getContext();
        Button action = (Button) successLayout.findViewById(R.id.subscription_button);
        TextView info = (TextView) successLayout.findViewById(R.id.subscription_info_text);
        // set overlay text
        info.setText(context.getString(R.string.str_warning_unsubscription_failed));
        // configure main button
        action.setText(context.getString(R.string.str_ok));
        action.setOnClickListener(new ErrorOkListener(this));
        // hide subscription confirmation
        confirmationLayout.setVisibility(View.GONE);
        // show error overlay
        successLayout.setVisibility(View.VISIBLE);
    }

    @Override
    public final void onResult(int arg0, Bundle arg1)
    {
        // reset STB flag
        EventHandler.getInstance().sendLoading(false);
        String subResult = "";
        if (arg1 != null)
        {
            // extract code and status of the subscription/unsubscription
            // operation
            subResult = arg1.getString("embAppOptCode");
            if (!alreadySubscribed)
            {
                // Logged only for subscribe requests; a missing optStatus is recorded as -1.
                StatEnabler.getInstance().logEvent("subscription_rec", Integer.toString(arg1.getInt("optStatus", -1)), subResult);
            }
        }
        // subResult is non-empty only if arg1 was non-null, so arg1 can be read below. Success
        // needs both status 0 and a returned option code.
        if (arg0 == 0 && subResult.length() > 0)
        {
            // operation successful
            expirationDate = arg1.getString("expirationDate");
            // Only unsubscription success and the failures are posted, so they run on the view's
            // UI thread.
            if (this.alreadySubscribed)
            {
                // notify user of the unsubscription result
                this.post(new AlreadySubscribedRunnable(this));
            }
            else
            {
                // A PAYX result with payg allowed goes back to the previous page; other successful
                // subscriptions refresh.
                if ("PAYX".equals(subResult) && AppPreferences.getInstance().isPaygAllowed())
                {
                    // redirect back to previous page
                    EventHandler.getInstance().sendPlayPendingChannel();
                }
                else
                {
                    // simple subscription case, refresh
                    EventHandler.getInstance().sendSubscriptionSuccessful();
                }
            }
        }
        else
        {
            // operation failed
            if (!alreadySubscribed)
            {
                // post simple failure message to the view for user notification
                this.post(new SubscribeFailedRunnable(this));
            }
            else
            {
                // post unsubscription failure message to the view for user notification
                this.post(new UnsubscribeFailedRunnable(this));
            }
        }
    }

    @Override
    public final void onError(int arg0)
    {
        // nothing to do
    }

    /**
     * With no channel name the header collapses to height 0 instead of being removed, so the list
     * still counts one header. Before the header joins the list its layout params are null, and
     * only the text is set.
     */
    private void updateHeaderText()
    {
        if (headerView != null)
        {
            if (!TextUtils.isEmpty(channelName))
            {
                String headerContent = String.format(this.getContext().getString(R.string.str_subscription_payment), channelName);
                headerView.setText(headerContent);
                headerView.setMaxHeight(Integer.MAX_VALUE);
                ViewGroup.LayoutParams layoutParams = headerView.getLayoutParams();
                if (layoutParams != null)
                {
                    layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
                }
            }
            else
            {
                headerView.setHeight(0);
            }
        }
    }

}
