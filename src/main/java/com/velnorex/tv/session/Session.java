/*
 * Models an authenticated session as a bearer token, device and user ids, an absolute expiry, and
 * checks on validity and nearness to expiry.
 */
package com.velnorex.tv.session;

public interface Session {

    String bearerToken();
    String deviceId();
    String userId();
    long expiresAtMs();
    boolean isValid();
    boolean expiresWithin(long ms);

    /**
     * Shared no-session value: it is never valid and always counts as expiring, so any freshness
     * check on it asks for a refresh.
     */
    Session EMPTY = new Session() {
        @Override public String bearerToken() { return null; }
        @Override public String deviceId() { return null; }
        @Override public String userId() { return null; }
        @Override public long expiresAtMs() { return 0L; }
        @Override public boolean isValid() { return false; }
        @Override public boolean expiresWithin(long ms) { return true; }
        @Override public String toString() { return "Session.EMPTY"; }
    };
}
