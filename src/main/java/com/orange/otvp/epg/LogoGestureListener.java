/*
 * Turns confirmed single taps on a LogoListView into item clicks by hit-testing the list's
 * children against the tap point.
 */
package com.orange.otvp.epg;

import android.graphics.Rect;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

final class LogoGestureListener extends GestureDetector.SimpleOnGestureListener
{

    final LogoListView listView;

    LogoGestureListener(LogoListView lv)
    {
        listView = lv;
    }

    @Override
    public final boolean onDown(MotionEvent event)
    {
        // Returning true from onDown keeps the detector following the gesture through to the tap
        // confirmation.
        return true;
    }

    @Override
    public final boolean onSingleTapConfirmed(MotionEvent event)
    {

        // The point is tested in list coordinates with no scroll offset. Every child containing it
        // gets performItemClick, with its child index used as both position and adapter item
        // index.
        for (int i = 0; i < listView.getChildCount(); i++)
        {
            View view = listView.getChildAt(i);
            Rect rect = new Rect();
            int x = (int)event.getX();
            int y = (int)event.getY();
            view.getHitRect(rect);
            if (rect.contains(x, y))
            {
                listView.performItemClick(view, i, listView.getAdapter().getItemId(i));
            }
        }

        return super.onSingleTapConfirmed(event);
    }
}
