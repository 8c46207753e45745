/*
 * Builds the gallery cells of channel logos for the program guide. Each cell is a FrameLayout
 * holding a newly built LogoImageView. The view gets a spinner drawable parsed from an animation
 * resource, plus the Handler set through setHandler. Selection is shown by swapping the logo's
 * frame background.
 */
package com.orange.otvp.epg;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.XmlResourceParser;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.view.Gravity;
import android.view.InflateException;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.orange.otvp.AppPreferences;
import com.orange.otvp.ChannelGalleryAdapter;
import com.orange.otvp.LogoImageView;
import com.orange.owtves.R;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParserException;

/**
 * Adapter used in the Gallery of channel logos of the EPG
 */
public final class EpgLogoAdapter extends ChannelGalleryAdapter {

    private LayoutInflater inflater;
    private Context context;
    /**
     * When set, this view becomes the callback of each spinner drawable, so frame changes
     * invalidate it.
     */
    private View callbackView;
    /**
     * Stays null until setHandler is called; logo views built before then receive a null handler.
     */
    private Handler handler;

    /**
     * @see ChannelGalleryAdapter
     */
    public EpgLogoAdapter(final Context context, final View view) {
        super(context);
        this.context = context;
        callbackView = view;
        inflater = LayoutInflater.from(context);
        handler = null;
    }

    public final void setHandler(final Handler handler) {
        this.handler = handler;
    }

    /**
     * @param pos The position of the channel logo in the Gallery
     */
    @Override
    public final View getView(final int pos, final View convert, final ViewGroup parent) {
        FrameLayout result = null;
        Drawable animation = null;
        // The raw gallery position is passed through wrapPosition, and the result is used both for
        // binding and for the selection check.
        final int position = wrapPosition(pos);

        // A recycled cell is reused only when it is a FrameLayout; any other view is replaced by a
        // freshly inflated one.
        if(convert != null && convert instanceof FrameLayout) {
            result = (FrameLayout) convert;
            // The logo of the row it showed before is dropped, so logos do not pile up.
            result.removeAllViews();
        } else {
            try {
                result = (FrameLayout) inflater.inflate(R.layout.otvp_epg_logo, parent, false);
            } catch(InflateException e) {

            }
        }

        XmlResourceParser parser = null;
        try {
            // A new spinner drawable is parsed for every cell, so no two logos share animation
            // state.
            parser = context.getResources().getAnimation(R.anim.spinner_animation);
            animation = Drawable.createFromXml(context.getResources(), parser);
        } catch(Resources.NotFoundException e) {
            // Each failure is only logged, and only when logging is enabled; animation then stays
            // null.
            if(AppPreferences.getInstance().isLoggingEnabled()) {
                e.printStackTrace();
            }
        } catch(XmlPullParserException e) {
            if(AppPreferences.getInstance().isLoggingEnabled()) {
                e.printStackTrace();
            }
        } catch(IOException e) {
            if(AppPreferences.getInstance().isLoggingEnabled()) {
                e.printStackTrace();
            }
        } finally {
            // The parser is closed in finally, so the resource is released whether or not parsing
            // failed.
            if(parser != null) {
                parser.close();
            }
        }

        LogoImageView item = new LogoImageView(context, animation, handler);
        if(callbackView != null) {
            animation.setCallback(callbackView);
        }

        // The cell is 2 px wider and taller than the icon, and the logo is centered in it. For a
        // 48×36 icon that gives 50×38.
        item.setLayoutParams(new FrameLayout.LayoutParams(iconWidth + 2, iconHeight + 2, Gravity.CENTER));
        bindView(item, position);

        // selectedPosition is wrapped the same way as position, so the two compare within the same
        // range.
        if(position == wrapPosition(selectedPosition)) {
            item.setBackgroundResource(R.drawable.otvp_icon_frames_pressed);
        } else {
            item.setBackgroundResource(R.drawable.otvp_icon_frames);
        }

        result.addView(item);

        return result;
    }
}
