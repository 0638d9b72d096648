package com.velnorex.tv;

import android.app.NotificationChannel;
import android.security.keystore.KeyGenParameterSpec;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.velnorex.tv.remote.RemoteWakeActivity;
import com.velnorex.tv.youplay.YouPlayPlaybackService;
import com.velnorex.tv.youplay.YouPlayPlayerActivity;

import java.util.concurrent.atomic.LongAdder;

/**
 * Static one-line forwarders to Android platform methods, used by several classes. None of them
 * checks the API level, so callers must only invoke each one on a release where the wrapped method
 * exists.
 */
final public class MainActivity$$ExternalSyntheticApiModelOutline0 {
    /**
     * Returns PackageManager.PERMISSION_GRANTED or PERMISSION_DENIED.
     */
    public static int checkPermission(MainActivity mainActivity, String str) {
        return mainActivity.checkSelfPermission(str);
    }

    public static NotificationChannel createNotificationChannel(String str, CharSequence charSequence, int i) {
        return new NotificationChannel(str, charSequence, i);
    }

    public static KeyGenParameterSpec.Builder keyGenParameterSpecBuilder(String str, int i) {
        return new KeyGenParameterSpec.Builder(str, i);
    }

    public static LongAdder newLongAdder() {
        return new LongAdder();
    }

    /**
     * Does nothing and returns nothing.
     */
    public static void noOp() {
    }

    public static void addUnhandledKeyEventListener(RecyclerView recyclerView, View.OnUnhandledKeyEventListener onUnhandledKeyEventListener) {
        recyclerView.addOnUnhandledKeyEventListener(onUnhandledKeyEventListener);
    }

    public static void requestPermissions(MainActivity mainActivity, String[] strArr, int i) {
        mainActivity.requestPermissions(strArr, i);
    }

    public static void setShowWhenLocked(RemoteWakeActivity remoteWakeActivity, boolean z) {
        remoteWakeActivity.setShowWhenLocked(z);
    }

    /**
     * The int is the flags argument of Service.stopForeground(int), available from API 24.
     */
    public static void stopForeground(YouPlayPlaybackService youPlayPlaybackService, int i) {
        youPlayPlaybackService.stopForeground(i);
    }

    public static void setShowWhenLocked(YouPlayPlayerActivity youPlayPlayerActivity, boolean z) {
        youPlayPlayerActivity.setShowWhenLocked(z);
    }

    public static boolean isInMultiWindowMode(AppCompatActivity appCompatActivity) {
        return appCompatActivity.isInMultiWindowMode();
    }

    public static void setTurnScreenOn(RemoteWakeActivity remoteWakeActivity, boolean z) {
        remoteWakeActivity.setTurnScreenOn(z);
    }

    public static void setTurnScreenOn(YouPlayPlayerActivity youPlayPlayerActivity, boolean z) {
        youPlayPlayerActivity.setTurnScreenOn(z);
    }
}
