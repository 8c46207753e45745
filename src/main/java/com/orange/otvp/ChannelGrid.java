package com.orange.otvp;

import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Display;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.LinearLayout;

import com.orange.owtves.R;

/**
 * Grid showing the channels.
 */
public class ChannelGrid extends GridView {
    ///////////////////////////////////////////////////////////////////////////
    // MEMBERS
    ///////////////////////////////////////////////////////////////////////////
    private static int columnWidth = 0;
    private static int gridWidth = 0;
    private static int screenWidth = 0;

    String optionCode = "";
    private String theme;
    ChannelSelectionListener callback;
    private ChannelCursorAdapter adapter;

    ///////////////////////////////////////////////////////////////////////////
    // CONSTRUCTORS
    ///////////////////////////////////////////////////////////////////////////
    /**
     * Creates a channel grid from XML.
     * This constructor is used by the layout inflater when this component is
     * part of the layout.
     *
     * @param context Application context.
     * @param attrs   XML attributes.
     */
    public ChannelGrid(final Context context, final AttributeSet attrs) {
        super(context, attrs);
    }

    ///////////////////////////////////////////////////////////////////////////
    // PUBLIC METHODS
    ///////////////////////////////////////////////////////////////////////////
    @Override
    public void onWindowFocusChanged(final boolean hasWindowFocus) {
        super.onWindowFocusChanged(hasWindowFocus);
        // After selecting the current channel, it is reset to "-1" and a reload is sent.
        if (hasWindowFocus && adapter != null) {
            final int position = adapter.findChannelPosition(
                    OTVPApplication.getInstance().getCurrentChannel());
            if (position >= 0) {
                setSelection(position);
                OTVPApplication.getInstance().setCurrentChannel("-1");
                EventHandler.getInstance().sendFocusTabs();
            }
        }
    }

    /**
     * Notify that the view attached to the window manager.
     */
    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();

        // The parent must be a LinearLayout that contains header_unlimited_channels.
        final LinearLayout parent = (LinearLayout) getParent();
        if (AppPreferences.getInstance().isUnlimitedChannelIndicator()) {
            parent.findViewById(R.id.
                    header_unlimited_channels).
                    setVisibility(View.VISIBLE);
        } else {
            parent.findViewById(R.id.
                    header_unlimited_channels).
                    setVisibility(View.GONE);
        }

        // A new adapter is created on every attach; detach closes its database.
        adapter = new ChannelCursorAdapter(getContext());
        setAdapter(adapter);
        setOnItemClickListener(itemClickListener);

        applyFilter();

        final Display display =
                ((WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE)).
                        getDefaultDisplay();
        //noinspection deprecation
        screenWidth = display.getWidth();

        // columnWidth must be above 0. For example, with a 1280 px screen and 200 px columns, 6
        // columns need 1350 px, so 5 columns of 1125 px are used. The left padding is then 155/2 +
        // 7 = 84.
        columnWidth = adapter.measureWidth(this);
        // as many columns, each followed by a 25 pixel gap, as fit the screen
        int numColumns = screenWidth / columnWidth;
        int desiredSize = (columnWidth + 25) * numColumns;
        while (desiredSize > screenWidth) {
            desiredSize = (columnWidth + 25) * (--numColumns);
        }
        desiredSize = (columnWidth + 25) * numColumns;
        setNumColumns(numColumns);
        gridWidth = desiredSize;
        setPadding((screenWidth - gridWidth) / 2 + 6 + 1, 0, 0, 0);
        setColumnWidth(columnWidth);
        setHorizontalSpacing(25);
        setVerticalSpacing(25);
    }

    /**
     * Notify that the view is being detached from the window manager.
     */
    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();

        if (adapter != null) {
            adapter.closeDatabase();
        }

        // The callback is dropped on detach and must be set again after reattaching.
        callback = null;
    }

    public static void notifyChannel(final int channelId, final String channelName,
                                     final String title) {
        EventHandler.getInstance().launchChannel(channelId, channelName, title);
    }

    /**
     * Intercept some key events.
     * The select and directional keys are consumed before they reach the
     * input method; all other keys are left alone.
     * @param keyCode Pressed key code.
     * @param event   Key event.
     * @return <code>true</code> if the event was consumed here, <code>false</code> otherwise.
     */
    @Override
    public boolean onKeyPreIme(final int keyCode, final KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_ENTER ||
            keyCode == KeyEvent.KEYCODE_DPAD_CENTER ||
            keyCode == KeyEvent.KEYCODE_DPAD_DOWN ||
            keyCode == KeyEvent.KEYCODE_DPAD_LEFT ||
            keyCode == KeyEvent.KEYCODE_DPAD_RIGHT ||
            keyCode == KeyEvent.KEYCODE_DPAD_UP) {
            return true;
        } else {
            return false;
        }
    }

    @Override
    public View focusSearch(final int direction) {
        return direction == FOCUS_UP ? super.focusSearch(direction) : null;
    }

    ///////////////////////////////////////////////////////////////////////////
    // PRIVATE METHODS
    ///////////////////////////////////////////////////////////////////////////
    private void applyFilter() {
        // Here a non-empty theme selects filtering, and optionCode drives a plain load.
        if (!TextUtils.isEmpty(theme)) {
            adapter.filterChannels(theme);
        } else {
            adapter.loadChannels(optionCode, AppPreferences.getInstance().isUnsubscribedChannelsFiltered());
        }
        if (!adapter.refreshIfChanged()) {
            invalidate();
            requestLayout();
        }
    }

    /**
     * Loads the theme or option code filter from a state bundle and applies it.
     * When an option code is set, its short description is sent as the
     * selection.
     * @param state State bundle to read the filter from.
     */
    public final void loadState(final Bundle state) {
        // When theme is non-empty, optionCode keeps its earlier value, and that value still drives
        // the description lookup below.
        theme = state.getString("theme");
        if (TextUtils.isEmpty(theme))
            optionCode = state.getString("optionCode");
        applyFilter();

        // The filter is applied before optionCode is normalized, so applyFilter can see null.
        if (optionCode == null) {
            optionCode = "";
        } else {
            if (optionCode.length() > 0) {
                final Context context = getContext().getApplicationContext();
                final TvDatabase database = new TvDatabase(context);
                // The database must be opened before the static query and closed after the cursor.
                // A missing subscription sends an empty description.
                database.openDatabase("epgdatabase.db");

                String optionShortDesc = "";
                final Cursor optionCursor =
                        TvDatabase.getSubscriptionByCode(optionCode);
                if (optionCursor != null) {
                    optionShortDesc = optionCursor.getString(
                            optionCursor.getColumnIndexOrThrow("optShortDesc"));
                    optionCursor.close();
                }

                database.closeDatabase();

                EventHandler.getInstance().sendTitle(optionShortDesc);
            }
        }
    }

    ///////////////////////////////////////////////////////////////////////////
    // MEMBER OBJECTS
    ///////////////////////////////////////////////////////////////////////////
    private final AdapterView.OnItemClickListener itemClickListener =
            new GridItemClickListener(this);
}
