/*
 * Binds to TermService only while in the foreground and shows its sessions under a "New window"
 * header row. The chosen row is returned in the "dratevo.androidterm.window_id" extra. The result
 * starts as cancelled, so leaving with Back reports RESULT_CANCELED.
 */
package dratevo.androidterm;

import android.app.ListActivity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.ksharkapps.androidterminal.R;

/**
 * Lists the windows and "New window"; answers with the chosen window's position, or -1 for a new one.
 */
public class WindowList extends ListActivity {

    private final ServiceConnection connection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            TermService termService = ((TermService.TermServiceBinder) service).getService();
            // The adapter reads the service's list live; it is dropped when the service
            // disconnects.
            setListAdapter(new SessionListAdapter(termService.getSessions()));
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            setListAdapter(null);
        }
    };

    @Override
    protected void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        ListView list = getListView();
        TextView newWindow = (TextView) getLayoutInflater().inflate(android.R.layout.simple_list_item_1, list, false);
        newWindow.setText(R.string.new_window);
        list.addHeaderView(newWindow, null, true);
        setResult(RESULT_CANCELED);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Binding here and unbinding in onPause keeps the two calls paired; BIND_AUTO_CREATE
        // creates the service if it is not running.
        bindService(new Intent(this, TermService.class), connection, BIND_AUTO_CREATE);
    }

    @Override
    protected void onPause() {
        super.onPause();
        unbindService(connection);
    }

    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        // The header takes position 0, so subtracting 1 turns it into -1 and the first session
        // into 0.
        setResult(RESULT_OK, new Intent().putExtra("dratevo.androidterm.window_id", position - 1));
        finish();
    }
}
