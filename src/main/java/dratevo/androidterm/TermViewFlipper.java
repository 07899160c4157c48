/*
 * Holds one EmulatorView per window and keeps only the shown one live. Switching pauses the old
 * view, shows the new one, resumes it, and then tells every registered SessionListener. Every
 * child must be an EmulatorView, since the current view is cast to one.
 */
package dratevo.androidterm;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ViewFlipper;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import dratevo.androidterm.emulatorview.EmulatorView;
import dratevo.androidterm.emulatorview.SessionListener;
import dratevo.androidterm.util.TermSettings;

/**
 * The terminal windows, one shown at a time; callbacks are told when the shown window changes.
 */
public class TermViewFlipper extends ViewFlipper implements Iterable<View> {

    private final List<SessionListener> callbacks = new ArrayList<SessionListener>();

    public TermViewFlipper(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public Iterator<View> iterator() {
        // Copies the children first, so the iterator is unaffected by views added or removed while
        // it is in use.
        List<View> views = new ArrayList<View>();
        for (int i = 0; i < getChildCount(); i++) {
            views.add(getChildAt(i));
        }
        return views.iterator();
    }

    public void addCallback(SessionListener callback) {
        // Duplicates are ignored, so each listener is called once per change.
        if (!callbacks.contains(callback)) {
            callbacks.add(callback);
        }
    }

    public void removeCallback(SessionListener callback) {
        callbacks.remove(callback);
    }

    public void updatePrefs(TermSettings settings) {
        // Index 1 of the colour scheme is the background, the same entry EmulatorView fills its
        // screen with.
        setBackgroundColor(settings.getColorScheme()[1]);
    }

    public void onPause() {
        EmulatorView view = (EmulatorView) getCurrentView();
        if (view != null) {
            view.onPause();
        }
    }

    public void onResume() {
        resumeCurrentView();
    }

    public void resumeCurrentView() {
        EmulatorView view = (EmulatorView) getCurrentView();
        if (view != null) {
            view.onResume();
        }
    }

    @Override
    public void setDisplayedChild(int whichChild) {
        // Pausing detaches the old view from its session's redraws before the switch; resuming
        // attaches, focuses and resizes the new one.
        onPause();
        super.setDisplayedChild(whichChild);
        resumeCurrentView();
        // Iterating over a copy lets a callback remove itself while it is being notified.
        for (SessionListener callback : new ArrayList<SessionListener>(callbacks)) {
            callback.onSessionListChanged();
        }
    }
}
