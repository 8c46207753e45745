package com.orange.otvp;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.orange.owtves.R;

/**
 * Specific frame layout for the channel carousel.
 * Places the carousel child at its remembered left margin.
 */
public class ChannelCarouselLayout extends FrameLayout {
    ///////////////////////////////////////////////////////////////////////////
    // MEMBERS
    ///////////////////////////////////////////////////////////////////////////
    private int leftOffset;

    ///////////////////////////////////////////////////////////////////////////
    // CONSTRUCTORS
    ///////////////////////////////////////////////////////////////////////////
    /**
     * Creates a channel carousel layout from XML.
     * This constructor is used by the layout inflater when this component is
     * part of the layout.
     * @param context  Application context.
     * @param defStyle Additional style information.
     * @param attrs    Layout XML attributes.
     */
    public ChannelCarouselLayout(final Context context,
                                 final AttributeSet attrs,
                                 final int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Creates a channel carousel layout from XML.
     * This constructor is used by the layout inflater when this component is
     * part of the layout.
     * @param context Application context.
     * @param attrs   Layout XML attributes.
     */
    public ChannelCarouselLayout(final Context context,
                                 final AttributeSet attrs) {
        this(context, attrs, 0);
    }

    ///////////////////////////////////////////////////////////////////////////
    // PUBLIC METHODS
    ///////////////////////////////////////////////////////////////////////////
    @Override
    protected void onLayout(final boolean changed, final int left,
                            final int top, final int right,
                            final int bottom) {
        // The base layout runs first, then the carousel's left edge is overridden.
        super.onLayout(changed, left, top, right, bottom);

        for (int i = 0; i < getChildCount(); ++i) {
            final View currentView = getChildAt(i);
            if (currentView.getId() == R.id.video_channel_carousel) {
                // Holds for FrameLayout children, because FrameLayout.LayoutParams extends
                // MarginLayoutParams.
                final ViewGroup.MarginLayoutParams params =
                        (ViewGroup.MarginLayoutParams)
                                currentView.getLayoutParams();
                // A margin of 0 keeps the earlier offset.
                if (params.leftMargin != 0) {
                    leftOffset = params.leftMargin;
                }
                // Only the left edge moves. A -822 offset widens the carousel past the screen's
                // left edge while its right edge stays.
                currentView.layout(leftOffset, currentView.getTop(),
                        currentView.getRight(), currentView.getBottom());
            }
        }
    }
}
