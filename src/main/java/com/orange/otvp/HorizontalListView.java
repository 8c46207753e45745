/*
 * Shows adapter items in one horizontal row and scrolls it with a Scroller. Every item gets the
 * size measured from adapter item 0, so each item's x position is
 * position*(itemWidth+itemSpacing). Only items that overlap the viewport get views: onLayout
 * builds them from scratch, onDraw removes views that have left the viewport and adds the ones now
 * inside it. scrollTo clamps every scroll to the minScrollX..maxScrollX range that onLayout works
 * out, and all touch input goes to a GestureDetector.
 */
package com.orange.otvp;

import android.content.Context;
import android.database.DataSetObserver;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.Scroller;

import com.orange.otvp.epg.Density;
import com.orange.owtves.R;

public class HorizontalListView extends AdapterView<Adapter>{
	/**
	 * Both bounds start at 0, so until the first onLayout every scrollTo pins the view to 0.
	 */
	int minScrollX;
	int maxScrollX;
	
	
	private int itemWidth;
	private int itemHeight;
	private int contentWidth;
	/**
	 * Both defaults are replaced in the constructor by density-scaled values.
	 */
	private int edgePadding = 10;
	private int itemSpacing = 10;
	boolean scrolling = false;
	/**
	 * -1 means no selection is waiting; setSelection stores a position that the next changed
	 * onLayout applies.
	 */
	private int pendingSelection = -1;
	
	CachedAdapter adapter;
	Scroller scroller;
	
	
	private GestureDetector gestureDetector;
	private GestureDetector.OnGestureListener gestureListener = new HorizontalListGestureListener(this);
	DataSetObserver dataObserver = new HorizontalListDataObserver(this);

	public HorizontalListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		gestureDetector = new GestureDetector(context,gestureListener);
		scroller = new Scroller(context);
		
		// Tablets get wider spacing (30dp) and edge padding (20dp) than phones (15dp each).
		if(DeviceUtils.isTablet(context)) {
			itemSpacing = Density.getInstance().dpToPx(30.0f);
			edgePadding = Density.getInstance().dpToPx(20.0f);
		} else {
			itemSpacing =  Density.getInstance().dpToPx(15.0f);
			edgePadding = Density.getInstance().dpToPx(15.0f);			
		}
	}
	
	public HorizontalListView(Context context, AttributeSet attrs) {
		this(context,attrs,0);
	}
	
	/**
	 * Drops all item views and lays them out again for the current adapter content.
	 */
	void reloadItems() {
		removeAllViewsInLayout();
		if (adapter.getCount()>0) {
			measureItems();
			requestLayout();
			invalidate();
		}
	}
	
	/**
	 * Assumes every item has the size of item 0. Example: 4 items 100px wide with 15px spacing
	 * give contentWidth 4*100 + 3*15 = 445.
	 */
	final void measureItems() {
		if(adapter!=null) {
			View child = adapter.getView(0, null, null);
			child.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
			itemWidth = child.getMeasuredWidth();
			itemHeight = child.getMeasuredHeight();
			contentWidth = itemWidth*adapter.getCount() + itemSpacing*(adapter.getCount()-1);
		}	
	}
	
	@Override
	public void draw(Canvas canvas) {		
		super.draw(canvas);
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		// While a fling or scroll is running, each draw moves to the next scroller position and
		// invalidates again, until the scroller ends and scrolling is cleared.
		if(scroller.computeScrollOffset()) {
			int scrollx = scroller.getCurrX();
			int scrolly = scroller.getCurrY();
			scrollTo(scrollx,scrolly);
			invalidate();
		} else {
			scrolling = false;
		}	
		int left = getScrollX();
		int right = getScrollX()+getWidth();
		
		for(int r=0;r<getChildCount();r++) {
			View view = getChildAt(r);
			// Here l holds the view's right edge and rgt its left edge, so a view is removed only
			// when it lies wholly before or wholly after the viewport.
			int l = view.getRight();
			int rgt = view.getLeft();
			if(l<left || rgt>right) {
				removeViewInLayout(view);
			}
		}
		layoutVisibleViews(getTop(), getBottom());
	}
	
	

	@Override
	public View getSelectedView() {
		return null;
	}

	
	private void layoutVisibleViews(int t,int b) {
		if (adapter==null)
			return;
		
		int left = getScrollX();
		int right = getScrollX()+getWidth();
		
		// With no children these stay at MAX_VALUE and MIN_VALUE, so every item that overlaps the
		// viewport passes the test below and gets a view.
		int minViewportx = Integer.MAX_VALUE;
		int maxViewPortx = Integer.MIN_VALUE;
		
		for(int r=0;r<getChildCount();r++) {
			View view = getChildAt(r);
			minViewportx = Math.min(view.getLeft() , minViewportx);
			maxViewPortx = Math.max(view.getRight() , maxViewPortx);
		}
		
		int currentx = 0;
		for(int r=0;r<adapter.getCount();r++) {
			if ((currentx+itemWidth)>left && currentx<right) {
				// An item gets a new view only when it lies wholly outside the span already
				// covered by children, so items that are already laid out are not added twice.
				if ((currentx+itemWidth)<minViewportx || currentx>maxViewPortx) {
					View child = adapter.getView(r, null, this);
					addViewInLayout(child, -1, child.getLayoutParams());
				
					child.measure(0, 0);
					
					// Stores the adapter position on the view under the R.id.about_copyright key.
					child.setTag(R.id.about_copyright, r);
					// Centers the item vertically, e.g. height 120 and itemHeight 80 give top 20.
					int viewTop = ((b-t)-itemHeight)/2;
					child.layout(currentx, viewTop,currentx+itemWidth, viewTop+itemHeight);
				}				
			}
			currentx+=(itemWidth+itemSpacing);
		}
		
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		if(adapter!=null) {
			// Height is the item height plus vertical padding; the width stays as the parent
			// measured it.
			int height = getPaddingTop()+itemHeight+getPaddingBottom();
			setMeasuredDimension(getMeasuredWidth(), height);
		}
	}
	
	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		super.onLayout(changed, l, t, r, b);
		// Views are rebuilt only when the layout bounds change.
		if(adapter==null || changed==false)
			return;
		removeAllViewsInLayout();
		if(scroller.computeScrollOffset()) {
			scrollTo(scroller.getCurrX(),scroller.getCurrY());
		}
		
		layoutVisibleViews(t, b);
		if (contentWidth < getWidth()) {
			// Content narrower than the view is centered by fixing both bounds; e.g. width 600 and
			// content 445 give -(155)/2 = -77.
			minScrollX = maxScrollX = -(getWidth()-contentWidth)/2;
		} else {
			// Wider content can scroll edgePadding beyond either end, and the scroll resets to the
			// start.
			minScrollX = -edgePadding;
			maxScrollX = contentWidth-getWidth()+edgePadding;
			scrollTo(-edgePadding, getScrollY());
		}		
		if (pendingSelection != -1) {
			int selected = pendingSelection;
			int vcenter = getWidth()/2;
			// Centers the pending item, e.g. item 3, width 100, spacing 15 and view width 600 give
			// 345+50-300 = 95; scrollTo then clamps it.
			int position = (itemWidth*selected)+(itemSpacing*(selected))+itemWidth/2;
			scrollTo(position-vcenter, 0);
			pendingSelection = -1;
		}
		
		if(getScrollX()<minScrollX) {
			scrollTo(minScrollX,getScrollY());
		}
		if(getScrollX()> maxScrollX) {
			scrollTo(maxScrollX,getScrollY());
		}
		
	}
	
	@Override
	public void scrollTo(int x, int y) {
		x = Math.min(maxScrollX, x);
		super.scrollTo(Math.max(minScrollX,x), y);
	}

	@Override
	public Adapter getAdapter() {
		return adapter;
	}

	@Override
	public void setAdapter(Adapter adapter) {
		// Anything other than a CachedAdapter fails the cast with ClassCastException.
		attachAdapter((CachedAdapter)adapter);
	}

	@Override
	public void setSelection(final int position) {
		pendingSelection = position;
		
	}
	
	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		// super is never called, so child views get no touch events through this path; only the
		// gesture listener sees them.
		return gestureDetector.onTouchEvent(ev);
	}
	
	public final void attachAdapter(CachedAdapter adapter) {
		this.adapter = adapter;
		// The observer lets data changes in the adapter reach this view.
		this.adapter.registerDataSetObserver(dataObserver);
		removeAllViewsInLayout();
		if (this.adapter.getCount()>0) {
			measureItems();
			requestLayout();
			invalidate();
		}
	}

}
