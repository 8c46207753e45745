package com.orange.otvp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.widget.TextView;

import com.orange.owtves.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * A newer version in the service plan offers the update. In a class of its own: the stored offer stays in the app's
 * database for the life of the JVM, and every later start would show it again.
 */
@RunWith(RobolectricTestRunner.class)
public class UpdateOfferTest {
    private AppRunner runner;

    @Before
    public void setUp() throws Exception {
        runner = new AppRunner();
    }

    @After
    public void tearDown() {
        runner.stop();
    }

    @Test
    public void aNewerVersionInTheServicePlanOffersTheUpdateAndOkOpensItsAddress() {
        String url = runner.backend.getBaseUrl() + "portal/update";
        runner.backend.setUpdate("1.0a.1a", url);
        runner.start();
        assertTrue(runner.runUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null, 30000));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(runner.activity.getString(R.string.str_warning_discover),
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());

        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        runner.runUntil(() -> false, 200);
        Intent opened = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals(url, opened.getDataString());
        assertTrue(runner.activity.isFinishing());
    }
}
