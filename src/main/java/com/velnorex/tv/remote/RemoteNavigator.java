package com.velnorex.tv.remote;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;

import com.velnorex.tv.MainActivity;
import com.velnorex.tv.core.EventoPushDispatcher;
import com.velnorex.tv.youplay.YouPlayActivity;

/**
 * Ejecuta en la TV los comandos de navegación que mandó el teléfono, abriendo
 * las pantallas nativas ({@link MainActivity}, {@link YouPlayActivity}).
 *
 * <p>Si hay una Activity en primer plano
 * ({@link EventoPushDispatcher#getCurrentActivity()}) el Intent se lanza desde
 * ella; si no, desde el contexto recibido con {@code FLAG_ACTIVITY_NEW_TASK}.</p>
 */
public final class RemoteNavigator {

    private static final String TAG = "PDRemoteNav";

    private RemoteNavigator() {}

    /** Abre una pantalla nativa de la TV. {@code destino}: una de
     *  {@link RemoteProtocol#NAV_HOME}, {@link RemoteProtocol#NAV_YOUPLAY},
     *  {@link RemoteProtocol#NAV_YOUPLAY_SEARCH} (busca {@code valor} en
     *  YouPlay), {@link RemoteProtocol#NAV_YOUPLAY_VIDEO} (abre el video
     *  {@code valor}); con cualquier otro valor devuelve false.
     *  {@code valor} puede ser null/vacío para los destinos que no lo usan. */
    public static boolean navigate(Context context, String destino, String valor) {
        // The foreground Activity is preferred so the new screen opens in the task already on
        // display. The given context is only the fallback.
        Context ctx = contextForNavigation(context);
        Intent intent;
        switch (destino) {
            case RemoteProtocol.NAV_HOME: {
                intent = new Intent(ctx, MainActivity.class);
                // CLEAR_TOP with SINGLE_TOP means that if MainActivity is already in the task, the
                // screens above it are finished and the existing instance receives the Intent
                // instead of a new one being created.
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                break;
            }
            case RemoteProtocol.NAV_YOUPLAY: {
                // No flags are set here, so YouPlayActivity's launch mode alone decides whether an
                // existing instance is reused.
                intent = new Intent(ctx, YouPlayActivity.class);
                break;
            }
            case RemoteProtocol.NAV_YOUPLAY_SEARCH: {
                intent = new Intent(ctx, YouPlayActivity.class);
                // A null or empty term leaves the extra out, so YouPlay opens with no search, the
                // same as NAV_YOUPLAY.
                if (!TextUtils.isEmpty(valor)) {
                    intent.putExtra("youplay.query", valor);
                }
                break;
            }
            case RemoteProtocol.NAV_YOUPLAY_VIDEO: {
                intent = new Intent(ctx, YouPlayActivity.class);
                if (!TextUtils.isEmpty(valor)) {
                    intent.putExtra("youplay.video_id", valor);
                }
                break;
            }
            default:
                Log.w(TAG, "Destino de navegación desconocido: " + destino);
                return false;
        }

        // Starting an Activity from a non-Activity context without NEW_TASK makes startActivity
        // throw.
        if (!(ctx instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        // Any launch failure is reported as false and is not passed on to whoever handled the
        // remote command.
        try {
            ctx.startActivity(intent);
            return true;
        } catch (Throwable t) {
            Log.w(TAG, "navigate falló: " + t.getMessage());
            return false;
        }
    }

    /** Abre la pantalla principal pidiéndole reproducir el canal con ese
     *  identificador (extra {@code play_canal_id}). */
    public static boolean playChannel(Context context, String canalIdStr) {
        long canalId;
        try {
            // Surrounding spaces are accepted (" 42 " gives 42). Null or non-numeric input ends in
            // the catch and returns false.
            canalId = Long.parseLong(canalIdStr.trim());
        } catch (Throwable parseErr) {
            Log.w(TAG, "id de canal inválido: " + canalIdStr);
            return false;
        }
        // Zero and negative ids are rejected before any screen is opened.
        if (canalId <= 0) return false;

        Context ctx = contextForNavigation(context);
        Intent intent = new Intent(ctx, MainActivity.class);
        intent.putExtra("play_canal_id", canalId);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        if (!(ctx instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        try {
            ctx.startActivity(intent);
            return true;
        } catch (Throwable t) {
            Log.w(TAG, "playChannel falló: " + t.getMessage());
            return false;
        }
    }

    /** Abre YouPlay con una cola de videos armada desde el teléfono. El JSON
     *  de la cola llega tal cual del comando {@code ytplay}
     *  ({@link RemoteProtocol#ytPlay}) y se pasa entero a
     *  {@link YouPlayActivity}. */
    public static boolean playYouPlay(Context context, String itemsJson, int startIdx,
                                       String titulo, String searchTipo, String searchValor,
                                       int pageInicial, boolean hasNext) {
        // Without the queue JSON there is nothing to play, so nothing is opened.
        if (TextUtils.isEmpty(itemsJson)) return false;

        Context ctx = contextForNavigation(context);
        Intent intent = new Intent(ctx, YouPlayActivity.class);
        // The queue is forwarded exactly as received and is not parsed here.
        intent.putExtra("youplay.cast.items", itemsJson);
        intent.putExtra("youplay.cast.idx", startIdx);
        intent.putExtra("youplay.cast.title", titulo);
        intent.putExtra("youplay.cast.sk", searchTipo);
        intent.putExtra("youplay.cast.sv", searchValor);
        intent.putExtra("youplay.cast.pg", pageInicial);
        intent.putExtra("youplay.cast.hn", hasNext);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        if (!(ctx instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        try {
            ctx.startActivity(intent);
            return true;
        } catch (Throwable t) {
            Log.w(TAG, "playYouPlay falló: " + t.getMessage());
            return false;
        }
    }

    /**
     * Whichever Activity the dispatcher reports as current wins over the caller's context.
     */
    private static Context contextForNavigation(Context fallback) {
        Activity current = EventoPushDispatcher.getCurrentActivity();
        return current != null ? current : fallback;
    }
}
