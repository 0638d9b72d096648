/*
 * A placeholder refresh strategy that meets the strategy contract without touching the network,
 * the context or the cookie store.
 */
package com.velnorex.tv.auth.strategy;

import com.velnorex.tv.auth.AuthRecoveryContext;
import com.velnorex.tv.auth.AuthRecoveryResult;
import com.velnorex.tv.auth.CookieStore;

/**
 * Estrategia vacía para cuando no hay otra que aplicar. Nunca aplica y
 * siempre devuelve {@link AuthRecoveryResult#notApplicable()}.
 */
public final class NoopRefreshStrategy implements AuthRefreshStrategy {

    public static final String NAME = "noop";
    /**
     * Single shared instance; the private constructor stops other code from creating more.
     */
    public static final NoopRefreshStrategy INSTANCE = new NoopRefreshStrategy();

    private NoopRefreshStrategy() { }

    @Override
    public String name() {
        return NAME;
    }

    @Override
    public boolean isApplicable(AuthRecoveryContext context) {
        return false;
    }

    @Override
    public AuthRecoveryResult execute(AuthRecoveryContext context, CookieStore store) {
        // Both arguments are ignored, so nothing is persisted and null inputs cause no error.
        return AuthRecoveryResult.notApplicable();
    }
}
