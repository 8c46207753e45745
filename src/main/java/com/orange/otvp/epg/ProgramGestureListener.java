/*
 * Turns confirmed single taps on a ProgramLayout into a program dialog by hit-testing the layout's
 * children; setContainer must have been called on the layout first.
 */
package com.orange.otvp.epg;

import android.graphics.Rect;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

final class ProgramGestureListener extends GestureDetector.SimpleOnGestureListener
{

    final ProgramLayout layout;

    ProgramGestureListener(ProgramLayout pl)
    {
        layout = pl;
    }

    @Override
    public final boolean onDown(MotionEvent event)
    {
        // Must return true so the detector follows the gesture through to the tap confirmation.
        return true;
    }

    @Override
    public final boolean onSingleTapConfirmed(MotionEvent event)
    {

        for (int i = 0; i < layout.getChildCount(); i++)
        {
            View view = layout.getChildAt(i);
            Rect rect = new Rect();
            // Touch coordinates are relative to the visible area while children sit in content
            // coordinates, so the scroll offset is added; e.g. a tap at x 50 with scrollX 300
            // tests 350 and hits a child spanning 320 to 400.
            int x = (int)event.getX() + layout.getScrollX();
            int y = (int)event.getY() + layout.getScrollY();
            view.getHitRect(rect);
            if (rect.contains(x, y))
            {
                Program program = (Program)view.getTag();
                if (program != null)
                {
                    // The dialog gets the unscrolled on-screen coordinates. Each child containing
                    // the point whose tag is a Program opens one.
                    layout.container.showProgramDialog(program, (int)event.getX(), (int)event
                            .getY());
                }
            }
        }
        return super.onSingleTapConfirmed(event);
    }
}
