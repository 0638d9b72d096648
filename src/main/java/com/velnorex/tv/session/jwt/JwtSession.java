/*
 * Immutable session holding a JWT, optional device and user ids and an expiry in epoch
 * milliseconds. It is created through a mutable builder.
 */
package com.velnorex.tv.session.jwt;

import com.velnorex.tv.session.Session;

public final class JwtSession implements Session {

    private final String jwt;
    private final String deviceId;
    private final String userId;
    private final long expiresAtMs;

    private JwtSession(Builder b) {
        this.jwt = b.jwt;
        this.deviceId = b.deviceId;
        this.userId = b.userId;
        this.expiresAtMs = b.expiresAtMs;
    }

    @Override public String bearerToken() { return jwt; }
    @Override public String deviceId() { return deviceId; }
    @Override public String userId() { return userId; }
    @Override public long expiresAtMs() { return expiresAtMs; }

    /**
     * Valid only with a non-empty token and a current time strictly before expiry. The builder's
     * default expiry of 0 makes a session built without one invalid.
     */
    @Override
    public boolean isValid() {
        return jwt != null && !jwt.isEmpty()
                && System.currentTimeMillis() < expiresAtMs;
    }

    /**
     * Becomes true once now reaches expiry minus the margin: with expiry 10000 and ms 2000 it is
     * true from 8000 onward.
     */
    @Override
    public boolean expiresWithin(long ms) {
        return System.currentTimeMillis() >= expiresAtMs - ms;
    }

    /**
     * Reports only whether the ids are present, never the token or the id values.
     */
    @Override
    public String toString() {
        return "JwtSession{validUntil=" + expiresAtMs
                + " devId=" + (deviceId != null ? "yes" : "no")
                + " userId=" + (userId != null ? "yes" : "no") + "}";
    }

    public static Builder builder() { return new Builder(); }

    public static final class Builder {
        private String jwt;
        private String deviceId;
        private String userId;
        private long expiresAtMs = 0L;

        public Builder jwt(String v) { this.jwt = v; return this; }
        public Builder deviceId(String v) { this.deviceId = v; return this; }
        public Builder userId(String v) { this.userId = v; return this; }
        public Builder expiresAtMs(long v) { this.expiresAtMs = v; return this; }

        public JwtSession build() { return new JwtSession(this); }
    }
}
