/*
 * Merges an ordered list of session stores into one source, returning Session.EMPTY when none has
 * a valid session. Reads and refreshes walk the stores in order and stop at the first valid
 * session. Change events from every store go through one shared listener to the provider's own
 * listeners. clearAll wipes every store.
 */
package com.velnorex.tv.session;

import java.util.Collections;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public final class SessionProvider {

    private final List<SessionStore> stores;
    private final CopyOnWriteArrayList<Listener> listeners = new CopyOnWriteArrayList<>();

    /**
     * Registered on every store by the constructor. A throwing listener is swallowed so it cannot
     * stop later listeners or abort the store's notification.
     */
    private final SessionStore.Listener fanout = (prev, curr) -> {
        for (Listener l : listeners) {
            try { l.onSessionChanged(prev, curr); }
            catch (Throwable ignored) {}
        }
    };

    public SessionProvider(List<SessionStore> stores) {
        if (stores.isEmpty())
            throw new IllegalArgumentException("at least 1 store required");
        // Copies the passed list into a fixed array-backed view, so later edits to the caller's
        // list cannot change the store order.
        this.stores = Collections.unmodifiableList(
                Arrays.asList(stores.toArray(new SessionStore[0])));
        for (SessionStore s : this.stores) {
            s.addListener(fanout);
        }
    }

    public SessionProvider(SessionStore... stores) {
        this(Arrays.asList(stores));
    }

    public Session current() {
        for (SessionStore s : stores) {
            Session sess = s.current();
            if (sess.isValid()) return sess;
        }
        return Session.EMPTY;
    }

    /**
     * A store that already holds a valid session wins without refreshing. An IOException moves on
     * to the next store, while any other exception propagates to the caller.
     */
    public Session refresh() {
        for (SessionStore s : stores) {
            Session already = s.current();
            if (already.isValid()) return already;
            try {
                Session r = s.refresh();
                if (r.isValid()) return r;
            } catch (IOException ignored) {}
        }
        return Session.EMPTY;
    }

    public void clearAll() {
        for (SessionStore s : stores) {
            try { s.clear(); } catch (Throwable ignored) {}
        }
    }

    public void addListener(Listener l) { listeners.addIfAbsent(l); }

    public void removeListener(Listener l) { listeners.remove(l); }

    public interface Listener {
        void onSessionChanged(Session prev, Session curr);
    }

    public String diagnostic() {
        StringBuilder sb = new StringBuilder("SessionProvider{");
        for (int i = 0; i < stores.size(); i++) {
            if (i > 0) sb.append(", ");
            SessionStore s = stores.get(i);
            sb.append(s.name()).append("=")
                    .append(s.current().isValid() ? "valid" : "invalid");
        }
        return sb.append('}').toString();
    }
}
