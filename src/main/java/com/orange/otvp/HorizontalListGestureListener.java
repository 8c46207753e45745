/*
 * Gesture callbacks for HorizontalListView: drags scroll the view, flings start its scroller
 * within its scroll bounds, and confirmed taps are reported as clicks on the child under the
 * finger.
 */
package com.orange.otvp;

import android.graphics.Rect;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import com.orange.owtves.R;

final class HorizontalListGestureListener extends GestureDetector.SimpleOnGestureListener {
	
	final HorizontalListView listView;

	HorizontalListGestureListener(HorizontalListView listView) {
		this.listView = listView;
	}

	@Override
	public final boolean onDown(MotionEvent event) {
		return true;
	}

	@Override
	public final boolean onFling(MotionEvent startEvent, MotionEvent endEvent, float velocityX, float velocityY) {
		super.onFling(startEvent, endEvent, velocityX, velocityY);
		// Velocity is negated because scrollX grows as content moves left: a leftward fling of
		// -1000 px/s becomes +1000 and scrolls toward maxScrollX.
		listView.scroller.fling(listView.getScrollX(), 0, (int) -velocityX, 0, listView.minScrollX, listView.maxScrollX, 0, 0);
		listView.invalidate();
		listView.scrolling = true;
		return true;
	}

	@Override
	public final boolean onSingleTapConfirmed(MotionEvent event) {
		// will work on list item click
		super.onSingleTapConfirmed(event);
		if (listView.isClickable()) {
			Rect r = new Rect();
			for (int index = 0; index < listView.getChildCount(); index++) {
				View item = listView.getChildAt(index);
				item.getHitRect(r);
				// Hit rects are in the list's content space, so the touch point is shifted by the
				// scroll offset.
				int clickedX = (int)event.getX() + listView.getScrollX();
				int clickedY = (int)event.getY() + listView.getScrollY();
				if (r.contains(clickedX, clickedY)) {
					// report click event
					if (listView.getOnItemClickListener() != null) {
						// Each child needs an Integer tag under that id; every child hit is
						// reported.
						listView.performItemClick(item, (Integer)item.getTag(R.id.about_copyright), 0);
					}
				}
			}
			return true;
		}
		return false;
	}
	
	@Override
	public final void onLongPress(MotionEvent event) {
		super.onLongPress(event);
	}
	
	@Override
	public final boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
		// Drags are ignored while the scrolling flag set by a fling is still on.
		if (!listView.scrolling) {
			super.onScroll(e1, e2, distanceX, distanceY);
			listView.scrollBy((int)distanceX, 0);
			return true;
		}
		return false;
	}
}
