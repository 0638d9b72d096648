/*
 * Holds a JWT session in an atomic reference, mirrors its token and expiry in private
 * SharedPreferences, and renews it through an injected fetch source. The constructor and
 * hydrateFromDisk load the cached token. refresh fetches, persists, swaps and notifies.
 * setIdentity stamps ids onto the current token, and clear empties memory and storage. Mutators
 * are synchronized while current reads without locking, and listeners hear each change after the
 * swap.
 */
package com.velnorex.tv.session.jwt;

import android.content.Context;
import android.content.SharedPreferences;

import com.velnorex.tv.session.Session;
import com.velnorex.tv.session.SessionStore;

import java.io.IOException;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicReference;

public final class JwtSessionStore implements SessionStore {

    public interface JwtRefreshSource {
        final class Result {
            public final String jwt;
            public final long expiresAtMs;
            public Result(String jwt, long expiresAtMs) {
                this.jwt = jwt;
                this.expiresAtMs = expiresAtMs;
            }
        }
        Result fetch() throws IOException;
    }

    private static final String SP_NAME = "jwt_cache_pref_mv";
    private static final String KEY_JWT = "jwt_value";
    private static final String KEY_EXP = "jwt_exp";

    private final Context appCtx;
    private final JwtRefreshSource refreshSource;
    private final AtomicReference<Session> ref = new AtomicReference<>(Session.EMPTY);
    private final CopyOnWriteArrayList<Listener> listeners = new CopyOnWriteArrayList<>();

    /**
     * Text describing the last refresh or clear outcome, returned by lastRefreshDiagnostic; it
     * stays null until one of them runs.
     */
    private volatile String lastDiag;

    public JwtSessionStore(Context appCtx, JwtRefreshSource refreshSource) {
        this.appCtx = appCtx.getApplicationContext();
        this.refreshSource = refreshSource;

        SharedPreferences sp = this.appCtx.getSharedPreferences(SP_NAME, Context.MODE_PRIVATE);
        String jwt = sp.getString(KEY_JWT, null);
        long exp = sp.getLong(KEY_EXP, 0L);
        // Ids are not kept on disk, so a restored session has none until setIdentity runs. A
        // missing or empty token leaves the session as EMPTY.
        if (jwt != null && !jwt.isEmpty()) {
            ref.set(JwtSession.builder()
                    .jwt(jwt)
                    .expiresAtMs(exp)
                    .build());
        }
    }

    public synchronized void hydrateFromDisk() {
        SharedPreferences sp = appCtx.getSharedPreferences(SP_NAME, Context.MODE_PRIVATE);
        String jwt = sp.getString(KEY_JWT, null);
        long exp = sp.getLong(KEY_EXP, 0L);

        Session next;
        if (jwt != null && !jwt.isEmpty()) {
            Session cur = ref.get();
            // Carries over the in-memory ids, since only the token and expiry come from disk.
            next = JwtSession.builder().jwt(jwt).expiresAtMs(exp)
                    .deviceId(cur.deviceId()).userId(cur.userId()).build();
        } else {
            next = Session.EMPTY;
        }
        Session prev = ref.getAndSet(next);
        // The check compares references, and next is either a new object or EMPTY, so listeners
        // fire on every call except when both are EMPTY.
        if (prev != next) fanout(prev, next);
    }

    public synchronized void setIdentity(String deviceId, String userId) {
        Session prev = ref.get();
        // Token and expiry come from the current session. On EMPTY this yields a null-token
        // session that isValid rejects, but it still carries the ids.
        JwtSession next = JwtSession.builder()
                .jwt(prev.bearerToken())
                .expiresAtMs(prev.expiresAtMs())
                .deviceId(deviceId)
                .userId(userId)
                .build();
        ref.set(next);
        fanout(prev, next);
    }

    @Override
    public Session current() { return ref.get(); }

    @Override
    public synchronized Session refresh() throws IOException {
        Session prev = ref.get();
        try {
            JwtRefreshSource.Result r = refreshSource.fetch();
            // A null result, null token or empty token counts as failure and leaves both the
            // in-memory session and disk untouched.
            if (r == null || r.jwt == null || r.jwt.isEmpty()) {
                lastDiag = "refreshSource returned empty";
                throw new IOException("jwt refresh source returned empty");
            }
            JwtSession next = JwtSession.builder()
                    .jwt(r.jwt)
                    .expiresAtMs(r.expiresAtMs)
                    .deviceId(prev.deviceId())
                    .userId(prev.userId())
                    .build();
            // Persists before swapping the reference. apply writes asynchronously, so the disk
            // copy can briefly lag memory.
            persist(r.jwt, r.expiresAtMs);
            ref.set(next);
            lastDiag = "refresh ok, validForMs=" + (r.expiresAtMs - System.currentTimeMillis());
            fanout(prev, next);
            return next;
        } catch (IOException ioe) {
            lastDiag = "refresh failed: " + ioe.getMessage();
            throw ioe;
        } catch (Throwable t) {
            lastDiag = "refresh threw: " + t.getMessage();
            // Any non-IO throwable is wrapped, so callers handle only IOException, which
            // SessionProvider swallows per store.
            throw new IOException(t);
        }
    }

    @Override
    public synchronized void clear() {
        Session prev = ref.getAndSet(Session.EMPTY);
        appCtx.getSharedPreferences(SP_NAME, Context.MODE_PRIVATE)
                .edit()
                .remove(KEY_JWT)
                .remove(KEY_EXP)
                .apply();
        lastDiag = "cleared";
        fanout(prev, Session.EMPTY);
    }

    @Override public void addListener(Listener l) { listeners.addIfAbsent(l); }
    @Override public void removeListener(Listener l) { listeners.remove(l); }
    @Override public String name() { return "jwt"; }
    @Override public String lastRefreshDiagnostic() { return lastDiag; }

    private void persist(String jwt, long exp) {
        appCtx.getSharedPreferences(SP_NAME, Context.MODE_PRIVATE)
                .edit()
                .putString(KEY_JWT, jwt)
                .putLong(KEY_EXP, exp)
                .apply();
    }

    private void fanout(Session prev, Session next) {
        for (Listener l : listeners) {
            // Each listener's exception is swallowed, so one bad listener cannot block the rest or
            // fail the mutation that triggered it.
            try { l.onSessionChanged(prev, next); } catch (Throwable ignored) {}
        }
    }
}
