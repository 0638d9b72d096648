package com.velnorex.tv.transport;

public enum HttpClientRole {
    /** Cliente principal. Incluye UA + auth + fail-fast + chaos. */
    APP,
    /** Cliente base: como APP pero sin FailFast. */
    BASE,
    /** Cliente "cookie path": solo UA, sin Auth/FailFast. */
    COOKIE,
    /** Cliente minimo para la licencia DRM, sin interceptores propios. */
    DRM
}
