package com.velnorex.tv.auth.strategy;

import com.velnorex.tv.auth.AuthRecoveryContext;
import com.velnorex.tv.auth.AuthRecoveryResult;
import com.velnorex.tv.auth.CookieStore;

/**
 * Contrato de una estrategia de recuperación de autenticación.
 *
 * <p>Las implementaciones concretas son {@code CookieUrlRefreshStrategy},
 * {@code UriReplayRefreshStrategy} y {@code NoopRefreshStrategy} en este mismo paquete.
 *
 * <p>Las dependencias de las estrategias (cliente HTTP, user-agent por defecto)
 * se inyectan en el constructor.
 */
public interface AuthRefreshStrategy {

    /** Identificador estable (e.g. {@code "cookie_url"}, {@code "uri_replay"}). */
    String name();

    /**
     * ¿Esta estrategia tiene algo útil que aportar para el contexto actual?
     */
    boolean isApplicable(AuthRecoveryContext context);

    /**
     * Ejecuta la estrategia y devuelve un resultado. Nunca lanza; los errores se
     * reportan como {@link AuthRecoveryResult#error(long, Throwable)}.
     */
    AuthRecoveryResult execute(AuthRecoveryContext context, CookieStore store);
}
