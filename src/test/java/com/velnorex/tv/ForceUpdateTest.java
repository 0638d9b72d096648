package com.velnorex.tv;

import static com.velnorex.tv.CatalogTesting.*;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;
import static org.junit.Assert.assertFalse;

import android.content.Intent;

import com.velnorex.tv.core.ForcedUpdateGate;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Forced update (job 12): a required release published on the server blocks MainActivity. */
@RunWith(RobolectricTestRunner.class)
public class ForceUpdateTest {

    private static final String APK = "https://api.streaming.example/pd/downloads/app.apk?v=900";

    @Before
    public void setUp() {
        StandInBackend.ensure();
        login(USER, DEVICE, "2");
    }

    @Test
    public void aRequiredUpdateSendsMainToForceUpdate() throws Exception {
        http("POST", "https://api.streaming.example/pd/api/api.php/app/release",
                "{\"version_code\": 900, \"version_name\": \"9.0.0\", \"required\": true}");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();

        Intent update = nextStarted(ForceUpdateActivity.class);
        assertEquals(APK, update.getStringExtra("apk_url"));
        assertFalse(main.isCatalogLoadedForTest());
        // Stored: the next start is blocked before any network call.
        assertEquals(APK, ForcedUpdateGate.requiredApkUrl(ctx()));

        ForceUpdateActivity screen = Robolectric.buildActivity(ForceUpdateActivity.class, update).setup().get();
        screen.findViewById(R.id.btn_retry).performClick();
        Intent download = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, download.getAction());
        assertEquals(APK, download.getDataString());
    }
}
