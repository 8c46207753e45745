package com.orange.otvp;

import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * Animated image view.
 * This class starts / stops the animation associated with the background image
 * according to the view attach / detach to / from the window manager.
 */
public class AnimImageView extends ImageView {
    ///////////////////////////////////////////////////////////////////////////
    // CONSTRUCTORS
    ///////////////////////////////////////////////////////////////////////////
    /**
     * Creates an image view from XML.
     * This constructor is used by the layout inflater when this component is
     * part of the layout.
     * @param context Application context.
     * @param attrs XML attributes.
     * @param defStyle Style.
     */
    public AnimImageView(final Context context, final AttributeSet attrs,
                         final int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Creates an image view from XML.
     * This constructor is used by the layout inflater when this component is
     * part of the layout.
     * @param context Application context.
     * @param attrs XML attributes.
     */
    public AnimImageView(final Context context, final AttributeSet attrs) {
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
        // The background must be an AnimationDrawable or the cast throws. A null background is
        // skipped.
        super.onAttachedToWindow();

        final AnimationDrawable header =
                (AnimationDrawable) getBackground();
        if (header != null) {
            // Started again on every attach, because detaching stops it.
            header.start();
        }
    }

    /**
     * Notify that the view is being detached from the window manager.
     */
    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();

        // Stopped only while running, so no animation keeps going after the view leaves the
        // window.
        final AnimationDrawable header =
                (AnimationDrawable) getBackground();
        if (header != null && header.isRunning()) {
            header.stop();
        }
    }
}
