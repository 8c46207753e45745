package com.orange.otvp.epg;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.Scroller;
import android.widget.TextView;

import com.orange.otvp.TimeUtils;
import com.orange.otvp.TvDatabase;
import com.orange.owtves.R;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Surface showing the EPG grid. Its own thread runs SurfaceMessageHandler, which lays out an
 * off-screen view tree (time scale on top, channel logo column on the left, program rows) and
 * draws it on the surface. scrollX is in pixels from referenceTime, scrollY in pixels from the
 * first channel row.
 */
public class EPGSurfaceThread extends SurfaceView implements SurfaceHolder.Callback, EpgListener {

    /**
     * The handler maps msg.what and the CHANGE_DATE arg1 back through these arrays.
     */
    LayoutMessageType[] messageTypes = LayoutMessageType.values();
    ScrollOrigin[] scrollOrigins = ScrollOrigin.values();

    EpgDay selectedDay;
    EpgDay displayedDay;
    Context context;

    DateBar dateBar;
    Timescale timescale;
    LogoListView channelColumn;
    ProgramArea programArea;

    View loadingView;
    View pendingView;
    ViewGroup layoutRoot;

    int rowHeight;
    int scrollX;
    int scrollY;

    long referenceTime;
    long currentTime;
    /**
     * Time shown at the left edge, relative to the selected day's start.
     */
    long timeOffset;

    /**
     * Start and end of the grid in pixels from referenceTime; EpgManager.mergeTimeRange only
     * widens it, so reset sets it empty.
     */
    int[] programTable = new int[2];

    /**
     * "HH:mm:ss"
     */
    String tonightTime;

    boolean scrollToCurrentChannel = true;
    boolean scrollLocked = false;

    Scroller scroller;
    SurfaceHolder surfaceHolder;

    private HandlerThread handlerThread;
    private Handler surfaceHandler;
    private Container container;
    private TimelineView timeline;
    private ProgramLayout programs;

    public EPGSurfaceThread(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        this.context = context;
        // The layout gives the time scale's attributes (hour pattern, interval) on this view; they
        // can only be read while it is inflated.
        timeline = new TimelineView(context, attributeSet);

        // Same source as Container: the database value, then the string resource. It is kept as
        // HH:mm:ss, the pattern the handler parses it with.
        TvDatabase db = new TvDatabase(context.getApplicationContext());
        db.openDatabase("epgdatabase.db");
        String specifiedTonightTime = TvDatabase.getEpgTonightStartTime();
        db.closeDatabase();
        if (specifiedTonightTime == null) {
            specifiedTonightTime = context.getString(R.string.tonight_starts);
        }
        Date dateTonightTime = TimeUtils.parseLocalizedTime(specifiedTonightTime, "HH:mm:ss");
        if (dateTonightTime == null) {
            dateTonightTime = TimeUtils.parseLocalizedTime(specifiedTonightTime, "HH:mm");
        }
        tonightTime = (dateTonightTime != null) ? new SimpleDateFormat("HH:mm:ss").format(dateTonightTime) : "20:00:00";
    }

    /**
     * Builds the off-screen view tree and starts the surface thread. Must run on the UI thread,
     * whose looper the gesture detectors of the rows use.
     */
    public final void init(final Context context, final EpgLogoAdapter logoAdapter, final Container container) {
        this.context = context;
        this.container = container;

        programs = new ProgramLayout(context, null);
        channelColumn = new LogoListView(context, null);
        channelColumn.setAdapter(logoAdapter);
        loadingView = new ProgressBar(context);
        TextView pendingText = new TextView(context);
        pendingText.setText(R.string.str_program_no_information);
        pendingView = pendingText;
        pendingView.setVisibility(View.INVISIBLE);

        layoutRoot = new FrameLayout(context);
        layoutRoot.addView(timeline, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT));
        layoutRoot.addView(channelColumn, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.MATCH_PARENT));
        layoutRoot.addView(programs, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        layoutRoot.addView(loadingView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        layoutRoot.addView(pendingView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER));

        dateBar = new DateBar(this, container.getCurrentDate());
        timescale = new Timescale(this);
        programArea = new ProgramArea(this);
        displayedDay = new EpgDay(context, container.getCurrentDate());
        scroller = new Scroller(context);
        programTable[0] = Integer.MAX_VALUE;
        programTable[1] = Integer.MIN_VALUE;

        surfaceHolder = getHolder();
        surfaceHolder.addCallback(this);

        handlerThread = new HandlerThread("EPG surface thread");
        handlerThread.start();
        surfaceHandler = new SurfaceMessageHandler(this, handlerThread.getLooper());
    }

    public final Handler getSurfaceHandler() {
        return surfaceHandler;
    }

    /**
     * Pixel 0 of the grid is the start of the attach day.
     */
    public final void setAttachTime(long attachTime) {
        sendMessage(LayoutMessageType.SET_REFERENCE_TIME, Long.valueOf(new EpgDay(context, attachTime).getMillis()), 0, 0);
    }

    public final void setNow(long now) {
        currentTime = now;
    }

    /**
     * Programs of every day are followed from here on; the grid is laid out once the surface
     * exists.
     */
    public final void start() {
        EpgManager.getInstance().addListener(this);
        requestDraw();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        EpgManager.getInstance().removeListener(this);
        if (handlerThread != null) {
            handlerThread.quit();
        }
    }

    @Override
    public final void onProgramsUpdated(EpgDay newDate) {
        sendMessage(LayoutMessageType.PROGRAM_MAP_CHANGED, new EpgDay(context, newDate), 0, 0);
        requestDraw();
    }

    @Override
    public final void surfaceCreated(SurfaceHolder holder) {
        sendMessage(LayoutMessageType.CREATE_LAYOUT, null, 0, 0);
    }

    @Override
    public final void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        sendMessage(LayoutMessageType.ON_LAYOUT, new Rect(0, 0, width, height), 0, 0);
    }

    /**
     * Pending frames are dropped; a frame already drawing holds the holder's surface lock, which
     * the destruction waits for.
     */
    @Override
    public final void surfaceDestroyed(SurfaceHolder holder) {
        surfaceHandler.removeMessages(LayoutMessageType.DRAW.ordinal());
    }

    /**
     * Touches go to the off-screen tree on the surface thread, where the rows turn taps into
     * program popups and channel launches. Scrolling is done by the Container's gestures.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        sendMessage(LayoutMessageType.DISPATCH_TOUCH_EVENT, MotionEvent.obtain(event), 0, 0);
        return true;
    }

    private void sendMessage(LayoutMessageType type, Object obj, int arg1, int arg2) {
        if (surfaceHandler != null) {
            Message msg = Message.obtain();
            msg.what = type.ordinal();
            msg.obj = obj;
            msg.arg1 = arg1;
            msg.arg2 = arg2;
            surfaceHandler.sendMessage(msg);
        }
    }

    /**
     * Program taps report to the Container.
     */
    final void setGlKeyHandlerParent() {
        programs.setContainer(container);
        programs.markReady();
    }

    public final void setCurrentTime(long time) {
        sendMessage(LayoutMessageType.SET_CURRENT_TIME, Long.valueOf(time), 0, 0);
        // Program colours follow the time, and logos loaded meanwhile show up.
        requestDraw();
    }

    final int timeToPixels(long time) {
        return DensityHolder.instance.dpToPx(TimeUtils.unitsToHours(time));
    }

    final long pixelsToTime(int pixels) {
        return TimeUtils.hoursToUnits(DensityHolder.instance.pxToDp(pixels));
    }

    final int getMinScrollX() {
        return programTable[0];
    }

    final int getMaxScrollX() {
        return Math.max(programTable[0], programTable[1] - timescale.getWidth());
    }

    final int getMaxScrollY() {
        return Math.max(0, EpgManager.getInstance().getChannelCount() * rowHeight - programs.getHeight());
    }

    public final void changeDate(EpgDay date, ScrollOrigin origin) {
        displayedDay = new EpgDay(context, date);
        sendMessage(LayoutMessageType.CHANGE_DATE, new EpgDay(context, date), origin.ordinal(), 0);
    }

    final void notifyDateChanged() {
        notifyScrollChanged();
        requestDraw();
    }

    /**
     * A drag stops any animation, and the grid no longer jumps back to the current channel.
     */
    final void onUserScroll() {
        scroller.forceFinished(true);
        scrollToCurrentChannel = false;
    }

    /**
     * The time scale follows scrollX, the logo column scrollY and the program rows both.
     */
    final void notifyScrollChanged() {
        programs.scrollTo(scrollX, scrollY);
        timeline.scrollTo(scrollX, 0);
        channelColumn.scrollTo(0, scrollY);
    }

    final void requestDraw() {
        if (surfaceHandler != null && !surfaceHandler.hasMessages(LayoutMessageType.DRAW.ordinal())) {
            surfaceHandler.sendEmptyMessage(LayoutMessageType.DRAW.ordinal());
        }
    }

    final void drawFrame(Canvas canvas) {
        canvas.drawColor(getResources().getColor(R.color.background_application));
        layoutRoot.draw(canvas);
    }

    /**
     * While a scroll or fling animates, the next frame follows about 16 ms later.
     */
    final void afterDraw() {
        if (scroller.computeScrollOffset()) {
            scrollX = scroller.getCurrX();
            scrollY = scroller.getCurrY();
            notifyScrollChanged();
            if (!surfaceHandler.hasMessages(LayoutMessageType.DRAW.ordinal())) {
                surfaceHandler.sendEmptyMessageDelayed(LayoutMessageType.DRAW.ordinal(), 16);
            }
        }
    }

    /**
     * The program rows' rectangle in window coordinates.
     */
    public final void getSurfaceRect(Rect rect) {
        int[] location = new int[2];
        getLocationInWindow(location);
        rect.set(location[0] + programs.getLeft(), location[1] + programs.getTop(),
                location[0] + programs.getRight(), location[1] + programs.getBottom());
    }

    /**
     * Top of a channel row relative to the program rows.
     */
    public final int getChannelTop(int channelIndex) {
        return channelIndex * rowHeight - scrollY;
    }

    public final void stopScrolling() {
        sendMessage(LayoutMessageType.SCROLL_FINISH, null, 0, 0);
    }

    public final void fling(int velocityX, int velocityY) {
        sendMessage(LayoutMessageType.SCROLL_FLING, null, velocityX, velocityY);
    }

    public final void scrollGrid(int dx, int dy) {
        sendMessage(LayoutMessageType.SCROLL_BY, null, dx, dy);
    }

    public final void scrollToNow() {
        sendMessage(LayoutMessageType.NOW, null, 0, 0);
    }

    public final void scrollToTonight() {
        sendMessage(LayoutMessageType.TONIGHT, null, 0, 0);
    }

    /**
     * Re-places the time scale and the program rows right of the logo column and below the time
     * scale. The time scale spans the whole width, its origin moved to the rows' left edge.
     */
    private void placeProgramArea(int offsetX) {
        int offsetY = timeline.getMeasuredHeight();
        ((FrameLayout.LayoutParams) programs.getLayoutParams()).leftMargin = offsetX;
        ((FrameLayout.LayoutParams) programs.getLayoutParams()).topMargin = offsetY;
        ((FrameLayout.LayoutParams) channelColumn.getLayoutParams()).topMargin = offsetY;
        timeline.setOriginOffset(offsetX);
        timeline.requestRelayout();
        // The new margins take effect only in a layout pass that is not skipped.
        programs.requestLayout();
        channelColumn.requestLayout();
        layoutRoot.measure(View.MeasureSpec.makeMeasureSpec(layoutRoot.getWidth(), View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(layoutRoot.getHeight(), View.MeasureSpec.EXACTLY));
        layoutRoot.layout(layoutRoot.getLeft(), layoutRoot.getTop(), layoutRoot.getRight(), layoutRoot.getBottom());
    }

    /**
     * Day shown by the grid; a change is passed on to the Container's date button.
     */
    static final class DateBar implements Runnable {
        private final EPGSurfaceThread owner;
        private final EpgDay date;

        DateBar(EPGSurfaceThread owner, EpgDay date) {
            this.owner = owner;
            this.date = new EpgDay(owner.context, date);
        }

        final EpgDay getDate() {
            return date;
        }

        final void setDate(EpgDay newDate) {
            date.copyFrom(newDate);
            owner.container.post(this);
        }

        @Override
        public final void run() {
            EpgDay shownDate = new EpgDay(owner.context, date);
            owner.container.setCurrentDate(shownDate);
            owner.container.updateButtons(shownDate);
        }
    }

    /**
     * Time scale of the grid: the row size of the program rows, the ticks and the grid range.
     */
    static final class Timescale {
        private final EPGSurfaceThread owner;
        private int rowSize = 0;

        Timescale(EPGSurfaceThread owner) {
            this.owner = owner;
        }

        /**
         * Empties the grid range and lays ticks and programs out again.
         */
        final void reset() {
            owner.programTable[0] = Integer.MAX_VALUE;
            owner.programTable[1] = Integer.MIN_VALUE;
            owner.timeline.requestRelayout();
            owner.programs.requestReload();
        }

        /**
         * Until setRowSize is called, the smallest height showing a program's text.
         */
        final int getRowSize() {
            if (rowSize == 0) {
                return owner.programs.computeRowHeight();
            }
            return rowSize;
        }

        final void setRowSize(int size) {
            rowSize = size;
            owner.programs.setRowHeight(size);
        }

        final void setReferenceTime(long time) {
            owner.timeline.setBaseTime(time);
            owner.timeline.requestRelayout();
        }

        /**
         * Width of the visible part of the program rows.
         */
        final int getWidth() {
            return owner.programs.getWidth();
        }

        final void refreshPrograms() {
            owner.programs.markForceLayout();
        }

        final void redraw() {
            owner.notifyScrollChanged();
            owner.requestDraw();
        }
    }

    /**
     * The program rows, placed right of the logo column.
     */
    static final class ProgramArea {
        private final EPGSurfaceThread owner;

        ProgramArea(EPGSurfaceThread owner) {
            this.owner = owner;
        }

        final void setOffsetX(int offsetX) {
            owner.placeProgramArea(offsetX);
        }

        final void reset() {
            owner.programs.requestReload();
        }

        final void setReferenceTime(long time) {
            owner.programs.setBaseTime(time);
        }
    }
}
