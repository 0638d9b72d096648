package com.velnorex.tv.remote;

import android.os.Build;
import android.os.Bundle;
import android.view.WindowManager;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Activity invisible que abre el full-screen intent de {@link RemoteScreenWaker}: se muestra
 * sobre la pantalla de bloqueo, enciende la pantalla y termina enseguida.
 */
public class RemoteWakeActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
            setShowWhenLocked(true);
            setTurnScreenOn(true);
        } else {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                    | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
        }
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // Se termina cuando la ventana ya se mostró y encendió la pantalla: no hace falta
        // quedarse en primer plano.
        getWindow().getDecorView().post(this::finish);
    }
}
