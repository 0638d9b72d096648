package com.velnorex.tv.remote;

import android.app.Activity;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.WindowManager;

import com.velnorex.tv.MainActivity$$ExternalSyntheticApiModelOutline0;

/**
 * Pantalla vacía que RemoteScreenWaker abre con un full-screen intent: se muestra sobre la
 * pantalla de bloqueo, enciende la pantalla y se cierra sola.
 */
public class RemoteWakeActivity extends Activity {

    private static final long FINISH_DELAY_MS = 500L;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
            MainActivity$$ExternalSyntheticApiModelOutline0.setShowWhenLocked(this, true);
            MainActivity$$ExternalSyntheticApiModelOutline0.setTurnScreenOn(this, true);
        } else {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                    | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
        }
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        new Handler(Looper.getMainLooper()).postDelayed(this::finish, FINISH_DELAY_MS);
    }
}
