package com.velnorex.tv.auth;

/**
 * Contexto que describe el estado actual del stream cuyo auth se va a recuperar.
 *
 * <ul>
 *   <li>Inmutable. Una vez construido no cambia · {@code tryRecover} puede correr en otros
 *       threads sin sincronización adicional.</li>
 *   <li>Construido por el cliente vía {@link #builder()}. Los valores se recortan y los
 *       vacíos quedan en {@code null}.</li>
 * </ul>
 *
 * <p>Selección de estrategia: el manager elige la primera
 * {@link com.velnorex.tv.auth.strategy.AuthRefreshStrategy AuthRefreshStrategy} de la lista
 * inyectada que devuelve {@code isApplicable(context) == true}. Si ninguna aplica se usa
 * {@link com.velnorex.tv.auth.strategy.NoopRefreshStrategy NoopRefreshStrategy} y
 * {@code tryRecover} devuelve {@code false}.
 */
public final class AuthRecoveryContext {

    public final String originalUri;
    public final String cookieUrl;
    public final String cookieUrlUserAgent;
    public final String streamCorrelationId;

    private AuthRecoveryContext(Builder b) {
        // Each value is trimmed, and a blank one becomes null. For example, "  abc " is stored as
        // "abc" and "   " as null. Every field is therefore either null or non-blank.
        this.originalUri           = trimToNull(b.originalUri);
        this.cookieUrl             = trimToNull(b.cookieUrl);
        this.cookieUrlUserAgent    = trimToNull(b.cookieUrlUserAgent);
        this.streamCorrelationId   = trimToNull(b.streamCorrelationId);
    }

    /** Contexto vacío · útil como placeholder inicial. */
    public static AuthRecoveryContext empty() {
        // All four fields are null, so hasCookieUrl() and hasOriginalUri() both return false.
        return new Builder().build();
    }

    public static Builder builder() {
        return new Builder();
    }

    /** {@code true} si hay URL configurada para pedir cookies. */
    public boolean hasCookieUrl() {
        // Because the constructor maps blank values to null, this only returns false when no
        // non-blank URL was given.
        return cookieUrl != null && !cookieUrl.isEmpty();
    }

    /** {@code true} si hay URI original disponible. */
    public boolean hasOriginalUri() {
        return originalUri != null && !originalUri.isEmpty();
    }

    /**
     * Only the presence of each URL is printed. The correlation id is printed as is, and shows
     * "null" when absent.
     */
    @Override
    public String toString() {
        // Las URLs no se imprimen · sólo si están presentes.
        return "AuthRecoveryContext{"
                + "cookieUrl=" + (hasCookieUrl() ? "yes" : "no")
                + " originalUri=" + (hasOriginalUri() ? "yes" : "no")
                + " corr=" + streamCorrelationId
                + "}";
    }

    /**
     * Returns null for null or whitespace-only input, otherwise the trimmed string.
     */
    private static String trimToNull(String s) {
        if (s == null) return null;
        String t = s.trim();
        return t.isEmpty() ? null : t;
    }

    public static final class Builder {

        private String originalUri;
        private String cookieUrl;
        private String cookieUrlUserAgent;
        private String streamCorrelationId;

        public Builder originalUri(String c) { this.originalUri = c; return this; }

        public Builder cookieUrl(String c) { this.cookieUrl = c; return this; }

        public Builder cookieUrlUserAgent(String c) { this.cookieUrlUserAgent = c; return this; }

        public Builder streamCorrelationId(String c) { this.streamCorrelationId = c; return this; }

        public AuthRecoveryContext build() {
            return new AuthRecoveryContext(this);
        }
    }
}
