/*
 * Keeps terminal sessions in a list and sends two kinds of notice. Adding or removing a session
 * notifies the callbacks. A title change in any session reaches the title listeners through one
 * shared listener that each added session holds. Both listener lists ignore duplicate
 * registrations.
 */
package dratevo.androidterm.util;

import java.util.ArrayList;
import java.util.List;

import dratevo.androidterm.emulatorview.SessionListener;
import dratevo.androidterm.emulatorview.TermSession;

/**
 * The sessions in window order; callbacks hear of added and removed sessions, title listeners of new titles.
 */
public class SessionList extends ArrayList<TermSession> {

    private final List<SessionListener> callbacks = new ArrayList<SessionListener>();
    private final List<SessionListener> titleChangedListeners = new ArrayList<SessionListener>();

    /**
     * One listener is shared by every session in the list, so a title change in any of them
     * notifies all title listeners.
     */
    private final SessionListener titleChangedListener = new SessionListener() {
        @Override
        public void onSessionListChanged() {
            tell(titleChangedListeners);
        }
    };

    public void addSession(TermSession session) {
        add(session);
        session.setTitleChangedListener(titleChangedListener);
        tell(callbacks);
    }

    public TermSession removeSession(int index) {
        TermSession session = remove(index);
        // Detaches the shared listener, so a removed session's later title changes no longer reach
        // this list's listeners.
        session.setTitleChangedListener(null);
        tell(callbacks);
        return session;
    }

    public void addCallback(SessionListener callback) {
        add(callbacks, callback);
    }

    public void removeCallback(SessionListener callback) {
        callbacks.remove(callback);
    }

    public void addTitleChangedListener(SessionListener listener) {
        add(titleChangedListeners, listener);
    }

    public void removeTitleChangedListener(SessionListener listener) {
        titleChangedListeners.remove(listener);
    }

    private static void add(List<SessionListener> listeners, SessionListener listener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    private static void tell(List<SessionListener> listeners) {
        // Iterates over a copy, so a listener may add or remove listeners while it is being told
        // without upsetting the loop.
        for (SessionListener listener : new ArrayList<SessionListener>(listeners)) {
            listener.onSessionListChanged();
        }
    }
}
