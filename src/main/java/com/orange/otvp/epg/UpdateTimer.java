/*
 * Runs the EPG program-query state machine on the given Looper. The shared EpgManager's state
 * field holds the current state, and its messageTypes table maps each message.what to a
 * QueryMessage. Queries that arrive in INIT are copied and buffered until SERVICE_CONNECTED
 * re-sends them. In READY a query is answered from an already loaded day, or it starts one fetch
 * and moves to QUERYING. While a fetch runs, only one follow-up day is kept in nextDate;
 * QUERY_FINISHED stores the result, replies to the requester and starts that follow-up. A message
 * kind with no case in the current state is dropped.
 */
package com.orange.otvp.epg;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.RemoteException;

import com.orange.otvp.TvDatabase;
import com.orange.otvp.log.LogUtil;

/*package*/ final class UpdateTimer extends Handler {

    /**
     * The EpgManager whose fields hold every value this handler reads and updates; the handler
     * keeps no state of its own.
     */
    private final EpgManager controller;

    /**
     * Messages sent to this handler are handled on the thread that runs looper.
     */
    public UpdateTimer(EpgManager controller, Looper looper) {
        super(looper);
        this.controller = controller;
    }


    @Override
    public final void handleMessage(Message message) {
        Message msg;
        // controller.state selects the outer case. message.what must be a valid index into
        // controller.messageTypes, or the lookup throws before any case runs.
        switch (controller.state) {
            case QUITTING:
                // QUIT quits the looper in every state, so nothing is left to handle here.
                switch (controller.messageTypes[message.what]) {
                    case QUERY_FINISHED:
                        getLooper().quit();
                        break;
                }
                break;
            case INIT:
                switch (controller.messageTypes[message.what]) {
                    // SERVICE_CONNECTED ends INIT: buffered queries are sent again through
                    // controller.handler, and the state becomes READY in the same call.
                    case SERVICE_CONNECTED:
                        // queue all waiting messages
                        for (Object pendingMsg : controller.pendingQueries) {
                            controller.handler.sendMessage((Message) pendingMsg);
                        }
                        // The list is cleared after re-sending because those Message objects now
                        // sit in a queue and must not be sent a second time.
                        controller.pendingQueries.clear();
                        // init is complete
                        controller.state = LoadState.READY;
                        break;
                    // Quitting here leaves any queries buffered in pendingQueries unsent.
                    case QUIT:
                        controller.state = LoadState.QUITTING;
                        getLooper().quit();
                        break;
                    case QUERY_PROGRAMS:
                        // queue messages, process them later
                        msg = Message.obtain(message);
                        // A copy is stored because the Looper recycles the delivered Message once
                        // handleMessage returns; keeping message itself would let its fields be
                        // overwritten.
                        controller.pendingQueries.add(msg);
                        break;
                }
                break;
            case READY:
                switch (controller.messageTypes[message.what]) {
                    // message.obj carries the requested EpgDay and replyTo the client to answer.
                    // arg1 is a sequence number that QUERY_FINISHED echoes back as the reply's
                    // what, e.g. arg1 = 7 yields a reply with what = 7 and arg1 = the fetch
                    // status.
                    case QUERY_PROGRAMS:
                        EpgDay date = (EpgDay)message.obj;
                        controller.clientMessenger = message.replyTo;
                        controller.sequence = message.arg1;
                        // A match with queryDate means that day's programs are the ones already
                        // held, so they are dispatched with no fetch and no reply message.
                        if (controller.queryDate.equals(date)) {
                            // date already loaded, send the cached programs
                            controller.dispatchDateChanged(new EpgDay(controller.context, date));
                        } else {
                            /* true if the date has been queried already */
                            if (controller.dirtyDates.contains(date.toString())) {
                                // dirtyDates holds the toString() keys of days that QUERY_FINISHED
                                // marked as loaded. Such a day becomes queryDate, other days are
                                // purged, and the change is dispatched with no fetch.
                                controller.queryDate.copyFrom(date);
                                controller.purgeOutsideDate(date);
                                controller.dispatchDateChanged(new EpgDay(controller.context, date));
                            } else {
                                // queryDate stays cleared while fetching; fetchingDate holds the
                                // date being fetched until QUERY_FINISHED.
                                controller.queryDate.setUndefined();
                                controller.fetchingDate.copyFrom(date);
                                // The fetch's outcome arrives later as a QUERY_FINISHED message,
                                // with the status in arg1 and an id String in obj, which is read
                                // only when the status is 0.
                                controller.requestPrograms(controller.fetchingDate);
                                controller.state = LoadState.QUERYING;
                            }
                        }
                        break;
                    case QUIT:
                        controller.state = LoadState.QUITTING;
                        getLooper().quit();
                        break;
                }
                break;
            case QUERYING:
                switch (controller.messageTypes[message.what]) {
                    // Only the newest requester's replyTo and arg1 are kept; they become the reply
                    // target once the running fetch finishes.
                    case QUERY_PROGRAMS:
                        EpgDay date = (EpgDay)message.obj;
                        controller.pendingMessenger = message.replyTo;
                        controller.pendingSequence = message.arg1;
                        // A request for the day already being fetched changes nothing but the
                        // pending reply target.
                        if (!controller.fetchingDate.equals(date)) {
                            // A fetch of currentDate or of the present day runs to completion,
                            // with the new day queued after it. Any other fetch is cancelled
                            // through stopped, and the new day waits in STOPPING.
                            if (controller.fetchingDate.equals(controller.currentDate) || controller.fetchingDate.isNow()) {
                                // save pending request
                                controller.nextDate.copyFrom(date);
                            } else {
                                controller.stopped.set(true);
                                controller.nextDate.copyFrom(date);
                                controller.state = LoadState.STOPPING;
                            }
                        }
                        break;
                    case QUIT:
                        // cancel the running query; a query that never reports back must not keep
                        // stop() waiting
                        controller.stopped.set(true);
                        controller.state = LoadState.QUITTING;
                        getLooper().quit();
                        break;
                    case QUERY_FINISHED:
                        // handle date according to error code
                        int status = message.arg1;
                        // fill that requested day, even if a new request was issued
                        controller.queryDate.copyFrom(controller.fetchingDate);
                        // Days that are current or displayed get their programs stored or loaded.
                        // Other days only record success in dirtyDates, or are cleared on failure.
                        if (controller.isCurrentOrDisplayed(controller.queryDate)) {
                            if (0 == status) {
                                String id = (String)message.obj;
                                controller.dirtyDates.add(controller.queryDate.toString());
                                controller.purgeOutsideDate(controller.queryDate);
                                // A result for the present day is stored as current programs and
                                // its per-date copy is removed; any other day is stored as date
                                // programs.
                                if (controller.queryDate.isNow()) {
                                    controller.storeCurrentPrograms(controller.queryDate, id);
                                    controller.removeDatePrograms(controller.queryDate);
                                } else {
                                    controller.storeDatePrograms(controller.queryDate, id);
                                }
                            }
                            // empty data case
                            else if (15 == status) {
                                // This status loads the day from the database, then marks it as
                                // loaded, as a success would.
                                controller.loadProgramsFromDatabase(controller.queryDate);
                                controller.dirtyDates.add(controller.queryDate.toString());
                                controller.purgeOutsideDate(controller.queryDate);
                            } else {
                                // For any other status, a non-zero last-queried value from
                                // TvDatabase means the day was synced before, so the stored copy
                                // is used. Zero leaves the day cleared and sets requestPending.
                                long lastSynchro = TvDatabase.getLastQueriedSince(controller.queryDate.toString());
                                if (0 != lastSynchro) {
                                    controller.loadProgramsFromDatabase(controller.queryDate);
                                    controller.dirtyDates.add(controller.queryDate.toString());
                                    controller.purgeOutsideDate(controller.queryDate);
                                } else {
                                    controller.requestPending = true;
                                    controller.clearAllPrograms(controller.queryDate);
                                }
                            }
                        } else {
                            // Outside the current or displayed days nothing is stored; success
                            // only adds the day to dirtyDates.
                            if (0 == status) {
                                controller.dirtyDates.add(controller.queryDate.toString());
                                controller.purgeOutsideDate(controller.queryDate);
                            } else {
                                controller.requestPending = true;
                                controller.clearAllPrograms(controller.queryDate);
                            }
                        }
                        // notify the client
                        if (null != controller.clientMessenger) {
                            // The reply goes to the requester that started this fetch: what echoes
                            // its sequence and arg1 carries the status. A RemoteException, as when
                            // the client's process is gone, is logged and processing continues.
                            msg = Message.obtain();
                            msg.what = controller.sequence;
                            msg.arg1 = status;
                            try {
                                controller.clientMessenger.send(msg);
                            } catch (RemoteException e) {
                                LogUtil.logError(EpgManager.TAG, "Remote Messenger does not exist anymore.");
                            }
                        }
                        // The reply target saved while this fetch ran is promoted for the next
                        // fetch.
                        controller.clientMessenger = controller.pendingMessenger;
                        controller.sequence = controller.pendingSequence;
                        // if a request is pending, start it here
                        controller.fetchingDate.copyFrom(controller.nextDate);
                        controller.nextDate.setUndefined();
                        if (controller.fetchingDate.isDefined()) {
                            // queryDate is cleared again because a new fetch is starting, so no
                            // day counts as held until its own QUERY_FINISHED.
                            controller.queryDate.setUndefined();
                            controller.requestPrograms(controller.fetchingDate);
                            // still in query mode
                        } else {
                            // With no queued day the state returns to READY, and queryDate now
                            // names the day just handled.
                            controller.state = LoadState.READY;
                        }
                        break;
                }
                break;
            case STOPPING:
                switch (controller.messageTypes[message.what]) {
                    case QUERY_PROGRAMS:
                        // only keep the last one
                        EpgDay date = (EpgDay)message.obj;
                        // Unlike QUERYING, this request's replyTo and arg1 are not recorded, so
                        // its reply goes to the target saved when STOPPING was entered.
                        controller.nextDate.copyFrom(date);
                        break;
                    // The cancelled fetch's result and status are ignored: nothing is stored and
                    // no reply is sent for it.
                    case QUERY_FINISHED:
                        // ack, reset atomic boolean
                        controller.stopped.set(false);
                        controller.clientMessenger = controller.pendingMessenger;
                        controller.sequence = controller.pendingSequence;
                        // As in QUERYING, the newest queued day is fetched next; otherwise the
                        // handler returns to READY.
                        controller.fetchingDate.copyFrom(controller.nextDate);
                        controller.nextDate.setUndefined();
                        if (controller.fetchingDate.isDefined()) {
                            controller.queryDate.setUndefined();
                            controller.requestPrograms(controller.fetchingDate);
                            controller.state = LoadState.QUERYING;
                        } else {
                            controller.state = LoadState.READY;
                        }

                        break;
                    case QUIT:
                        controller.state = LoadState.QUITTING;
                        getLooper().quit();
                        break;
                }
                break;
        }
    }
}
