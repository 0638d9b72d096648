/*
 * Handles a broadcast by starting the YouPlay player through its background-launch entry point.
 * Any failure while launching is caught and logged, so it is not thrown out of onReceive.
 */
package com.velnorex.tv.youplay;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

/**
 * Recibe el broadcast "abre YouPlay" y lanza el player.
 */
public final class YouPlayOpenReceiver extends BroadcastReceiver {

    private static final String TAG = "YouPlayOpen";

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.i(TAG, "onReceive → start YouPlayPlayerActivity");
        try {
            YouPlayPlayerActivity.startPlayerFromBackground(context);
        } catch (Throwable e) {
            Log.e(TAG, "no se pudo abrir el player: " + e.getMessage(), e);
        }
    }
}
