/*
 * Executes the guide's layout, scrolling, date and drawing commands on the surface thread's
 * Looper, working directly on the thread's shared fields. scrollX/scrollY are pixel offsets, with
 * scrollX measured from referenceTime. timeOffset is the time of day, in ms from the start of
 * selectedDay, that the view is centred on. This offset is what lets a date change land on the
 * same hour. CREATE_LAYOUT must come before ON_LAYOUT and CHANGE_DATE, because they dereference
 * selectedDay and only CREATE_LAYOUT allocates it. The DRAW case renders a frame onto the locked
 * surface canvas.
 */
package com.orange.otvp.epg;

import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.MotionEvent;
import android.view.View;

import com.orange.otvp.OTVPApplication;
import com.orange.otvp.TimeUtils;

import java.util.Date;

/**
 * Class handling messages running on the surface thread.
 */
final class SurfaceMessageHandler extends Handler {

    private final EPGSurfaceThread surfaceThread;

    SurfaceMessageHandler(final EPGSurfaceThread epgSurfaceThread, final Looper looper) {
        super(looper);
        this.surfaceThread = epgSurfaceThread;
    }

    @SuppressWarnings("synthetic-access")
    @Override
    public final void handleMessage(final Message msg) {
        Canvas canvas = null;

        // msg.what is the LayoutMessageType ordinal; values outside messageTypes throw.
        switch(surfaceThread.messageTypes[msg.what]) {
        case CREATE_LAYOUT:
            // selectedDay is allocated once and afterwards only overwritten by copyFrom, so it
            // stays a separate object from the date bar's date.
            if(surfaceThread.selectedDay == null) {
                surfaceThread.selectedDay = new EpgDay(surfaceThread.context);
            }
            surfaceThread.selectedDay.copyFrom(surfaceThread.dateBar.getDate());
            surfaceThread.setGlKeyHandlerParent();
            surfaceThread.setCurrentTime(System.currentTimeMillis());
            surfaceThread.timescale.reset();
            surfaceThread.loadingView.setVisibility(View.VISIBLE);
            break;
        case ON_LAYOUT:
            final Rect rect = (Rect) msg.obj;
            surfaceThread.loadingView.setVisibility(View.VISIBLE);

            final int buttonWidth = surfaceThread.channelColumn.getItemSize();
            final int timescaleHeight = surfaceThread.timescale.getRowSize();
            // Both components then use the larger size so grid rows line up; e.g. a timescale row
            // of 40 and a channel item of 56 give 56 for both.
            surfaceThread.rowHeight = Math.max(timescaleHeight, buttonWidth);

            surfaceThread.timescale.setRowSize(surfaceThread.rowHeight);
            surfaceThread.channelColumn.setItemSize(surfaceThread.rowHeight);
            // The root is measured with EXACTLY the rect's width and height before layout. Widths
            // read below, such as the channel column's, are valid only after this.
            surfaceThread.layoutRoot.measure(View.MeasureSpec.makeMeasureSpec(rect.right - rect.left, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(rect.bottom - rect.top, View.MeasureSpec.EXACTLY));
            surfaceThread.layoutRoot.layout(rect.left, rect.top, rect.right, rect.bottom);
            // The program area starts where the channel column ends, so programs are not drawn
            // under the channel logos.
            surfaceThread.programArea.setOffsetX(surfaceThread.channelColumn.getWidth());
            surfaceThread.programArea.reset();
            surfaceThread.programArea.setReferenceTime(surfaceThread.referenceTime);
            surfaceThread.timescale.setReferenceTime(surfaceThread.referenceTime);
            EpgManager.getInstance().mergeTimeRange(surfaceThread.programTable, surfaceThread.referenceTime, surfaceThread.selectedDay);

            // initial horizontal position, unless in tablet mode
            if(!OTVPApplication.getInstance().isReturnedFromVideo()) {
                // tonightTime parsed as HH:mm:ss. If the selected day's elapsed time lies past it,
                // the view scrolls there. Otherwise it scrolls to tonight's time.
                final long now = TimeUtils.parseLocalizedTime(surfaceThread.tonightTime, "HH:mm:ss").getTime();
                if(surfaceThread.selectedDay.getElapsedMillis() > now) {
                    surfaceThread.scrollX = surfaceThread.timeToPixels(surfaceThread.selectedDay.getElapsedMillis() - surfaceThread.referenceTime);
                    // This places that moment 30% in from the left. With a width of 1000 the
                    // product is about 300.00001, and the compound assignment truncates, so
                    // scrollX 5000 becomes 4699.
                    surfaceThread.scrollX -= surfaceThread.timescale.getWidth() * (double) 0.3f;
                } else {
                    surfaceThread.scrollX = surfaceThread.timeToPixels(now - surfaceThread.referenceTime);
                }
            }
            surfaceThread.scrollX = Math.max(surfaceThread.scrollX, surfaceThread.getMinScrollX());
            surfaceThread.scrollX = Math.min(surfaceThread.scrollX, surfaceThread.getMaxScrollX());
            // Converts the clamped position back to time of day. If scrollX maps to 2 h after
            // referenceTime and referenceTime is the day start, timeOffset is 7,200,000 ms.
            surfaceThread.timeOffset = surfaceThread.pixelsToTime(surfaceThread.scrollX) + surfaceThread.referenceTime - surfaceThread.selectedDay.getMillis();
            if(surfaceThread.scrollToCurrentChannel) {
                final String channelName = OTVPApplication.getInstance().getCurrentChannel();
                final int currentChannelIndex = EpgManager.getInstance().getChannelIndex(channelName);
                surfaceThread.scrollY = currentChannelIndex * surfaceThread.rowHeight;
                // Channel index 5 with rowHeight 56 gives 280, clamped to [0, maxScrollY]; a
                // negative index gives 0.
                surfaceThread.scrollY = Math.max(0, Math.min(surfaceThread.scrollY, surfaceThread.getMaxScrollY()));
            }
            // USER_ORIGINATED is the CHANGE_DATE branch that reuses the timeOffset computed above
            // instead of resetting it to the current time.
            surfaceThread.changeDate(surfaceThread.selectedDay, ScrollOrigin.USER_ORIGINATED);
            break;
        case DISPATCH_TOUCH_EVENT:
            // Touches can arrive before a layout root exists; they are dropped until then.
            if(surfaceThread.layoutRoot != null) {
                surfaceThread.layoutRoot.dispatchTouchEvent((MotionEvent) msg.obj);
            }
            break;
        case SET_REFERENCE_TIME:
            // The time arrives boxed in msg.obj; a null would throw on unboxing.
            surfaceThread.referenceTime = (Long) msg.obj;
            break;
        case SET_CURRENT_TIME:
            surfaceThread.currentTime = (Long) msg.obj;
            final EpgDay date = new EpgDay(surfaceThread.context, surfaceThread.currentTime);
            // Only a change of calendar day does more than store the time. The manager, the date
            // bar and the view then move to the new day, system-originated so the view jumps to
            // the current time.
            if(!date.equals(EpgManager.getInstance().getCurrentDate())) {
                EpgManager.getInstance().setCurrentDate(date);
                surfaceThread.dateBar.setDate(date);
                surfaceThread.changeDate(date, ScrollOrigin.SYSTEM_ORIGINATED);
            }
            break;
        case CHANGE_DATE:
            // copyFrom keeps selectedDay's identity; a null selectedDay here means CREATE_LAYOUT
            // has not run.
            surfaceThread.selectedDay.copyFrom((EpgDay) msg.obj);
            OTVPApplication.getInstance().setGuideDay(surfaceThread.selectedDay.toString());
            surfaceThread.timescale.reset();
            surfaceThread.loadingView.setVisibility(View.VISIBLE);
            surfaceThread.pendingView.setVisibility(View.INVISIBLE);
            surfaceThread.dateBar.setDate(surfaceThread.displayedDay);
            EpgManager.getInstance().mergeTimeRange(surfaceThread.programTable, surfaceThread.referenceTime, surfaceThread.selectedDay);
            // The loading view stays visible until PROGRAM_MAP_CHANGED arrives for this same day.
            EpgManager.getInstance().queryPrograms(surfaceThread.selectedDay);

            int finalPos = surfaceThread.scrollX;

            // msg.arg1 holds the ScrollOrigin ordinal.
            switch(surfaceThread.scrollOrigins[msg.arg1]) {
            case SYSTEM_ORIGINATED:
                // The view jumps to the current time; finalPos reduces to timeToPixels(currentTime
                // - referenceTime).
                surfaceThread.timeOffset = surfaceThread.currentTime - surfaceThread.selectedDay.getMillis();
                finalPos = surfaceThread.timeToPixels(surfaceThread.selectedDay.getMillis() + surfaceThread.timeOffset - surfaceThread.referenceTime);
                break;
            case USER_ORIGINATED:
                // Reselect in previous context
                finalPos = surfaceThread.timeToPixels(surfaceThread.selectedDay.getMillis() + surfaceThread.timeOffset - surfaceThread.referenceTime);
                break;
            default:
                // Keep the current position
                break;
            }
            // Only the horizontal position animates, over 1000 ms; dy is 0, so the vertical offset
            // is unchanged.
            surfaceThread.scroller.startScroll(surfaceThread.scrollX, surfaceThread.scrollY, finalPos - surfaceThread.scrollX, 0, 1000);
            surfaceThread.notifyDateChanged();
            break;
        case PROGRAM_MAP_CHANGED:
            // A map for any other day is ignored, so a late result for an earlier selection does
            // not replace the grid.
            if(((EpgDay) msg.obj).equals(surfaceThread.selectedDay)) {
                EpgManager.getInstance().mergeTimeRange(surfaceThread.programTable, surfaceThread.referenceTime, surfaceThread.selectedDay);
                surfaceThread.loadingView.setVisibility(View.GONE);
                // The pending indicator stays visible while the manager still reports requests in
                // flight.
                if(EpgManager.getInstance().requestPending) {
                    surfaceThread.pendingView.setVisibility(View.VISIBLE);
                } else {
                    surfaceThread.pendingView.setVisibility(View.INVISIBLE);
                }
                surfaceThread.timescale.refreshPrograms();
                surfaceThread.timescale.redraw();
            }
            break;
        case SCROLL_BY: // This case handles scrolling due to drag operations
            // While scrollLocked is set, drags, fling stops and flings are all ignored; NOW and
            // TONIGHT are not.
            if(!surfaceThread.scrollLocked) {
                surfaceThread.onUserScroll();
                // Clearing this flag means the next ON_LAYOUT recomputes the initial horizontal
                // position.
                OTVPApplication.getInstance().setReturnedFromVideo(false);

                // arg1/arg2 are pixel deltas; the result is clamped so X stays in [min, max] and Y
                // in [0, maxScrollY].
                surfaceThread.scrollX += msg.arg1;
                surfaceThread.scrollY += msg.arg2;
                surfaceThread.scrollX = Math.max(surfaceThread.scrollX, surfaceThread.getMinScrollX());
                surfaceThread.scrollX = Math.min(surfaceThread.scrollX, surfaceThread.getMaxScrollX());
                surfaceThread.scrollY = Math.max(surfaceThread.scrollY, 0);
                surfaceThread.scrollY = Math.min(surfaceThread.scrollY, surfaceThread.getMaxScrollY());

                // The time of day is recomputed so a later date change keeps the position the user
                // dragged to.
                surfaceThread.timeOffset = surfaceThread.pixelsToTime(surfaceThread.scrollX) + surfaceThread.referenceTime - surfaceThread.selectedDay.getMillis();
                surfaceThread.notifyScrollChanged();
                surfaceThread.requestDraw();
            }
            break;
        case SCROLL_FINISH: // This case handles cancellation of a fling gesture by a touch gesture
            if(!surfaceThread.scrollLocked) {
                // forceFinished(true) stops a running fling at its current point.
                surfaceThread.scroller.forceFinished(true);
            }
            break;
        case SCROLL_FLING: // This case handles automatic scrolling due to fling gestures
            if(!surfaceThread.scrollLocked) {
                // arg1/arg2 are velocities, with the same bounds as manual scrolling; timeOffset
                // is not updated here.
                surfaceThread.scroller.fling(surfaceThread.scrollX, surfaceThread.scrollY, msg.arg1, msg.arg2, surfaceThread.getMinScrollX(), surfaceThread.getMaxScrollX(), 0, surfaceThread.getMaxScrollY());
                surfaceThread.notifyScrollChanged();
                surfaceThread.requestDraw();
            }
            break;
        case NOW: // This message is sent whenever clicking on the "Now" button
            int futureSx = surfaceThread.timeToPixels(surfaceThread.currentTime - surfaceThread.referenceTime);
            if(surfaceThread.timescale != null) {
                // The current time is placed 30% in from the left edge; the shift is skipped when
                // no timescale exists.
                futureSx -= surfaceThread.timescale.getWidth() * (double) 0.3f;
            }
            futureSx = Math.max(futureSx, surfaceThread.getMinScrollX());
            futureSx = Math.min(futureSx, surfaceThread.getMaxScrollX());

            surfaceThread.scroller.startScroll(surfaceThread.scrollX, surfaceThread.scrollY, futureSx - surfaceThread.scrollX, 0, 1000);
            // Stores the current time of day so a later day switch lands on the same hour.
            surfaceThread.timeOffset = surfaceThread.currentTime - surfaceThread.selectedDay.getMillis();
            surfaceThread.notifyScrollChanged();
            surfaceThread.requestDraw();
            break;
        case TONIGHT: // This message is sent whenever clicking on the "Tonight" button
            Date now = TimeUtils.parseLocalizedTime(surfaceThread.tonightTime, "HH:mm:ss");
            // A tonight time without seconds fails the first pattern and is retried as HH:mm.
            if(now == null) {
                now = TimeUtils.parseLocalizedTime(surfaceThread.tonightTime, "HH:mm");
            }

            // Unlike NOW there is no 30% lead here.
            int finalSx = surfaceThread.timeToPixels(now.getTime() - surfaceThread.referenceTime);
            finalSx = Math.max(finalSx, surfaceThread.getMinScrollX());
            finalSx = Math.min(finalSx, surfaceThread.getMaxScrollX());

            surfaceThread.scroller.startScroll(surfaceThread.scrollX, surfaceThread.scrollY, finalSx - surfaceThread.scrollX, 0, 1000);
            surfaceThread.timeOffset = now.getTime() - surfaceThread.selectedDay.getMillis();
            surfaceThread.notifyScrollChanged();
            surfaceThread.requestDraw();
            break;
        case DRAW: // Draws a frame on the surface
            try {
                // lockCanvas(null) locks the whole surface and returns null when it is not ready;
                // the frame is then skipped.
                canvas = surfaceThread.surfaceHolder.lockCanvas(null);
                if(canvas != null) {
                    synchronized(surfaceThread.surfaceHolder) {
                        surfaceThread.drawFrame(canvas);
                    }
                }
            } finally {
                // The canvas is posted in finally so it is released even if drawFrame throws;
                // afterDraw then runs whether or not a frame was drawn.
                if(canvas != null) {
                    surfaceThread.surfaceHolder.unlockCanvasAndPost(canvas);
                }
            }
            surfaceThread.afterDraw();
            break;
        default:
            break;
        }
    }
}
