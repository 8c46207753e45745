/*
 * A horizontal time ruler showing one tick view per subdivision step, covering only the visible
 * window. Each intervalMillis is split into subdivisions + 1 steps; step 0 is a major tick
 * labelled with majorPattern, the rest are minor ticks labelled with minorPattern. scrollTo and
 * onLayout run updateTicks, which drops out-of-range ticks into per-type recycle queues, creates
 * or reuses an entry for every step in range, and has positionTicks place them on the dp-as-hours
 * scale ProgramLayout also uses. setBaseTime and setOriginOffset fix where the ruler's time origin
 * sits on screen.
 */
package com.orange.otvp.epg;

import android.content.Context;
import android.content.res.TypedArray;
import android.text.format.DateFormat;
import android.util.AttributeSet;
import android.view.InflateException;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.orange.otvp.StyleableIds;
import com.orange.otvp.TimeUtils;
import com.orange.owtves.R;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentHashMap;

public class TimelineView extends ViewGroup {
    private Context context;
    private int scrollX = 0;
    /**
     * Pixel offset subtracted from scrollX before converting to time; setOriginOffset reduces the
     * given value by half a step.
     */
    private int originOffset;
    private long baseTime = 0;
    private boolean needsRelayout = false;
    /**
     * Keyed by each tick's view; as a ConcurrentHashMap it allows removing entries while iterating
     * its entry set in updateTicks.
     */
    private Map tickMap = new ConcurrentHashMap();
    private Queue recycledMajorTicks = new LinkedList();
    private Queue recycledMinorTicks = new LinkedList();
    /**
     * Set only when attributes are supplied; otherwise it stays 0 and the divisions by it in
     * updateTicks throw ArithmeticException.
     */
    private int intervalMillis;
    private LayoutInflater inflater;
    private String majorPattern = "hh:mm";
    private String minorPattern = "";
    /**
     * Count of minor ticks between majors, giving subdivisions + 1 steps per interval.
     */
    private int subdivisions;

    public TimelineView(Context context, AttributeSet attributeSet) {
        this(context, attributeSet, 0);
    }

    public TimelineView(Context context, AttributeSet attributeSet, int defStyle) {
        super(context, attributeSet, defStyle);
        this.context = context;

        if (attributeSet != null) {
            TypedArray a = this.context.obtainStyledAttributes(attributeSet,
                    StyleableIds.firstAppAttrs);

            // Index i reads the i-th entry of StyleableIds.firstAppAttrs: 0 major pattern, 1 minor
            // pattern, 2 interval, 3 subdivisions.
            if (a.hasValue(0)) {
                majorPattern = a.getString(0);
            }

            if (a.hasValue(1)) {
                minorPattern = a.getString(1);
            }

            // Defaults are a 60000 ms interval and 1 subdivision, i.e. two 30000 ms steps per
            // interval.
            intervalMillis = a.getInt(2, 60000);
            subdivisions = a.getInt(3, 1);
            a.recycle();
        }

        scrollX = 0;
        inflater = LayoutInflater.from(this.context);
    }

    public final void setBaseTime(long bt) {
        baseTime = bt;
    }

    /**
     * Half a step in integer arithmetic, converted to pixels; e.g. interval 60000 and subdivisions
     * 1 give 60000 / 2 / 2 = 15000 units.
     */
    public final void setOriginOffset(int oo) {

        float time = TimeUtils
                .unitsToHours((long) (intervalMillis / (subdivisions + 1) / 2));

        originOffset = oo - DensityHolder.instance.dpToPx(time);
    }

    /**
     * Height is the taller of a fresh minor and a fresh major tick measured unconstrained; width
     * comes from the standard measure. A failed inflation leaves a null view here.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        int height = 0;
        View ticker = inflateTick(TickType.MINOR);

        ticker.measure(MeasureSpec.UNSPECIFIED, MeasureSpec.UNSPECIFIED);

        height = ticker.getMeasuredHeight();
        ticker = inflateTick(TickType.MAJOR);
        ticker.measure(MeasureSpec.UNSPECIFIED, MeasureSpec.UNSPECIFIED);
        height = Math.max(height, ticker.getMeasuredHeight());

        setMeasuredDimension(getMeasuredWidth(), height);
    }

    /**
     * Only a changed size or position triggers updateTicks; otherwise ticks keep their places.
     */
    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        if (changed) {
            updateTicks(scrollX);
        }
    }

    /**
     * super.scrollTo is not called, so the view's own scroll offset stays 0 and scrolling shows
     * only through ticks laid out at shifted positions; y is ignored.
     */
    @Override
    public void scrollTo(int x, int y) {
        if (needsRelayout || x != scrollX) {
            needsRelayout = false;
            scrollX = x;

            updateTicks(scrollX);
        }
    }

    public final void requestRelayout() {
        needsRelayout = true;
    }

    /**
     * Here baseTime is the interval index, shadowing the field. Returns the step before the first
     * boundary at or past startTime, never below 0. E.g. interval 60000, subdivisions 1, index 2,
     * startTime 150000: 150000 is not below 150000, so 0.
     */
    private int findTickIndex(long startTime, long baseTime) {
        int tickIndex = 1;
        // Callers pass startTime / intervalMillis as the index, so startTime lies below the next
        // interval's start and the loop stops by subdivisions + 1, keeping the result within 0 to
        // subdivisions.
        while (baseTime * intervalMillis + intervalMillis * tickIndex / (subdivisions + 1) < startTime) {
            tickIndex++;
        }

        tickIndex--;

        return tickIndex;
    }

    /**
     * Inflates against this view for layout params without attaching; an InflateException is
     * swallowed and null returned.
     */
    private View inflateTick(TickType tickType) {
        View view = null;

        try {
            if (tickType == TickType.MAJOR) {
                view = inflater.inflate(R.layout.otvp_epg_major_tick, this, false);
            } else {
                view = inflater.inflate(R.layout.otvp_epg_minor_tick, this, false);
            }
        } catch (InflateException e) {
        }
        return view;
    }

    /**
     * Places each tick from its start and end relative to the window's start time, so pixel 0 is
     * the window's left edge.
     */
    private void positionTicks(long startTime) {
        for (Iterator dataSet = tickMap.entrySet().iterator(); dataSet.hasNext();) {
            Map.Entry entry = (Map.Entry) dataSet.next();

            TickEntry tickEntry = (TickEntry) entry.getValue();

            int left = DensityHolder.instance.dpToPx(TimeUtils
                    .unitsToHours(tickEntry.start - startTime));
            int right = DensityHolder.instance.dpToPx(TimeUtils.unitsToHours(tickEntry.end
                    - startTime));

            tickEntry.view.measure(MeasureSpec.UNSPECIFIED, MeasureSpec.UNSPECIFIED);

            tickEntry.view.layout(left, 0, right, tickEntry.view.getMeasuredHeight());
        }
    }

    private void updateTicks(int scrollX) {
        // The window's time range comes from scrollX minus originOffset, plus the width for the
        // end, on the dp-as-hours scale.
        long startTime = baseTime
                + TimeUtils.hoursToUnits(DensityHolder.instance.pxToDp(scrollX - originOffset));
        long endTime = baseTime
                + TimeUtils.hoursToUnits(DensityHolder.instance.pxToDp(scrollX - originOffset
                        + getWidth()));

        Iterator dataSet = tickMap.entrySet().iterator();
        while (dataSet.hasNext()) {
            Map.Entry entry = (Map.Entry) dataSet.next();

            TickEntry tickEntry = (TickEntry) entry.getValue();

            // A tick is dropped when it ends before the window or starts after it; spans that only
            // touch the window stay.
            if (tickEntry.end < startTime || tickEntry.start > endTime) {
                tickMap.remove(entry.getKey());
                removeViewInLayout(tickEntry.view);

                if (tickEntry.type == TickType.MAJOR) {
                    recycledMajorTicks.offer(tickEntry.view);
                } else {
                    recycledMinorTicks.offer(tickEntry.view);
                }
            }
        }

        long hourIndex;
        int subIndex;
        int entryIndex;
        long entryStart;

        // The first step is the one containing startTime, e.g. interval 60000, subdivisions 1,
        // startTime 100000: hourIndex 1, boundaries 60000, 90000, 120000, so subIndex 1 and
        // entryStart 90000.
        hourIndex = startTime / intervalMillis;
        subIndex = findTickIndex(startTime, hourIndex);
        long endHourIndex = endTime / intervalMillis;
        int endSubIndex = findTickIndex(endTime, endHourIndex);
        // Insertion position among the children, so ticks are added in time order.
        entryIndex = 0;
        entryStart = hourIndex * intervalMillis + intervalMillis * subIndex / (subdivisions + 1);

        long entryEnd;

        // The walk continues through every step of the interval containing endTime, not just up to
        // endTime; ticks past the window are dropped on a later update.
        while (hourIndex <= endHourIndex) {
            TickEntry tickEntry = null;

            // Linear search for an entry already covering this step; a reused entry keeps its
            // view, and its type matches because subIndex is unchanged.
            for (Iterator iterator = tickMap.entrySet().iterator(); iterator.hasNext();) {
                Map.Entry entry = (Map.Entry) iterator.next();

                if ((((TickEntry) entry.getValue()).hourIndex == hourIndex)
                        && (((TickEntry) entry.getValue()).subIndex == subIndex)) {

                    tickEntry = (TickEntry) entry.getValue();
                    break;
                }
            }

            if (tickEntry == null) {
                tickEntry = new TickEntry(this, (byte) 0);

                // Step 0 gets a major view, the others minor views; the pools are separate because
                // the two types inflate different layouts.
                if (subIndex == 0) {
                    tickEntry.view = (View) recycledMajorTicks.poll();
                    tickEntry.type = TickType.MAJOR;
                } else {
                    tickEntry.view = (View) recycledMinorTicks.poll();
                    tickEntry.type = TickType.MINOR;
                }

                if (tickEntry.view == null) {
                    tickEntry.view = inflateTick(tickEntry.type);
                }

                // Keyed by view, so each view belongs to exactly one entry.
                tickMap.put(tickEntry.view, tickEntry);

                LayoutParams layoutParam = tickEntry.view.getLayoutParams();

                if (layoutParam == null) {
                    layoutParam = new LayoutParams(LayoutParams.WRAP_CONTENT,
                            LayoutParams.WRAP_CONTENT);
                    tickEntry.view.setLayoutParams(layoutParam);
                }

                tickEntry.view.measure(
                        MeasureSpec.makeMeasureSpec(layoutParam.width, MeasureSpec.EXACTLY),
                        MeasureSpec.UNSPECIFIED);

                // addViewInLayout adds the child without requesting another layout pass, as this
                // also runs from onLayout.
                addViewInLayout(tickEntry.view, entryIndex, layoutParam, true);
            }

            entryIndex++;
            tickEntry.start = entryStart;
            tickEntry.hourIndex = hourIndex;
            tickEntry.subIndex = subIndex;

            // With subdivisions 1 the steps advance (1,0), (1,1), (2,0): after the last
            // subdivision the next interval starts at step 0.
            ++subIndex;
            if (subIndex > subdivisions) {
                ++hourIndex;
                subIndex = 0;
            }

            // Each entry ends where the next one starts, so the spans tile the ruler without gaps.
            entryEnd = hourIndex * intervalMillis + intervalMillis * subIndex / (subdivisions + 1);
            tickEntry.end = entryEnd;
            entryStart = entryEnd;
            TextView tickView = (TextView) tickEntry.view.findViewById(R.id.epg_full_hour_textview);

            if (tickView != null) {
                if (tickEntry.type == TickType.MAJOR) {
                    // Both labels format the step's start time.
                    tickView.setText(DateFormat.format(majorPattern, tickEntry.start));
                } else {
                    tickView.setText(DateFormat.format(minorPattern, tickEntry.start));
                }
            }
        }

        positionTicks(startTime);
    }
}
