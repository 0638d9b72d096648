package com.velnorex.tv;

import static com.velnorex.tv.AppTesting.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;

import android.content.Context;

import com.velnorex.tv.notifications.ClientNoticeManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.lang.ref.WeakReference;
import java.lang.reflect.Field;

/** Client notices: the stand-in's notice for this user shows over the catalog. */
@RunWith(RobolectricTestRunner.class)
public class ClientNoticesTest {

    private static final String NOTICE_USER = "avisos@correo.example";

    @Before
    public void setUp() {
        loggedIn(NOTICE_USER, "tel-avisos-1");
    }

    @Test
    public void theUsersNoticeShowsUntilTheUserClosesIt() throws Exception {
        ActivityController<MainActivity> controller = startMain();
        waitFor(() -> alertShowing("Cambio de servidor"));

        // Leaving the screen before reading it: it shows again on return.
        controller.pause();
        assertFalse(ShadowAlertDialog.getLatestAlertDialog().isShowing());
        controller.resume();
        waitFor(() -> alertShowing("Cambio de servidor"));

        confirm();
        assertEquals(2L, ctx().getSharedPreferences("client_notices", Context.MODE_PRIVATE)
                .getLong("last_seen_id:" + NOTICE_USER, 0L));
        // Back after the check interval (5 minutes): the app asks the server again, and the answer
        // to that check brings no notice back.
        controller.pause();
        idle(6 * 60_000L);
        controller.resume();
        assertNotNull(noticeCheckInFlight());
        waitFor(() -> noticeCheckInFlight() == null);
        assertFalse(ShadowAlertDialog.getLatestAlertDialog().isShowing());
    }

    /** The screen ClientNoticeManager is fetching the latest notice for, or null. */
    private static Object noticeCheckInFlight() {
        try {
            Field f = ClientNoticeManager.class.getDeclaredField("fetchingFor");
            f.setAccessible(true);
            return ((WeakReference<?>) f.get(null)).get();
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }
}
