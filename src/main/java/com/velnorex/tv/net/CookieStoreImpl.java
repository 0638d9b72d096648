/*
 * Keeps cookies in an insertion-ordered map keyed by name, domain and path. OkHttp fills the map
 * through saveFromResponse and reads it through loadForRequest, and hydrateFromJsonUrl fills it
 * from a remote JSON list. snapshot and restore let a caller save the map and later put it back.
 * Nothing is written to disk until persist is called; persist stores persistent, unexpired cookies
 * as Set-Cookie strings, and the constructor's load parses them back. Every method that touches
 * the map locks on the instance.
 */
package com.velnorex.tv.net;

import android.content.Context;
import android.content.SharedPreferences;

import com.velnorex.tv.auth.CookieStore;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import okhttp3.Cookie;
import okhttp3.CookieJar;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Cookie jar de OkHttp que también es el {@link CookieStore} de la recuperación de auth:
 * cookies en memoria (clave nombre+dominio+path), persistidas en SharedPreferences con
 * {@link #persist()} y recargadas al crearse.
 */
public final class CookieStoreImpl implements CookieJar, CookieStore {

    private static final String SP_NAME = "cookie_store";
    private static final String KEY_COOKIES = "cookies";

    private final SharedPreferences sp;
    /**
     * Putting an existing key back replaces the cookie but keeps its original position in the
     * order.
     */
    private final Map<String, Cookie> cookies = new LinkedHashMap<>();

    public CookieStoreImpl(Context ctx) {
        // Uses the application context, so the store holds no reference to an Activity.
        this.sp = ctx.getApplicationContext().getSharedPreferences(SP_NAME, Context.MODE_PRIVATE);
        load();
    }

    /* ---------------- CookieJar ---------------- */

    @Override
    public synchronized void saveFromResponse(HttpUrl url, List<Cookie> list) {
        long now = System.currentTimeMillis();
        for (Cookie c : list) {
            String k = key(c);
            // Una cookie ya vencida borra la guardada (así se eliminan cookies en el servidor).
            if (c.expiresAt() <= now) cookies.remove(k);
            else cookies.put(k, c);
        }
    }

    @Override
    public synchronized List<Cookie> loadForRequest(HttpUrl url) {
        long now = System.currentTimeMillis();
        List<Cookie> out = new ArrayList<>();
        Iterator<Cookie> it = cookies.values().iterator();
        while (it.hasNext()) {
            Cookie c = it.next();
            // Expired cookies are pruned lazily while reading; matches applies OkHttp's domain,
            // path and secure rules.
            if (c.expiresAt() <= now) { it.remove(); continue; }
            if (c.matches(url)) out.add(c);
        }
        return out;
    }

    /**
     * Baja el JSON de cookies de {@code url} ({@code {"cookies":[{name, value, domain, path,
     * expires}]}}, expires en segundos epoch) y las guarda en el jar. Devuelve true si quedó
     * al menos una cookie.
     */
    public boolean hydrateFromJsonUrl(OkHttpClient client, String url, String userAgent) throws IOException {
        Request.Builder rb = new Request.Builder().url(url);
        if (userAgent != null && !userAgent.isEmpty()) rb.header("User-Agent", userAgent);
        String body;
        try (Response r = client.newCall(rb.build()).execute()) {
            // A non-2xx response or a missing body returns false and leaves the jar untouched;
            // network errors propagate as IOException.
            if (!r.isSuccessful() || r.body() == null) return false;
            body = r.body().string();
        }
        JSONArray arr;
        try {
            String t = body.trim();
            // Accepts either a bare array or an object with "cookies"; an object without that key
            // gives null and returns false.
            arr = t.startsWith("[") ? new JSONArray(t) : new JSONObject(t).optJSONArray("cookies");
        } catch (JSONException e) {
            throw new IOException("JSON de cookies inválido", e);
        }
        if (arr == null) return false;
        int added = 0;
        // Only the map writes are locked; the download and JSON parsing run without holding the
        // lock.
        synchronized (this) {
            for (int i = 0; i < arr.length(); i++) {
                JSONObject o = arr.optJSONObject(i);
                if (o == null) continue;
                String name = o.optString("name", "");
                String domain = o.optString("domain", "");
                // The leading dot is dropped and the bare domain goes to domain(), which makes the
                // cookie match subdomains as well.
                if (domain.startsWith(".")) domain = domain.substring(1);
                if (name.isEmpty() || domain.isEmpty()) continue;
                Cookie.Builder cb = new Cookie.Builder()
                        .name(name)
                        .value(o.optString("value", ""))
                        .domain(domain)
                        .path(o.optString("path", "/"));
                // Seconds become milliseconds, so 100 becomes 100000. With no expires value or 0,
                // it stays a session cookie, and persist skips session cookies.
                long expires = o.optLong("expires", 0L);
                if (expires > 0L) cb.expiresAt(expires * 1000L);
                if (o.optBoolean("secure", false)) cb.secure();
                if (o.optBoolean("httpOnly", false)) cb.httpOnly();
                Cookie c = cb.build();
                // Already-expired entries are skipped and not counted in the result.
                if (c.expiresAt() <= System.currentTimeMillis()) continue;
                cookies.put(key(c), c);
                added++;
            }
        }
        return added > 0;
    }

    /* ---------------- CookieStore ---------------- */

    @Override
    public synchronized void clearAll() {
        cookies.clear();
    }

    @Override
    public synchronized Object snapshot() {
        // Shallow copy: later changes to the jar do not alter the returned map.
        return new LinkedHashMap<>(cookies);
    }

    @Override
    @SuppressWarnings("unchecked")
    public synchronized void restore(Object state) {
        cookies.clear();
        // Anything that is not a Map leaves the jar empty; the cast assumes a map produced by
        // snapshot.
        if (state instanceof Map) cookies.putAll((Map<String, Cookie>) state);
    }

    @Override
    public synchronized int size() {
        return cookies.size();
    }

    @Override
    public synchronized void persist() {
        Set<String> out = new HashSet<>();
        long now = System.currentTimeMillis();
        for (Cookie c : cookies.values()) {
            // Las cookies de sesión no sobreviven al reinicio.
            if (c.persistent() && c.expiresAt() > now) {
                // toString leaves out the domain of host-only cookies, so a hostonly attribute
                // carries it for load to find.
                out.add(c.hostOnly() ? c + "; hostonly=" + c.domain() : c.toString());
            }
        }
        // Replaces the whole saved set; apply writes in the background.
        sp.edit().putStringSet(KEY_COOKIES, out).apply();
    }

    @Override
    public synchronized String debugSnapshot() {
        StringBuilder sb = new StringBuilder("cookies[").append(cookies.size()).append("]{");
        boolean first = true;
        for (Cookie c : cookies.values()) {
            if (!first) sb.append(", ");
            first = false;
            sb.append(c.name()).append('@').append(c.domain()).append(c.path());
        }
        return sb.append('}').toString();
    }

    private void load() {
        Set<String> saved = sp.getStringSet(KEY_COOKIES, null);
        if (saved == null) return;
        long now = System.currentTimeMillis();
        for (String s : saved) {
            String domain = attr(s, "domain");
            if (domain == null) domain = attr(s, "hostonly");
            if (domain == null) continue;
            HttpUrl url = HttpUrl.parse("https://" + domain + "/");
            Cookie c = url != null ? Cookie.parse(url, s) : null;
            if (c != null && c.expiresAt() > now) cookies.put(key(c), c);
        }
    }

    private static String attr(String setCookie, String name) {
        for (String part : setCookie.split(";")) {
            String p = part.trim();
            int eq = p.indexOf('=');
            // Case-insensitive match on the attribute name, first hit wins, value trimmed: "a=b;
            // Domain=x.com" with "domain" gives "x.com".
            if (eq > 0 && p.substring(0, eq).equalsIgnoreCase(name)) return p.substring(eq + 1).trim();
        }
        return null;
    }

    private static String key(Cookie c) {
        // Cookies with the same name, domain and path replace each other.
        return c.name() + "|" + c.domain() + "|" + c.path();
    }
}
