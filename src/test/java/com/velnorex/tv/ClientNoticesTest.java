package com.velnorex.tv;

import static com.velnorex.tv.CatalogTesting.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

/** Client notices (job 14): the stand-in's notice for this user shows over the catalog. */
@RunWith(RobolectricTestRunner.class)
public class ClientNoticesTest {

    private static final String NOTICE_USER = "avisos@correo.example";

    @Before
    public void setUp() {
        StandInBackend.ensure();
        login(NOTICE_USER, "tel-avisos-1", "2");
    }

    @Test
    public void theUsersNoticeShowsUntilTheUserClosesIt() throws Exception {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        waitFor(() -> showing("Cambio de servidor"));

        // Leaving the screen before reading it: it shows again on return.
        controller.pause();
        assertFalse(ShadowAlertDialog.getLatestAlertDialog().isShowing());
        controller.resume();
        waitFor(() -> showing("Cambio de servidor"));

        confirm();
        assertEquals(2L, ctx().getSharedPreferences("client_notices", Context.MODE_PRIVATE)
                .getLong("last_seen_id:" + NOTICE_USER, 0L));
        controller.pause();
        controller.resume();
        waitFor(() -> true);
        assertFalse(ShadowAlertDialog.getLatestAlertDialog().isShowing());
    }

    private static boolean showing(String title) {
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        return d != null && d.isShowing() && title.equals(shadowOf(d).getTitle().toString());
    }
}
