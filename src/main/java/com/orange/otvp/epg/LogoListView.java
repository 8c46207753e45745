package com.orange.otvp.epg;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Adapter;
import android.widget.AdapterView;

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;
import java.util.Queue;

/**
 * Vertical column of channel logos, one row of itemSize pixels per adapter position. Rows are
 * placed by hand relative to the scroll position, as TimelineView places its ticks, so children
 * stay in view coordinates; rows that leave the visible part are pooled and reused.
 */
public class LogoListView extends AdapterView<Adapter> {
    private Adapter adapter;
    private int itemSize = 0;
    private int scrollY = 0;
    /**
     * Rows currently shown, keyed by adapter position.
     */
    private Map entries = new HashMap();
    private Queue recycledViews = new LinkedList();
    private GestureDetector gestureDetector;

    public LogoListView(Context context, AttributeSet attributeSet) {
        this(context, attributeSet, 0);
    }

    public LogoListView(Context context, AttributeSet attributeSet, int defStyle) {
        super(context, attributeSet, defStyle);
        gestureDetector = new GestureDetector(context, new LogoGestureListener(this));
        setOnItemClickListener(new LogoItemClickListener(this));
        setOnItemSelectedListener(new LogoSelectionListener(this));
    }

    @Override
    public Adapter getAdapter() {
        return adapter;
    }

    @Override
    public void setAdapter(Adapter adapter) {
        this.adapter = adapter;
        clearRows();
        requestLayout();
    }

    @Override
    public View getSelectedView() {
        return null;
    }

    /**
     * Scrolls so the row of the given position is at the top.
     */
    @Override
    public void setSelection(int position) {
        scrollTo(0, position * getItemSize());
    }

    /**
     * Row height. Until setItemSize is called, the natural height of the first logo.
     */
    public final int getItemSize() {
        if (itemSize == 0 && adapter != null && adapter.getCount() > 0) {
            View view = adapter.getView(0, null, this);
            view.measure(MeasureSpec.UNSPECIFIED, MeasureSpec.UNSPECIFIED);
            return view.getMeasuredHeight();
        }
        return itemSize;
    }

    public final void setItemSize(int size) {
        itemSize = size;
        clearRows();
        requestLayout();
    }

    private void clearRows() {
        for (Iterator iterator = entries.values().iterator(); iterator.hasNext();) {
            LogoEntry entry = (LogoEntry) iterator.next();
            removeViewInLayout(entry.view);
            recycledViews.offer(entry.view);
        }
        entries.clear();
    }

    /**
     * The width is that of a logo row; the height is whatever is offered.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = 0;
        if (adapter != null && adapter.getCount() > 0) {
            View view = adapter.getView(0, null, this);
            view.measure(MeasureSpec.UNSPECIFIED, MeasureSpec.UNSPECIFIED);
            width = view.getMeasuredWidth();
        }
        setMeasuredDimension(resolveSize(width + getPaddingLeft() + getPaddingRight(), widthMeasureSpec),
                getDefaultSize(getSuggestedMinimumHeight(), heightMeasureSpec));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        layoutRows();
    }

    /**
     * Does not call super.scrollTo: rows are moved instead, so tap coordinates match the rows'
     * hit rects. x is ignored.
     */
    @Override
    public void scrollTo(int x, int y) {
        if (y != scrollY) {
            scrollY = y;
            layoutRows();
        }
    }

    /**
     * First pools the rows that left the visible part, then adds the rows that entered it. Each
     * row view is tagged with its position as an Integer.
     */
    private void layoutRows() {
        int size = getItemSize();
        if (adapter == null || size <= 0) {
            return;
        }
        int firstPosition = Math.max(scrollY / size, 0);
        int lastPosition = Math.min((scrollY + getHeight()) / size, adapter.getCount() - 1);

        for (Iterator iterator = entries.entrySet().iterator(); iterator.hasNext();) {
            Map.Entry entry = (Map.Entry) iterator.next();
            int position = ((Integer) entry.getKey()).intValue();
            if (position < firstPosition || position > lastPosition) {
                View view = ((LogoEntry) entry.getValue()).view;
                removeViewInLayout(view);
                recycledViews.offer(view);
                iterator.remove();
            }
        }

        for (int position = firstPosition; position <= lastPosition; position++) {
            LogoEntry logoEntry = (LogoEntry) entries.get(Integer.valueOf(position));
            if (logoEntry == null) {
                logoEntry = new LogoEntry(this, (byte) 0);
                logoEntry.view = adapter.getView(position, (View) recycledViews.poll(), this);
                logoEntry.view.setTag(Integer.valueOf(position));
                logoEntry.start = position * size;
                logoEntry.end = logoEntry.start + size;
                LayoutParams layoutParam = logoEntry.view.getLayoutParams();
                if (layoutParam == null) {
                    layoutParam = new LayoutParams(LayoutParams.MATCH_PARENT, size);
                }
                addViewInLayout(logoEntry.view, -1, layoutParam, true);
                entries.put(Integer.valueOf(position), logoEntry);
            }
            int width = getWidth() - getPaddingLeft() - getPaddingRight();
            logoEntry.view.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(size, MeasureSpec.EXACTLY));
            logoEntry.view.layout(getPaddingLeft(), logoEntry.start - scrollY, getPaddingLeft() + width,
                    logoEntry.end - scrollY);
        }
    }

    /**
     * Every touch goes to the gesture detector, which turns taps into item clicks.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        return gestureDetector.onTouchEvent(event);
    }
}
