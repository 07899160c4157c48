/*
 * Owns the single SessionList of terminal sessions so that they outlive any activity; clients bind
 * to the service and reach it through TermServiceBinder.getService. Sessions that finish with this
 * service as their finish callback are dropped from the list. Destroying the service finishes
 * every session still in it.
 */
package dratevo.androidterm;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import java.util.ArrayList;

import dratevo.androidterm.emulatorview.TermSession;
import dratevo.androidterm.util.SessionList;

/**
 * Keeps the terminal sessions running while no activity shows them.
 */
public class TermService extends Service implements TermSession.FinishCallback {

    private final SessionList sessions = new SessionList();
    private final IBinder binder = new TermServiceBinder();

    public class TermServiceBinder extends Binder {
        public TermService getService() {
            return TermService.this;
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START_STICKY asks the system to recreate the service after it has been killed.
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    public SessionList getSessions() {
        return sessions;
    }

    @Override
    public void onSessionFinish(TermSession session) {
        // A session not in the list gives -1 and is ignored, so a repeated report does no harm.
        int index = sessions.indexOf(session);
        if (index >= 0) {
            sessions.removeSession(index);
        }
    }

    @Override
    public void onDestroy() {
        // Iterates over a copy, because a session's finish may call onSessionFinish and remove it
        // from the list during the loop.
        for (TermSession session : new ArrayList<TermSession>(sessions)) {
            session.finish();
        }
    }
}
