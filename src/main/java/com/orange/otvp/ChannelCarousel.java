package com.orange.otvp;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Gallery;

/**
 * Carousel showing the channels.
 * This carousel shows the channels and enables moving between them by
 * scrolling.
 */
public class ChannelCarousel extends Gallery {
    ///////////////////////////////////////////////////////////////////////////
    // MEMBERS
    ///////////////////////////////////////////////////////////////////////////
    private String theme;
    private String optionCode;
    /**
     * Set when a filter is applied while detached. The refresh then runs on the next attach.
     */
    private boolean pendingRefresh = false;
    private boolean attached = false;
    private boolean layoutReady = true;
    private boolean positionFixed = true;
    private boolean databaseClosed = false;

    String selectedChannel;
    ChannelSelectionListener callback;
    ChannelGalleryAdapter adapter;
    /**
     * Set just before a programmatic setSelection. onLayout performs a full layout while it is
     * true.
     */
    boolean ignoreSelection = false;

    ///////////////////////////////////////////////////////////////////////////
    // CONSTRUCTORS
    ///////////////////////////////////////////////////////////////////////////
    /**
     * Creates a channel carousel from XML.
     * This constructor is used by the layout inflater when this component is
     * part of the layout.
     * @param context Application context.
     * @param attrs XML attributes.
     */
    public ChannelCarousel(final Context context, final AttributeSet attrs) {
        super(context, attrs);
    }

    ///////////////////////////////////////////////////////////////////////////
    // PUBLIC METHODS
    ///////////////////////////////////////////////////////////////////////////
    /**
     * Notify that the view attached to the window manager.
     */
    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Set before the deferred applyFilter, so that call requests layout instead of deferring
        // again.
        attached = true;

        if (databaseClosed) {
            databaseClosed = false;
            final String channel = selectedChannel;
            final int position = adapter.getSelectedPosition();
            reload();
            if (position < adapter.getCount()) {
                adapter.setSelectedPosition(position);
                ignoreSelection = true;
                setSelection(position);
            }
            selectedChannel = channel;
        }

        if (pendingRefresh) {
            applyFilter();
            pendingRefresh = false;
        }

        setOnItemClickListener(itemClickListener);
        setOnItemSelectedListener(itemSelectedListener);
    }

    /**
     * Asks the view to measure itself.
     * @param widthMeasureSpec Horizontal space requirements for this view.
     * @param heightMeasureSpec Vertical space requirements for this view.
     */
    @Override
    protected void onMeasure(final int widthMeasureSpec,
                             final int heightMeasureSpec) {
        // Shifts the carousel left with a negative margin. For example, a 1080 px screen, 200 px
        // first item and 34 px item margin give 1080 - 200 - 2*29 = 822, so the margin is -822.
        // The adapter must already exist.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        if (!ReminderManager.enabled) {
            final int screenWidth = getRootView().getWidth();
            final View firstChannel = adapter.getView(0, null, this);
            // Uses the item's declared layout width, not a measured width.
            final int firstChannelWidth = firstChannel.getLayoutParams().width;
            final int itemMargin = com.orange.otvp.epg.Density.getInstance().dpToPx(
                    17.0F);
            final int carouselWidth = screenWidth - firstChannelWidth - 2 *
                    (itemMargin - 5);

            final ViewGroup.MarginLayoutParams params =
                    (ViewGroup.MarginLayoutParams) getLayoutParams();
            params.setMargins(-carouselWidth, params.topMargin,
                    params.rightMargin, params.bottomMargin);
            positionFixed = false;
        }
    }

    /**
     * Reloads channels.
     */
    public final void reload() {
        // Closes the previous adapter's database before replacing the adapter.
        if (adapter != null) {
            adapter.closeDatabase();
        }

        adapter = new ChannelGalleryAdapter(getContext());
        setAdapter(adapter);

        adapter.setSelectedPosition(0);
        applyFilter();

        // Read after filtering, so it names the first channel of the filtered list.
        selectedChannel = adapter.getFirstChannelName();
        // Gallery then reports selection only after a fling settles.
        setCallbackDuringFling(false);
    }

    /**
     * Notify that the view is being detached from the window manager.
     */
    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();

        if (adapter != null) {
            adapter.closeDatabase();
            databaseClosed = true;
        }

        attached = false;
    }

    /**
     * Sets the selected channel name.
     * @param channel Selected channel name.
     */
    public final void setSelectedChannel(final String channel) {
        selectedChannel = channel;
    }

    /**
     * Sets the carousel selection callback.
     * @param listener Selection callback.
     */
    public final void setCallback(final ChannelSelectionListener listener) {
        callback = listener;
    }

    // Doesn't apply the filter.
    /**
     * Sets carousel content filter.
     * @param optionCode Theme option code.
     * @param theme Theme.
     */
    public final void setFilter(final String optionCode, final String theme) {
        // In applyFilter a non-empty optionCode takes precedence over theme.
        this.optionCode = optionCode;
        this.theme = theme;
    }

    /**
     * Moves the carousel selection.
     * @param delta Selection movement: -1 to go left, 1 to go right.
     */
    public final void moveSelection(final int delta) {
        final int position = adapter.getSelectedPosition();
        // Unless the adapter is endless, movement stops at both ends. At position 0, a delta of -1
        // does nothing.
        if (adapter.isEndless() || position > 0 && delta < 0 || delta > 0 &&
            position < adapter.getCount() - 1) {
            selectPosition(position + delta);
        }
    }

    /**
     * Selects a channel by name.
     * @param channelName Channel name to select.
     */
    public final void selectChannel(final String channelName) {
        // Unlike jumpToChannel, this performs an item click, so the click listener runs.
        final int position = adapter.findChannelPosition(channelName);
        if (position >= 0) {
            selectPosition(position);
        }
    }

    /**
     * Selects a channel by position.
     * @param position Position of the channel to select.
     */
    private void selectPosition(final int position) {
        // The click comes first. The flag is set before setSelection so the selection it triggers
        // carries it.
        performItemClick(adapter.getView(position, null, ChannelCarousel.this), position, position);
        ignoreSelection = true;
        setSelection(position);
    }

    /**
     * Marks the next selection as suppressed.
     */
    public final void markSuppressed() {
        ignoreSelection = true;
    }

    /**
     * Loads the carousel content.
     */
    private void applyFilter() {
        if (optionCode != null && optionCode.length() > 0) {
            adapter.filterChannels(optionCode);
        } else {
            adapter.loadChannels(theme, AppPreferences.getInstance().isUnsubscribedChannelsFiltered());
        }

        if (adapter.getCount() > 0) {
            adapter.getChannelId(0);
            adapter.getFirstChannelName();

            // While detached, the refresh waits for onAttachedToWindow. An empty result changes
            // nothing.
            if (attached) {
                if (!adapter.refreshIfChanged()) {
                    invalidate();
                    requestLayout();
                }
            } else {
                pendingRefresh = true;
            }
        }
    }

    /**
     * Jumps to a given channel.
     * The channel is specified by name. If the channel is not found, nothing
     * happens.
     * @param channelName Name of the channel to jump to.
     */
    public final void jumpToChannel(final String channelName) {
        // Moves without an item click. A negative position means not found and is ignored.
        final int position = adapter.findChannelPosition(channelName);
        if (position >= 0) {
            adapter.setSelectedPosition(position);
            ignoreSelection = true;
            setSelection(position);
        }
    }

    /**
     * Find the next focusable view which can be jumped to.
     * Only upward searches are passed on; other directions find nothing.
     * @param direction Focus direction.
     * @return The found view for an upward search, <code>null</code> otherwise.
     */
    @Override
    public View focusSearch(final int direction) {
        // Only an upward search can leave the carousel. Other directions keep focus here.
        return direction == FOCUS_UP ? super.focusSearch(direction) : null;
    }

    @Override
    public boolean onKeyDown(final int keyCode, final KeyEvent event) {
        final boolean processed;
        // Select and D-pad keys are consumed before Gallery sees them, so its own key navigation
        // never runs for those keys.
        if (keyCode == KeyEvent.KEYCODE_ENTER ||
            keyCode == KeyEvent.KEYCODE_DPAD_CENTER ||
            keyCode == KeyEvent.KEYCODE_DPAD_DOWN ||
            keyCode == KeyEvent.KEYCODE_DPAD_LEFT ||
            keyCode == KeyEvent.KEYCODE_DPAD_RIGHT ||
            keyCode == KeyEvent.KEYCODE_DPAD_UP) {
            processed = true;
        } else {
            processed = super.onKeyDown(keyCode, event);
        }

        return processed;
    }

    @Override
    protected void onLayout(final boolean changed, final int l, final int t,
                            final int r, final int b) {
        // Applies the same negative margin as onMeasure.
        if (!ReminderManager.enabled) {
            final int screenWidth = getRootView().getWidth();
            final View firstChannel = adapter.getView(0, null, this);
            final int firstChannelWidth = firstChannel.getLayoutParams().width;
            final int itemMargin = com.orange.otvp.epg.Density.getInstance().dpToPx(
                    17.0F);
            final int carouselWidth = screenWidth - firstChannelWidth - 2 *
                    (itemMargin - 5);

            final ViewGroup.MarginLayoutParams params =
                    (ViewGroup.MarginLayoutParams) getLayoutParams();
            params.setMargins(-carouselWidth, params.topMargin,
                    params.rightMargin, params.bottomMargin);
            layoutReady = false;

            // Children keep their positions unless the size changed or a programmatic selection is
            // pending.
            if (!changed && !ignoreSelection) {
                return;
            }
        }

        super.onLayout(changed, l, t, r, b);
    }

    ///////////////////////////////////////////////////////////////////////////
    // MEMBER OBJECTS
    ///////////////////////////////////////////////////////////////////////////
    private final AdapterView.OnItemClickListener itemClickListener =
            new ChannelClickListener(this);

    private final AdapterView.OnItemSelectedListener itemSelectedListener =
            new CarouselItemSelectedListener(this);
}
