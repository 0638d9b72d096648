/*
 * Checks the forced update from two sources. A required release published on the backend makes
 * MainActivity start ForceUpdateActivity with the APK URL instead of loading the catalog, stores
 * that URL in ForcedUpdateGate, and the screen's retry button opens it with ACTION_VIEW. A
 * force_update push is applied only when its min_version_code is above this install's version
 * code; then it stores the URL and posts a notification whose tap opens ForceUpdateActivity with
 * that URL.
 */
package com.velnorex.tv;

import static com.velnorex.tv.AppTesting.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;

import com.velnorex.tv.core.EventoPushDispatcher;
import com.velnorex.tv.core.ForcedUpdateGate;
import com.velnorex.tv.core.PushMessagingService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Forced update: from the server's release information and from a push. */
@RunWith(RobolectricTestRunner.class)
public class ForceUpdateTest {

    /**
     * The APK URL the backend gives for version code 900; both tests compare against it.
     */
    private static final String APK = "https://api.streaming.example/pd/downloads/app.apk?v=900";

    @Before
    public void setUp() {
        loggedIn(USER, DEVICE);
    }

    @Test
    public void aRequiredUpdateSendsMainToForceUpdate() throws Exception {
        // Published before MainActivity opens, so its startup release check sees a required
        // update.
        http("POST", "https://api.streaming.example/pd/api/api.php/app/release",
                "{\"version_code\": 900, \"version_name\": \"9.0.0\", \"required\": true}");
        MainActivity main = open(MainActivity.class, null);

        Intent update = nextStarted(ForceUpdateActivity.class);
        assertEquals(APK, update.getStringExtra("apk_url"));
        // The catalog never loads once the update screen has been started.
        assertFalse(main.isCatalogLoadedForTest());
        // Stored: the next start is blocked before any network call.
        assertEquals(APK, ForcedUpdateGate.requiredApkUrl(ctx()));

        ForceUpdateActivity screen = open(ForceUpdateActivity.class, update);
        screen.findViewById(R.id.btn_retry).performClick();
        // Retry hands the download to the system as a view intent on the APK URL.
        Intent download = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, download.getAction());
        assertEquals(APK, download.getDataString());
    }

    @Test
    public void aForceUpdatePushBlocksOnlyTheVersionsItNames() throws Exception {
        // setupService creates the service so onMessageReceived can be called directly.
        PushMessagingService service = Robolectric.setupService(PushMessagingService.class);
        NotificationManager nm = ctx().getSystemService(NotificationManager.class);

        // Aimed at versions before 8.8.0: this install (893) is not blocked.
        service.onMessageReceived(push("action", "force_update", "apk_url", APK, "min_version_code", "880"));
        assertNull(ForcedUpdateGate.requiredApkUrl(ctx()));
        // A push that doesn't apply posts no notification either.
        assertEquals(0, shadowOf(nm).getAllNotifications().size());

        // Aimed at versions before 9.0.0, with no screen open (as App leaves it on pause; an
        // activity of an earlier test may still be registered): an ongoing notification.
        EventoPushDispatcher.setCurrentActivity(null);
        service.onMessageReceived(push("action", "force_update", "apk_url", APK, "min_version_code", "900"));
        assertEquals(APK, ForcedUpdateGate.requiredApkUrl(ctx()));
        // Index 0 is this push's notification, since the first push posted none.
        Notification n = shadowOf(nm).getAllNotifications().get(0);
        // The notification's content intent is what opens the update screen.
        Intent open = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals(ForceUpdateActivity.class.getName(), open.getComponent().getClassName());
        assertEquals(APK, open.getStringExtra("apk_url"));
    }
}
