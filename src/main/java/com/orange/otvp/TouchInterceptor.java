/*
 * A ListView whose rows can be dragged to a new position. A touch on a row's drag handle copies
 * the row into a floating image shown in its own window. Moving the finger moves that image and
 * resizes the rows to open a gap at the target slot, and release reports the start and target
 * positions to the drop listener. onInterceptTouchEvent sets up the drag on ACTION_DOWN, and
 * onTouchEvent handles moves and release only while the floating image exists. Dragging works only
 * when a drop listener or drag callback is set. A gesture detector also watches for a nearly
 * horizontal swipe and turns it into a cancel for the list.
 */
package com.orange.otvp;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.orange.owtves.R;

public class TouchInterceptor extends ListView{
	/**
	 * One shared scratch rectangle, reused for hit tests so that touch events allocate none.
	 */
	private final Rect tempRect = new Rect();
	private ImageView dragImage;
	private WindowManager windowManager;
	private WindowManager.LayoutParams dragParams;
	/**
	 * Adapter position of the row where the drag began.
	 */
	private int originPosition;
	private int touchOffsetY; //distance from top of list item to point where it was touched
	private int screenOffsetY; //offset from top of screen to top of list
	private int upperScrollBound; //scroll up if above this 
	private int lowerScrollBound; //scroll down if below this
	private int listHeight;
	/**
	 * The constructor sets 0, which enables the swipe detector; value 1 fades the floating image
	 * as the finger moves right.
	 */
	private int mode = -1;
	private final int touchSlop;
	/**
	 * Standard row height, restored after a drag.
	 */
	private final int normalHeight;
	/**
	 * Height of the row that opens as the gap at the drop target.
	 */
	private final int expandedHeight;
	private Bitmap dragBitmap;
	/**
	 * Current target position during a drag; it starts equal to originPosition.
	 */
	private int sourcePosition;
	private DragCallback dragCallback;
	private DropListener dropListener;
	private GestureDetector gestureDetector;
	private ViewGroup dragItemView;
	
	/**
	 * Detects a nearly horizontal scroll. Example: dX = 64 and dY = 1 gives 1 > 64 / 32 = 2 false
	 * and 64 > 4 true, so with lastDelta at 0 it returns true. With dY = 3 it counts as vertical
	 * and returns false.
	 */
	private class DragGestureListener extends GestureDetector.SimpleOnGestureListener {
		private float lastDelta;
		
		@Override
		public boolean onScroll(MotionEvent v0, MotionEvent v1, float dX, float dY){
			if (mode == 0){
				final float ax0 = v0.getX();
				final float ax1 = v1.getX();
				final float dXTravelled = ax1 - ax0;
				final float dYTravelled = v1.getY() - v0.getY();
				final float slopV = 4.0f;
				final float slopH = 32.f;
				boolean verticalOverHorizontal = Math.abs(dYTravelled) > Math.abs(dXTravelled / slopH);
				boolean yOverX = Math.abs(v0.getX() - ax1) > Math.abs(v0.getY() - v1.getY()) * slopV;
				// A qualifying scroll must also not travel less far in x than the last recorded
				// one; matching resets the record.
				if (!verticalOverHorizontal && yOverX && dXTravelled >= lastDelta){
					lastDelta = 0.0f;
					return true;
				}
				else if (verticalOverHorizontal || !yOverX) return false;
				// Stores the x travel of a horizontal-leaning scroll that did not qualify, for
				// comparison with the next one.
				lastDelta = dXTravelled;
			}
			return false;
		}
	}
	
	public TouchInterceptor(Context context, AttributeSet attrs){
		super(context, attrs);
		// Slop keeps the initial scroll bounds away from the touch point.
		touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
		Resources res = getResources();
		normalHeight = res.getDimensionPixelSize(R.dimen.normal_height);
		expandedHeight = res.getDimensionPixelSize(R.dimen.expanded_height);
		mode = 0;
	}
	
	@Override
	public boolean onInterceptTouchEvent(MotionEvent me){
		// The detector is created lazily, on the first intercepted event.
		if(gestureDetector == null && mode == 0){
			gestureDetector = new GestureDetector(getContext(), new DragGestureListener());
		}
		if (dragCallback != null || dropListener != null){
			switch(me.getAction()){
			case MotionEvent.ACTION_DOWN:
				int x = (int) me.getX();
				int y = (int) me.getY();
				int itemNumber = pointToPosition(x, y);
				// Position 0 never starts a drag, and a touch on no row does nothing.
				if(itemNumber == INVALID_POSITION || itemNumber == 0) break;
				// The adapter position is turned into a child index by subtracting the first
				// visible position.
				dragItemView = (ViewGroup) getChildAt(itemNumber - getFirstVisiblePosition());
				touchOffsetY = y - dragItemView.getTop();
				// Difference between the raw screen y and the list-local y, which is the list's
				// top on screen.
				screenOffsetY = ((int) me.getRawY()) - y;
				// Every draggable row must contain this handle view, or the next call throws.
				View dragHandle = dragItemView.findViewById(R.id.otvp_more_edit_item_dragger);
				int[] loc = new int[2];
				dragHandle.getLocationOnScreen(loc);
				Rect rect = tempRect;
				dragHandle.getDrawingRect(rect);
				// A drag starts only when the touch's screen x lies past the handle's screen x minus half its width.
				if(me.getRawX() > loc[0] - (rect.width() / 2)){
					dragItemView.setDrawingCacheEnabled(true);
					TextView textView = (TextView) dragItemView.findViewById(R.id.otvp_more_edit_item_text);
					// The row's text turns to the pressed colour before its snapshot is taken, so
					// the floating image shows that colour; restoreItems sets it back.
					textView.setTextColor(getContext().getResources().getColor(R.color.text_list_item_pressed));
					Bitmap bm = Bitmap.createBitmap(dragItemView.getDrawingCache());
					// Removes any floating image left from an earlier drag before a new one is
					// added.
					removeDragView();
					dragParams = new WindowManager.LayoutParams();
					dragParams.gravity = Gravity.TOP;
					dragParams.x = 0;
					// Puts the image's top at the row's screen top. Example: y 300, touch offset
					// 20 and screen offset 150 give 430.
					dragParams.y = y - touchOffsetY + screenOffsetY;
					dragParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
					dragParams.width = WindowManager.LayoutParams.WRAP_CONTENT;
					// Because the window is not touchable, touches still reach the list during the
					// drag.
					dragParams.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
							| WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
							| WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
							| WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN;
					dragParams.format = PixelFormat.TRANSLUCENT;
					dragParams.windowAnimations = 0;
					Context ctx = getContext();
					ImageView iv = new ImageView(ctx);
					iv.setBackgroundColor(ctx.getResources().getColor(R.color.background_modify_highlight));
					iv.setImageBitmap(bm);
					dragBitmap = bm;
					windowManager = (WindowManager) ctx.getSystemService(Context.WINDOW_SERVICE);
					windowManager.addView(iv, dragParams);
					dragImage = iv;
					sourcePosition = itemNumber;
					originPosition = sourcePosition;
					listHeight = getHeight();
					// Example: list height 900, y 200 and slop 16 give an upper bound of min(184,
					// 300) = 184 and a lower bound of max(216, 600) = 600.
					upperScrollBound = Math.min(y - touchSlop, listHeight / 3);
					lowerScrollBound = Math.max(y + touchSlop, listHeight * 2 / 3);
					// The down is not intercepted; later events in this view reach onTouchEvent
					// through dragImage.
					return false;
				}
				// A touch outside the handle leaves no floating image, so onTouchEvent falls back
				// to normal list behaviour.
				dragImage = null;
			}
		}
		return super.onInterceptTouchEvent(me);
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent me){
		// A detected swipe is passed to the list as a cancel, and the drag code is skipped for
		// that event.
		if(gestureDetector != null && gestureDetector.onTouchEvent(me)){
		    me.setAction(MotionEvent.ACTION_CANCEL);
		    super.onTouchEvent(me);
			return true;
		}
		// Drag handling runs only while a floating image exists.
		if((dragCallback != null || dropListener != null) && dragImage != null){
			int action = me.getAction();
			switch(action){
			case MotionEvent.ACTION_DOWN:
			case MotionEvent.ACTION_MOVE:
				int x = (int) me.getX();
				int y = (int) me.getY();
				if(mode == 1){
					int w = dragImage.getWidth();
					float alpha = 1.0f;
					int deltaX = w - x;
					// Full opacity up to half the image width, then fading to zero at the right
					// edge. Example: width 400 and x 300 give 100 / 200 = 0.5.
					if(x > w / 2){
						alpha = deltaX / ((float) w / 2);
					}
					dragParams.alpha = alpha;
				}
				dragParams.y = y - touchOffsetY + screenOffsetY;
				windowManager.updateViewLayout(dragImage, dragParams);
				int adjustedY = y - touchOffsetY;
				// The target is found by probing 32 px above the top of the dragged image.
				adjustedY -= 32;
				int mItemNumber = -1;
				Rect rect = tempRect;
				// Children are scanned from the bottom for the first one whose hit rectangle
				// contains the probe point.
				for(int i=getChildCount() - 1; i >= 0; i--){
					View item = getChildAt(i);
					item.getHitRect(rect);
					if(rect.contains(0, adjustedY)){
						mItemNumber = i + getFirstVisiblePosition();
						break;
					}
				}
				// A hit at or above the origin targets the next position. Example: origin 3 over
				// row 2 targets 3, and over row 5 targets 5. A probe above the list targets 0.
				if (mItemNumber >= 0){
					if (mItemNumber <= originPosition){
						mItemNumber ++;
					}
				} else if (adjustedY < 0){
					mItemNumber = 0;
				}
				// Target 0 or no hit leaves the layout and scrolling unchanged for this event,
				// which keeps the first row fixed.
				if (mItemNumber <= 0){
					break;
				}
				boolean doExpand = false;
				// Rows are resized only on the first event or when the target changes.
				if (action == MotionEvent.ACTION_DOWN
						|| mItemNumber != sourcePosition){
					if (dragCallback != null){
					}
					sourcePosition = mItemNumber;
					// Child index of the target within the visible rows.
					final int numHeaders = sourcePosition - getFirstVisiblePosition();
					final int numItems = getCount();
					// When moving down past the origin, the gap opens on the child after the
					// target, unless the target is the last item. Example: first visible 0, origin
					// 2, target 5 and 10 items give 6, while target 9 gives 9.
					final int expandPos =
							sourcePosition > originPosition && sourcePosition != numItems - 1 ? numHeaders + 1 : numHeaders;
					View originView = getChildAt(originPosition - getFirstVisiblePosition());
					for (int i = 0; ;i++){
						View child = getChildAt(i);
						if (child == null){
							break;
						}
						int height = normalHeight;
						int visibility = View.VISIBLE;
						int gravity = Gravity.BOTTOM;
						// If the target is the origin, the origin row keeps its height but is
						// hidden; otherwise it shrinks to 1 px so the gap replaces it.
						if (child.equals(originView)){
							if (sourcePosition == originPosition){
								gravity = Gravity.BOTTOM;
								visibility = View.INVISIBLE;
							} else{
								height = 1;
							}
						} else if (i == expandPos){
							doExpand = true;
							height = expandedHeight;
							// On the last item the content sits at the top of the expanded row, so
							// the gap opens below it; elsewhere the gap opens above.
							gravity = sourcePosition == numItems - 1 ? Gravity.TOP : Gravity.BOTTOM;
						}
						ViewGroup.LayoutParams layoutParams = child.getLayoutParams();
						// Every other visible row is reset to normal height and made visible,
						// which clears the gap left by an earlier target.
						layoutParams.height = height;
						child.setLayoutParams(layoutParams);
						child.setVisibility(visibility);
						RelativeLayout rl = (RelativeLayout) child.findViewById(R.id.otvp_more_edit_list_item);
						if (rl != null) {
							rl.setGravity(gravity);
						}
					}
				}
				//scroll list if near a boundary
				if (y >= listHeight / 3){
					upperScrollBound = listHeight / 3;
				}
				if (y <= listHeight * 2 / 3){
					lowerScrollBound = listHeight * 2 / 3;
				}
				// No upward scroll while a gap is open and the finger is above the upper bound.
				if(y < upperScrollBound && doExpand) break;
				int scrollSpeed = 0;
				if (y > lowerScrollBound){
					// Example: height 900 and lower bound 600 give speed 16 below 750 and speed 2
					// between 601 and 750; above the upper bound the same rule gives negative
					// speeds.
					scrollSpeed = y > (listHeight + lowerScrollBound) / 2 ? 16 : 2;
				} else if (y < upperScrollBound) {
					scrollSpeed = y < upperScrollBound / 2 ? -16 : -2;
				}
				if (scrollSpeed == 0) break;
				// Scrolling is anchored on the row at the list's vertical middle; if that lands on
				// a divider, a point further down is tried.
				int first = pointToPosition(0, listHeight / 2);
				if (first == INVALID_POSITION){
					first = pointToPosition(0, listHeight / 2 + getDividerHeight() + 64);
				}
				View firstView = getChildAt(first - getFirstVisiblePosition());
				if (firstView != null){
					int top = firstView.getTop();
					// Moving the anchor row's top by the speed scrolls the content: a positive
					// speed scrolls down and a negative one scrolls up.
					setSelectionFromTop(first, top - scrollSpeed);
				} else if (y > lowerScrollBound && getChildAt(1) != null){
					setSelectionFromTop(1, 0);
				}
				break;
			case MotionEvent.ACTION_CANCEL:
			case MotionEvent.ACTION_UP:
				rect = tempRect;
				dragImage.getDrawingRect(rect);
				removeDragView();
				// The cutoff is half of the floating image's width.
				float maxX = rect.right * 0.5f;
				// In mode 1, releasing past the cutoff cancels the drop.
				if(mode == 1 && me.getX() > maxX){
					restoreItems();
					break;
				}
				// The drop is reported only on release and for a target within the item count.
				if (action == MotionEvent.ACTION_UP && dropListener != null && sourcePosition >= 0 && sourcePosition < getCount()){
					dropListener.onDrop(originPosition, sourcePosition);
				}
				// Row heights, visibility and text colour are reset after every release or cancel.
				restoreItems();
				break;
			default:
				break;
			}
			return true;
		}
		return super.onTouchEvent(me);
	}
	
	/**
	 * Needs dragItemView from a drag that started. Resets every child; when the children run out
	 * it re-sets the adapter, restores the scroll offset and lays out again, then keeps going if
	 * more children now exist.
	 */
	private void restoreItems(){
		TextView textView = (TextView) dragItemView.findViewById(R.id.otvp_more_edit_item_text);
	    textView.setTextColor(getContext().getResources().getColorStateList(R.drawable.otvp_button_color_selector));
		for (int i = 0; ;i++){
			View child = getChildAt(i);
			if (child == null){
				int pos = getFirstVisiblePosition();
				int offset = getChildAt(0).getTop();
				setAdapter(getAdapter()); // force refresh of the list
				setSelectionFromTop(pos, offset);
				layoutChildren(); // force update of child views height
				if((child = getChildAt(i)) == null) break;
			}
			ViewGroup.LayoutParams layoutParams = child.getLayoutParams();
			layoutParams.height = normalHeight;
			child.setLayoutParams(layoutParams);
			child.setVisibility(View.VISIBLE);
		}
	}
	
	/**
	 * The image is cleared before the bitmap is recycled. The fields are set to null, so a second
	 * call does nothing.
	 */
	private void removeDragView(){
		if (dragImage != null){
			((WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE)).removeView(dragImage);
			dragImage.setImageDrawable(null);
			dragImage = null;
		}
		if (dragBitmap != null){
			dragBitmap.recycle();
			dragBitmap = null;
		}
	}
	
	/**
	 * Static entry points that let other classes call these private methods.
	 */
	static void restoreItems(TouchInterceptor list){
		list.restoreItems();
	}
	
	static void removeDragView(TouchInterceptor list){
		list.removeDragView();
	}
	
	/**
	 * A non-null listener is enough to enable dragging.
	 */
	public final void setDropListener(DropListener dropListener){
		this.dropListener = dropListener;
	}
}
