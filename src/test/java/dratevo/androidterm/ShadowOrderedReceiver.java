package dratevo.androidterm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowBroadcastReceiver;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayDeque;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Host's part: Robolectric hands a receiver its pending result when it queues the delivery, so one final
 * receiver of two ordered broadcasts in flight (MainActivity's PATH receiver) would read the second one's
 * result twice. As on Android, each delivery here gets its own result, in order.
 */
@Implements(BroadcastReceiver.class)
public class ShadowOrderedReceiver extends ShadowBroadcastReceiver {

    @RealObject
    private BroadcastReceiver real;
    private final ArrayDeque<BroadcastReceiver.PendingResult> pending = new ArrayDeque<>();

    @Implementation
    protected void setPendingResult(BroadcastReceiver.PendingResult result) {
        if (result == null) {
            pending.clear();
        } else {
            pending.add(result);
        }
        ReflectionHelpers.setField(real, "mPendingResult", pending.peek());
    }

    @Override
    public void onReceive(Context context, Intent intent, AtomicBoolean abort) {
        ReflectionHelpers.setField(real, "mPendingResult", pending.peek());
        super.onReceive(context, intent, abort);
        pending.poll();
        ReflectionHelpers.setField(real, "mPendingResult", pending.peek());
    }
}
