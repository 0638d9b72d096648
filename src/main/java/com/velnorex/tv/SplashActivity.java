package com.velnorex.tv;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;

import com.velnorex.tv.core.AppExecutors;
import com.velnorex.tv.core.ServerTimeChecker;
import com.velnorex.tv.youplay.YouPlayDeepLinks;

/**
 * Pantalla de arranque (launcher). Verifica la hora contra el servidor y decide a dónde ir:
 * <ol>
 *   <li>reloj desfasado → {@link DateMismatchActivity};</li>
 *   <li>sin sesión → {@link LoginActivity};</li>
 *   <li>link de YouPlay (media-share.example / velnorex://youplay) → YouPlay;</li>
 *   <li>primera vez con sesión, sin canal pedido → {@link WelcomeTourActivity} (termina en Main;
 *   con play_canal_id se abre Main y el tour queda para otro arranque);</li>
 *   <li>si no → {@link MainActivity}, reenviando play_canal_id y force_catalog_refresh.</li>
 * </ol>
 */
public class SplashActivity extends AppCompatActivity {

    private static final String TAG = "SplashActivity";

    static final String EXTRA_PLAY_CANAL_ID = "play_canal_id";
    static final String EXTRA_FORCE_CATALOG_REFRESH = "force_catalog_refresh";

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);

        // El chequeo de hora es un request bloqueante: va al pool de I/O.
        AppExecutors.io(() -> {
            ServerTimeChecker.Result result = ServerTimeChecker.check();
            long drift = ServerTimeChecker.getDriftMs();
            runOnUiThread(() -> {
                if (isFinishing()) return;
                if (result == ServerTimeChecker.Result.MISMATCH) {
                    Log.w(TAG, "Fecha desfasada respecto al servidor: " + drift + "ms");
                    DateMismatchActivity.start(this, drift);
                    return;
                }
                // UNKNOWN (servidor inaccesible) cuenta como OK.
                route();
            });
        });
    }

    private void route() {
        PreferencesManager prefs = new PreferencesManager(this);
        Intent source = getIntent();
        long canalId = source != null ? source.getLongExtra(EXTRA_PLAY_CANAL_ID, -1L) : -1L;
        Intent next;
        if (!prefs.isLoggedIn()) {
            next = new Intent(this, LoginActivity.class);
        } else if (youPlayLink(source) != null) {
            next = YouPlayDeepLinks.toYouPlayIntent(this, YouPlayDeepLinks.parse(youPlayLink(source)));
        } else if (!prefs.isOnboardingTourDone() && canalId <= 0) {
            next = new Intent(this, WelcomeTourActivity.class);
        } else {
            next = new Intent(this, MainActivity.class);
            if (source != null) {
                if (canalId > 0) next.putExtra(EXTRA_PLAY_CANAL_ID, canalId);
                if (source.getBooleanExtra(EXTRA_FORCE_CATALOG_REFRESH, false)) {
                    next.putExtra(EXTRA_FORCE_CATALOG_REFRESH, true);
                }
            }
        }
        startActivity(next);
        finish();
    }

    /** El link de YouPlay de un intent VIEW, si trae uno reconocible; null si no. */
    @Nullable
    private static Uri youPlayLink(@Nullable Intent intent) {
        if (intent == null || !Intent.ACTION_VIEW.equals(intent.getAction())) return null;
        Uri data = intent.getData();
        if (!YouPlayDeepLinks.isYouPlayWebOrAppLink(data)) return null;
        return YouPlayDeepLinks.parse(data).kind != YouPlayDeepLinks.Kind.NONE ? data : null;
    }
}
