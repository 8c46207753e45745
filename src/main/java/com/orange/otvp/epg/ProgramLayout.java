/*
 * A scrolling grid that shows only the program blocks inside the current viewport, one row per
 * channel, with horizontal position proportional to time since baseTime. scrollTo runs
 * layoutPrograms, which first moves children that left the window into a recycle queue, then,
 * under EpgManager's read lock, binds visible programs not yet shown to pooled or newly inflated
 * views and places them by hand. displayedPrograms and the child list are kept in step, so a
 * program has at most one view. Touches go only to a gesture detector feeding
 * ProgramGestureListener.
 */
package com.orange.otvp.epg;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.Log;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.orange.otvp.AppPreferences;
import com.orange.otvp.TimeUtils;
import com.orange.otvp.parser.EpgXmlHandler;
import com.orange.owtves.R;

import java.text.SimpleDateFormat;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;
import java.util.Set;

public class ProgramLayout extends FrameLayout {
    /**
     * The tag is EpgXmlHandler's class name, so log lines from here appear under that tag.
     */
    private static final String logTag = EpgXmlHandler.class.getSimpleName();
    private Context context;
    private long baseTime;
    private LayoutInflater inflater;
    Container container;
    /**
     * Row height in pixels; channel i's row starts at y = i * rowHeight.
     */
    private int rowHeight = 108;
    /**
     * Makes the next ready scrollTo lay out even without a position change; cleared when it does.
     */
    private boolean forceLayout = false;
    /**
     * Until markReady, scrollTo lays out only on the needsReload path.
     */
    private boolean ready = false;
    /**
     * Pool of program views removed from the layout, reused before inflating new ones.
     */
    private Queue recycledViews = new LinkedList();
    /**
     * Programs currently bound to a child view. Program does not override equals, so membership is
     * by identity.
     */
    private Set displayedPrograms = new HashSet();
    /**
     * True at start and after requestReload; the next scrollTo then lays out whatever ready is,
     * and clears it.
     */
    private boolean needsReload = true;
    /**
     * Last position laid out on the ready path; layoutPrograms reads these instead of the view's
     * own scroll values.
     */
    private int scrollX;
    private int scrollY;
    /**
     * Strengths returned by the fading-edge overrides below; 0 draws no fade on that side.
     */
    private float leftFadingEdge = 0;
    private float rightFadingEdge = 0;
    private float topFadingEdge = 0;
    private float bottomFadingEdge = 0;
    private GestureDetector gestureDetector;
    private GestureDetector.OnGestureListener gestureListener = new ProgramGestureListener(this);

    public ProgramLayout(Context context, AttributeSet attributeSet) {
        this(context, attributeSet, 0);
    }

    public ProgramLayout(Context context, AttributeSet attributeSet, int defStyle) {
        super(context, attributeSet, defStyle);
        this.context = context;
        inflater = LayoutInflater.from(context);
        gestureDetector = new GestureDetector(context, gestureListener);
    }

    public final void setLeftFadingEdge(float l) {
        leftFadingEdge = l;
    }

    public final void setRightFadingEdge(float r) {
        rightFadingEdge = r;
    }

    public final void setTopFadingEdge(float t) {
        topFadingEdge = t;
    }

    public final void setBottomFadingEdge(float b) {
        bottomFadingEdge = b;
    }

    @Override
    protected float getTopFadingEdgeStrength() {
        return topFadingEdge;
    }

    @Override
    protected float getBottomFadingEdgeStrength() {
        return bottomFadingEdge;
    }

    @Override
    protected float getLeftFadingEdgeStrength() {
        return leftFadingEdge;
    }

    @Override
    protected float getRightFadingEdgeStrength() {
        return rightFadingEdge;
    }

    /**
     * Tells the framework the view sits on opaque grey (204, 204, 204), which it uses when drawing
     * fading edges.
     */
    @Override
    public int getSolidColor() {
        return Color.rgb(204, 204, 204);
    }

    public final void setContainer(Container container) {
        this.container = container;
    }

    public final void requestReload() {
        needsReload = true;
    }

    /**
     * Removes children whose program date key fails the filter and pools their views. i only
     * advances on a kept view because removeView shifts the following children down.
     */
    public final void filterViews(EpgDay parentDialogs) {
        for (int i = 0; i < getChildCount(); ) {
            View view = getChildAt(i);

            Program program = (Program) view.getTag();
            // A removed program also leaves displayedPrograms, so a later layoutPrograms can bind
            // it again.
            if (parentDialogs.matches(program.dateKey)) {
                i++;
            } else {
                removeView(view);
                recycledViews.offer(view);
                displayedPrograms.remove(program);
            }
        }
    }

    public final void setBaseTime(long bt) {
        baseTime = bt;
    }

    public final void setRowHeight(int rh) {
        rowHeight = rh;
    }

    public final void markForceLayout() {
        forceLayout = true;
    }

    public final void markReady() {
        ready = true;
    }

    /**
     * Brings the children in line with the viewport at the stored scrollX and scrollY, in a
     * removal pass followed by a binding pass.
     */
    private void layoutPrograms() {
        // The x and y offset of the current scroll position
        int displayedLeft = scrollX;
        int displayedRight = scrollX + getWidth();
        int displayedTop = scrollY;
        int displayedBottom = scrollY + getHeight();

        // Pixels become dp, which is passed to TimeUtils as an hour count; placing blocks applies
        // the reverse, dpToPx of unitsToHours, so both passes share one scale.
        long displayedStart = baseTime
                + TimeUtils.hoursToUnits(DensityHolder.instance.pxToDp(displayedLeft));
        long displayedEnd = baseTime
                + TimeUtils.hoursToUnits(DensityHolder.instance.pxToDp(displayedRight));

        // Integer division gives the rows the viewport touches, e.g. scrollY 250, height 500,
        // rowHeight 108 give rows 2 to 6.
        int firstDisplayedChannel = displayedTop / rowHeight;
        int lastDisplayedChannel = displayedBottom / rowHeight;

        firstDisplayedChannel = Math.max(firstDisplayedChannel, 0);
        // The clamps keep rows within 0 and the last channel; with no channels the upper bound is
        // -1 and the binding loop never runs.
        lastDisplayedChannel = Math.min(lastDisplayedChannel,
                EpgManager.getInstance().getChannelCount() - 1);

        // First, see if any program previously visible is no longer visible
        // need to remove them.
        for (int activeIndex = 0; activeIndex < getChildCount(); ) {
            View activeView = getChildAt(activeIndex);

            Program program = (Program) activeView.getTag();

            // Discarded programs are dropped even when visible. Because they also leave
            // displayedPrograms, the second pass binds them to a view again.
            if (program.channelIndex < firstDisplayedChannel
                    || program.channelIndex > lastDisplayedChannel
                    || program.startTime > displayedEnd || program.endTime < displayedStart
                    || program.discarded) {
                removeViewAt(activeIndex);
                recycledViews.offer(activeView);
                displayedPrograms.remove(program);
            } else {
                activeIndex++;
            }
        }

        // Second, find which program is new that need to be layout
        EpgManager.getInstance().dataLock.readLock().lock();
        try {
            for (int i = firstDisplayedChannel; i <= lastDisplayedChannel; i++) {
                // Row i maps to a channel id, then a ChannelInfo whose position selects the
                // program list; a missing channel or list skips the row.
                ChannelInfo ci = EpgManager.getInstance().getChannel(
                        EpgManager.getInstance().getChannelId(i));

                if (ci == null) {
                    continue;
                }

                int pos = ci.getPosition();

                List<Program> programs = (List<Program>) EpgManager.getInstance().programLists.get(pos);

                if (programs == null) {
                    continue;
                }

                for (Program program : programs) {
                    // Don't layout the program that was previously
                    // visible that still needs to be visible

                    if (displayedPrograms.contains(program)) {
                        // Previously visible and still visible, don't
                        // do anything.
                        continue;
                    } else if (program.endTime > displayedStart
                            && program.viewStart < displayedEnd) {
                        // poll returns null on an empty pool, which triggers inflation.
                        View recycledView = (View) recycledViews.poll();
                        if (recycledView == null) {
                            recycledView = inflater.inflate(R.layout.otvp_epg_program, null);
                        }

                        // The tag links the view back to its Program for the removal pass,
                        // filterViews and the tap listener.
                        recycledView.setTag(program);

                        ProgramView programView = (ProgramView) recycledView
                                .findViewById(R.id.epg_program);
                        // ProgramView receives the drawn span for its time-based colouring and the
                        // id for its reminder colouring.
                        programView.programId = program.programId;
                        programView.setStartTime(program.viewStart);
                        programView.setEndTime(program.endTime);

                        TextView epgShortDescription = (TextView) recycledView
                                .findViewById(R.id.epg_short_description);
                        TextView epgInfoTextView = (TextView) recycledView
                                .findViewById(R.id.epg_info_text);

                        String showMe = "";
                        String epgInfoText = "";

                        // Text appears only on blocks wider than 50 dp, as the width in dp equals
                        // this hour value; narrower blocks get empty strings, so a recycled view
                        // never keeps old text.
                        if (TimeUtils.unitsToHours(program.endTime - program.viewStart) > 50.0F) {
                            showMe = program.title;

                            SimpleDateFormat sdfHour = new SimpleDateFormat(
                                    context.getString(R.string.str_hour_pattern_preview));
                            String time = String.format(
                                    context.getString(R.string.str_epg_block_program_time),
                                    sdfHour.format(program.startTime),
                                    sdfHour.format(program.endTime));
                            // duration is split as seconds into hours and minutes, e.g. 5400 gives
                            // 1 and 30.
                            String duration = String.format(
                                    context.getString(R.string.str_duration_pattern_program_info),
                                    program.duration / 60 / 60, program.duration / 60 % 60);
                            epgInfoText = time + " | " + duration;

                            if (!AppPreferences.getInstance().isGenreHidden()) {
                                epgInfoText += " | " + program.genre;
                            }

                            // Loop-channel blocks keep the title but show no info line.
                            if (program.type.equals(ProgramType.LOOP_CHANNEL)) {
                                epgInfoText = "";
                            }
                        }

                        epgShortDescription.setText(showMe);
                        epgInfoTextView.setText(epgInfoText);

                        // Width covers viewStart to endTime on the same dp-per-hour scale used for
                        // x.
                        int programWidth = DensityHolder.instance.dpToPx(TimeUtils
                                .unitsToHours(program.endTime - program.viewStart));
                        int programHeight = rowHeight;

                        // Children must be measured and placed here because onMeasure and onLayout
                        // of this layout never touch them.
                        recycledView.measure(
                                MeasureSpec.makeMeasureSpec(programWidth, MeasureSpec.EXACTLY),
                                MeasureSpec.makeMeasureSpec(programHeight, MeasureSpec.EXACTLY));

                        // Calculate the x and y offset of a view
                        int x = DensityHolder.instance.dpToPx(TimeUtils
                                .unitsToHours(program.viewStart - baseTime));
                        int y = program.channelIndex * rowHeight;

                        // Positions are in content coordinates; scrolling the layout moves them on
                        // screen.
                        recycledView.layout(x, y, x + programWidth, y + programHeight);
                        recycledView.setVisibility(View.VISIBLE);

                        // An exception from addView is only logged, when logging is enabled; the
                        // view is not put back in the pool.
                        try {
                            addView(recycledView);
                        } catch (Exception e) {
                            if (AppPreferences.getInstance().isLoggingEnabled()) {
                                Log.d(logTag, "recycler size " + recycledViews.size());
                            }
                        }
                        displayedPrograms.add(program);
                    }
                }
            }
        } finally {
            EpgManager.getInstance().dataLock.readLock().unlock();
        }
    }

    /**
     * Takes whatever size the parent offers, ignoring the spec mode; children are measured
     * individually in layoutPrograms.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);

        setMeasuredDimension(width, height);
    }

    /**
     * Does nothing, so a framework layout pass leaves children where layoutPrograms put them.
     */
    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {

    }

    /**
     * Finds the row height at which the short description gets its full wrapped height at a
     * 100-pixel width. The text alone is measured unconstrained first; then the whole view is
     * given an exact height one pixel larger each round, starting just above its natural height,
     * until the text is measured at least that tall.
     */
    public final int computeRowHeight() {
        View view = inflater.inflate(R.layout.otvp_epg_program, null);

        view.measure(MeasureSpec.makeMeasureSpec(100, MeasureSpec.EXACTLY),
                MeasureSpec.UNSPECIFIED);

        // Check how wide and high the event is when wrapped at the given width
        View textView = view.findViewById(R.id.epg_short_description);
        textView.measure(MeasureSpec.makeMeasureSpec(100, MeasureSpec.EXACTLY),
                MeasureSpec.UNSPECIFIED);
        int textFullWrapHeight = textView.getMeasuredHeight();

        int eventHeight = view.getMeasuredHeight();

        // The do-while makes the result always at least one pixel above the view's unconstrained
        // height, e.g. natural 80 gives at least 81.
        do {
            ++eventHeight;
            view.measure(MeasureSpec.makeMeasureSpec(100, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(eventHeight, MeasureSpec.EXACTLY));
        } while (textView.getMeasuredHeight() < textFullWrapHeight);

        return eventHeight;
    }

    /**
     * Lays out only when needed: right after a reload request unconditionally, otherwise only once
     * markReady was called and the position changed or forceLayout is set.
     */
    @Override
    public void scrollTo(int x, int y) {
        super.scrollTo(x, y);

        if (needsReload) {
            needsReload = false;

            // On this path scrollX and scrollY are not updated, so layoutPrograms uses the
            // previously stored position.
            layoutPrograms();
        } else if (x != scrollX || y != scrollY || forceLayout) {
            // When the scroll position is not changed,avoid laying out
            if (ready) {
                forceLayout = false;
                scrollX = x;
                scrollY = y;

                layoutPrograms();
            }
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // Every touch goes to the gesture detector and is never dispatched to children, so child
        // views receive no touches; the detector's result is returned.
        return gestureDetector.onTouchEvent(event);
    }
}
