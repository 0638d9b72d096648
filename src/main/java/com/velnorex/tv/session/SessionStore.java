/*
 * Contract for one session source: read the current session, refresh it with possible I/O failure,
 * clear it, and notify listeners of changes.
 */
package com.velnorex.tv.session;

import java.io.IOException;

public interface SessionStore {

    Session current();

    Session refresh() throws IOException;

    void clear();

    String name();

    void addListener(Listener listener);
    void removeListener(Listener listener);

    interface Listener {
        void onSessionChanged(Session prev, Session curr);
    }

    default String lastRefreshDiagnostic() { return null; }
}
