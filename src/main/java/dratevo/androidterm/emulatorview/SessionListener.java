/*
 * A single no-argument callback; SessionListAdapter answers it by refreshing its rows.
 */
package dratevo.androidterm.emulatorview;

/**
 * Told when a list of sessions, a session's title or the shown window changes.
 */
public interface SessionListener {

    void onSessionListChanged();
}
