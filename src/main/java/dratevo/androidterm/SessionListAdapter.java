/*
 * Adapts a SessionList to a list view, with one row per session, built by getView as a single
 * TextView showing the session's title. The adapter reads the list live on every call and never
 * copies it. Callers must therefore refresh it through setSessions, onSessionListChanged or
 * notifyDataSetChanged whenever the list changes.
 */
package dratevo.androidterm;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.ksharkapps.androidterminal.R;

import dratevo.androidterm.emulatorview.SessionListener;
import dratevo.androidterm.util.SessionList;

/**
 * The windows of a SessionList, each by its title or "Window N"; it follows the list as a SessionListener.
 */
public class SessionListAdapter extends BaseAdapter implements SessionListener {

    private SessionList sessions;

    public SessionListAdapter(SessionList sessions) {
        this.sessions = sessions;
    }

    public void setSessions(SessionList sessions) {
        this.sessions = sessions;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return sessions.size();
    }

    @Override
    public Object getItem(int position) {
        return sessions.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so ids shift when an earlier session is removed.
        return position;
    }

    protected String getSessionTitle(int position, String defaultTitle) {
        String title = sessions.get(position).getTitle();
        // A null or empty title falls back to the given default label.
        return title == null || title.isEmpty() ? defaultTitle : title;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Reuses a recycled TextView when one is passed in; otherwise a fresh row is inflated
        // without attaching it to the parent.
        TextView label = convertView instanceof TextView ? (TextView) convertView : (TextView) LayoutInflater
                .from(parent.getContext()).inflate(android.R.layout.simple_list_item_1, parent, false);
        // The default label is formatted with position + 1, so the row at position 0 gets the
        // number 1.
        label.setText(getSessionTitle(position, parent.getContext().getString(R.string.window_title, position + 1)));
        return label;
    }

    @Override
    public void onSessionListChanged() {
        notifyDataSetChanged();
    }
}
