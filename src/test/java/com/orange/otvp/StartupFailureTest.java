/*
 * Runs the app under Robolectric through AppRunner and checks start-ups that cannot get through:
 * the test server answers the service plan with a refusing status, or airplane mode is on. In both
 * cases the app ends on an AlertDialog while the screen stays SPLASH. Each test puts its own
 * AppRunner in the runner field, and tearDown stops it. The last test drives the EPG request
 * worker directly, through pause and resume.
 */
package com.orange.otvp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Bundle;
import android.widget.TextView;

import com.orange.owtves.R;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSettings;

/** Start-up failure paths shown as the app's dialogs, and the request worker's own failure handling. */
@RunWith(RobolectricTestRunner.class)
public class StartupFailureTest {
    private AppRunner runner;

    @After
    public void tearDown() {
        runner.stop();
        // Clearing airplane mode here keeps the flag set by
        // airplaneModeShowsFlightModeAndAsksNothing from reaching the start-up of any later test.
        ShadowSettings.setAirplaneMode(false);
    }

    /** Starts the app with the stand-in answering the service plan with this status; returns the dialog shown. */
    private AlertDialog startRefused(String status, String message) throws Exception {
        runner = new AppRunner();
        runner.backend.setServicePlanStatus(status, message);
        runner.start();
        assertTrue(runner.runUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null, 30000));
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /**
     * AlertDialog shows its body text in the platform view android.R.id.message, so this reads the
     * message the app passed in.
     */
    private static String message(AlertDialog dialog) {
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    @Test
    public void status12ShowsTheServersMessage() throws Exception {
        AlertDialog dialog = startRefused("12", "Your line does not give access to this service.");
        assertEquals("Your line does not give access to this service.", message(dialog));
        // For status 12 the dialog keeps the server's own message and uses the information title.
        assertEquals(runner.activity.getString(R.string.str_warning_orange_information), shadowOf(dialog).getTitle().toString());
        assertEquals("SPLASH", runner.screen());
    }

    @Test
    public void authenticationFailureShowsTheServersErrorMessage() throws Exception {
        AlertDialog dialog = startRefused("AUTHENT_KO", "Authentication failed, please restart your phone.");
        assertEquals("Authentication failed, please restart your phone.", message(dialog));
        assertEquals("SPLASH", runner.screen());
    }

    @Test
    public void status6ShowsServiceUnavailable() throws Exception {
        AlertDialog dialog = startRefused("6", "Maintenance");
        // The server's "Maintenance" text is not shown: for status 6 the dialog carries the app's
        // own service-unavailable string.
        assertEquals(runner.activity.getString(R.string.str_warning_service_unavailable), message(dialog));
        assertEquals("SPLASH", runner.screen());
    }

    @Test
    public void airplaneModeShowsFlightModeAndAsksNothing() throws Exception {
        ShadowSettings.setAirplaneMode(true);
        runner = new AppRunner();
        runner.start();
        assertTrue(runner.runUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null, 30000));
        assertEquals(runner.activity.getString(R.string.str_warning_flight_mode), message(ShadowAlertDialog.getLatestAlertDialog()));
        // The condition is never true, so this just lets the app run for 1000. Any late request
        // would reach the backend before the check that none was made.
        runner.runUntil(() -> false, 1000);
        assertTrue(runner.backend.getRequests().isEmpty());
    }

    @Test
    public void workerSurvivesAFailedRequestAndResumesAfterStop() throws Exception {
        runner = new AppRunner();
        runner.startOnLive();
        ViewCallback service = ((OrangeTVPlayer) runner.activity).screenController.epgService;
        List<Integer> results = new CopyOnWriteArrayList<>();
        ResultListener listener = new ResultListener() {
            public void onResult(int statusCode, Bundle params) {
                results.add(statusCode);
            }

            public void onError(int errorCode) {
            }
        };
        // Without its parameters the request fails inside the worker.
        service.enqueue(new Request(RequestType.CURRENT_PROGRAMS, null, listener));
        assertTrue(runner.runUntil(() -> results.size() == 1, 10000));
        // A failed request still reaches the listener's onResult, with status code 4, and the
        // worker goes on to serve later requests.
        assertEquals(4, (int) results.get(0));

        service.pauseRequests();
        service.enqueue(new Request(RequestType.SUBSCRIBE_CATALOG, null, listener));
        // While requests are paused, the new request is held, so no second result arrives and
        // runUntil gives up with false.
        assertFalse(runner.runUntil(() -> results.size() == 2, 1000));
        service.resumeRequests();
        assertTrue(runner.runUntil(() -> results.size() == 2, 10000));
        // After resumeRequests the held request runs and reports 0. Its GET /options/dwndCatalog
        // then appears in the server's request log.
        assertEquals(0, (int) results.get(1));
        assertTrue(runner.backend.getRequests().stream().anyMatch(r -> r.startsWith("GET /options/dwndCatalog")));
    }
}
