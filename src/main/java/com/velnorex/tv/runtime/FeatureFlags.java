/*
 * Holds app-wide boolean feature flags as one shared instance: initialize builds it once with
 * hard-coded defaults, and get or safeGet return it afterwards. Reads go to an immutable snapshot
 * map in which overrides stored in SharedPreferences under "ovr."-prefixed keys replace the
 * defaults. setOverride and clearOverride write the preference, rebuild the snapshot and then tell
 * every registered listener the flag's new effective value. get throws until initialize has run,
 * while safeGet returns the caller's fallback instead.
 */
package com.velnorex.tv.runtime;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Collections;

import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicReference;

public final class FeatureFlags {

    public static final class Flag {
        public static final String AUTH_RECOVERY_ENABLED          = "auth_recovery.enabled";
        public static final String AUTH_RECOVERY_SANITY_CHECKS    = "auth_recovery.sanity_checks";

        public static final String TRANSPORT_FACTORY_ENABLED      = "transport.factory.enabled";
        public static final String TRANSPORT_FACTORY_SHADOW       = "transport.factory.shadow";
        public static final String SESSION_PROVIDER_ENABLED       = "session.provider.enabled";
        public static final String EDGE_URL_VALIDATOR_ENABLED     = "validation.edge_url.enabled";
        public static final String CIRCUIT_BREAKER_ENABLED        = "circuit_breaker.enabled";
        public static final String METRICS_ENABLED                = "metrics.enabled";
        public static final String VERBOSE_RUNTIME_LOGS           = "runtime.verbose_logs";
        public static final String FAIL_FAST_FILTER_EXPECTED      = "fail_fast.filter_expected_errors";

        public static final String PORTAL_RESOLVER_ENABLED        = "portal.resolver.enabled";
        public static final String YOUPLAY_COUNTDOWN_CHROME       = "youplay.countdown_chrome.enabled";

        private Flag() {}
    }

    /**
     * Overrides live in this preferences file with PREFIX_OVERRIDE in front of the flag key, so
     * "metrics.enabled" is stored as "ovr.metrics.enabled".
     */
    private static final String SP_NAME = "feature_flags_v1";
    private static final String PREFIX_OVERRIDE = "ovr.";

    private static volatile FeatureFlags instance;

    private final Context appCtx;
    private final Map<String, Boolean> defaults;
    /**
     * The whole map is swapped at once, so isEnabled can read without locking and never sees a
     * half-built snapshot.
     */
    private final AtomicReference<Map<String, Boolean>> snapshot;
    private final CopyOnWriteArrayList<Listener> listeners = new CopyOnWriteArrayList<>();

    /**
     * appCtx and defaults must be assigned before buildEffectiveSnapshot runs, because it reads
     * both.
     */
    private FeatureFlags(Context ctx, Map<String, Boolean> defaults) {
        this.appCtx = ctx.getApplicationContext();
        this.defaults = Collections.unmodifiableMap(new HashMap<>(defaults));
        this.snapshot = new AtomicReference<>(buildEffectiveSnapshot());
    }

    /**
     * Only the first call has any effect; later calls, even with another context, keep the
     * existing instance and defaults.
     */
    public static synchronized void initialize(Context ctx) {
        if (instance != null) return;
        final Map<String, Boolean> d = new HashMap<>();
        d.put(Flag.AUTH_RECOVERY_ENABLED,        true);
        d.put(Flag.AUTH_RECOVERY_SANITY_CHECKS,  true);
        d.put(Flag.TRANSPORT_FACTORY_ENABLED,    false);
        d.put(Flag.TRANSPORT_FACTORY_SHADOW,     false);
        d.put(Flag.SESSION_PROVIDER_ENABLED,     false);
        d.put(Flag.EDGE_URL_VALIDATOR_ENABLED,   false);
        d.put(Flag.CIRCUIT_BREAKER_ENABLED,      false);
        d.put(Flag.METRICS_ENABLED,              true);
        d.put(Flag.VERBOSE_RUNTIME_LOGS,         false);
        d.put(Flag.FAIL_FAST_FILTER_EXPECTED,    true);
        d.put(Flag.PORTAL_RESOLVER_ENABLED,      true);
        d.put(Flag.YOUPLAY_COUNTDOWN_CHROME,     true);
        instance = new FeatureFlags(ctx, d);
    }

    public static FeatureFlags get() {
        final FeatureFlags i = instance;
        if (i == null) throw new IllegalStateException("FeatureFlags.initialize(ctx) no fue llamado");
        return i;
    }

    /**
     * Lets code that may run before initialize ask for a flag without getting the
     * IllegalStateException thrown by get.
     */
    public static boolean safeGet(String key, boolean fallback) {
        final FeatureFlags i = instance;
        return i == null ? fallback : i.isEnabled(key);
    }

    /**
     * The snapshot already holds every default, so a key missing from it is unknown and the result
     * is false.
     */
    public boolean isEnabled(String key) {
        final Map<String, Boolean> s = snapshot.get();
        final Boolean v = s.get(key);
        if (v != null) return v;
        final Boolean d = defaults.get(key);
        return d != null && d;
    }

    /**
     * apply writes to disk in the background, but it updates the preferences held in memory at
     * once, so the snapshot rebuilt just below already sees the new value.
     */
    public synchronized void setOverride(String key, boolean value) {
        final SharedPreferences sp = appCtx.getSharedPreferences(SP_NAME, Context.MODE_PRIVATE);
        sp.edit().putBoolean(PREFIX_OVERRIDE + key, value).apply();
        final Map<String, Boolean> next = buildEffectiveSnapshot();
        snapshot.set(next);
        // For a key with no default whose override was just cleared, next.get returns null and
        // fanout reports it as false.
        fanout(key, next.get(key));
    }

    public synchronized void clearOverride(String key) {
        final SharedPreferences sp = appCtx.getSharedPreferences(SP_NAME, Context.MODE_PRIVATE);
        sp.edit().remove(PREFIX_OVERRIDE + key).apply();
        final Map<String, Boolean> next = buildEffectiveSnapshot();
        snapshot.set(next);
        fanout(key, next.get(key));
    }

    /**
     * addIfAbsent keeps the same listener from being registered twice and then notified twice.
     */
    public void addListener(Listener l)    { listeners.addIfAbsent(l); }
    public void removeListener(Listener l) { listeners.remove(l); }

    public String diagnosticSnapshot() {
        final Map<String, Boolean> s = snapshot.get();
        final StringBuilder sb = new StringBuilder("FeatureFlags{\n");
        // Copying into a TreeMap sorts the lines by flag key, so two dumps can be compared line by
        // line.
        for (Map.Entry<String, Boolean> e : new TreeMap<>(s).entrySet()) {
            sb.append("  ").append(e.getKey()).append('=').append(e.getValue()).append('\n');
        }
        return sb.append('}').toString();
    }

    /** Defaults con los overrides persistidos ("ovr.<flag>") aplicados encima. */
    private Map<String, Boolean> buildEffectiveSnapshot() {
        final SharedPreferences sp = appCtx.getSharedPreferences(SP_NAME, Context.MODE_PRIVATE);
        final Map<String, Boolean> out = new HashMap<>(defaults);
        for (Map.Entry<String, ?> e : sp.getAll().entrySet()) {
            final String k = e.getKey();
            if (!k.startsWith(PREFIX_OVERRIDE)) continue;
            final String flag = k.substring(PREFIX_OVERRIDE.length());
            final Object v = e.getValue();
            // Entries under the prefix that are not booleans are skipped, so the default for that
            // flag stays in effect.
            if (v instanceof Boolean) out.put(flag, (Boolean) v);
        }
        return Collections.unmodifiableMap(out);
    }

    private void fanout(String key, Boolean value) {
        final boolean v = value != null && value;
        for (Listener l : listeners) {
            // A listener that throws is ignored, so the remaining listeners still run and the
            // setter does not fail.
            try { l.onFlagChanged(key, v); } catch (Throwable ignored) {}
        }
    }

    /**
     * Called on the thread that changed the flag, while that thread still holds the instance lock.
     */
    public interface Listener { void onFlagChanged(String key, boolean enabled); }
}
