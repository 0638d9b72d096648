package com.velnorex.tv.auth;

/**
 * Resultado de un intento de recuperación de auth.
 *
 * <ul>
 *   <li>Inmutable.</li>
 *   <li>{@link Outcome} clasifica el outcome macro · el detalle del fallo está en {@link #error()}.</li>
 *   <li>{@link #durationMs()} permite medir latencia de la recuperación.</li>
 * </ul>
 */
public final class AuthRecoveryResult {

    /** Categoría macro del outcome. */
    public enum Outcome {
        /** Auth renovada. */
        SUCCESS,
        /** No se pudieron recuperar cookies. */
        NO_COOKIES_SET,
        /**
         * Error durante el intento · ver {@link #error()}.
         */
        ERROR,
        /**
         * No hay estrategia aplicable.
         */
        NOT_APPLICABLE
    }

    /**
     * All fields are final and set only by the factories, so an instance never changes after
     * creation.
     */
    private final Outcome outcome;
    private final Throwable error;
    private final Integer httpResponseCode;
    private final long durationMs;

    private AuthRecoveryResult(Outcome outcome,
                               Throwable error,
                               Integer httpResponseCode,
                               long durationMs) {
        this.outcome = outcome;
        this.error = error;
        this.httpResponseCode = httpResponseCode;
        this.durationMs = durationMs;
    }

    /**
     * httpResponseCode may be null when the strategy does not report it.
     */
    public static AuthRecoveryResult success(long durationMs, Integer httpResponseCode) {
        return new AuthRecoveryResult(Outcome.SUCCESS, null, httpResponseCode, durationMs);
    }

    public static AuthRecoveryResult noCookiesSet(long durationMs, Integer httpResponseCode) {
        return new AuthRecoveryResult(Outcome.NO_COOKIES_SET, null, httpResponseCode, durationMs);
    }

    /**
     * The HTTP code is always null for errors. The manager passes duration 0 for the errors it
     * builds itself.
     */
    public static AuthRecoveryResult error(long durationMs, Throwable error) {
        return new AuthRecoveryResult(Outcome.ERROR, error, null, durationMs);
    }

    public static AuthRecoveryResult notApplicable() {
        // Carries no error, no HTTP code and duration 0.
        return new AuthRecoveryResult(Outcome.NOT_APPLICABLE, null, null, 0);
    }

    public Outcome outcome() { return outcome; }

    /** Error original; sólo no-null si {@link #outcome} == {@link Outcome#ERROR}. */
    public Throwable error() { return error; }

    /** Código HTTP de la respuesta si la estrategia lo informa · null en el resto. */
    public Integer httpResponseCode() { return httpResponseCode; }

    public long durationMs() { return durationMs; }

    /** {@code true} si el outcome es {@link Outcome#SUCCESS}. */
    public boolean isSuccess() { return outcome == Outcome.SUCCESS; }

    /**
     * Mensaje legible con resumen del outcome + error.
     */
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder("AuthRecoveryResult{");
        sb.append(outcome);
        // Example: an error built by the manager for a null strategy result prints as
        // "AuthRecoveryResult{ERROR durationMs=0 err=IllegalStateException: strategy devolvió
        // null: ...}".
        if (httpResponseCode != null)  sb.append(" http=").append(httpResponseCode);
        sb.append(" durationMs=").append(durationMs);
        // Only the simple class name and the message are printed, not the stack trace or cause.
        if (error != null)             sb.append(" err=").append(error.getClass().getSimpleName())
                                          .append(": ").append(error.getMessage());
        sb.append('}');
        return sb.toString();
    }
}
