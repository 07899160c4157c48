/*
 * Gives each queued broadcast delivery its own pending result. setPendingResult queues results in
 * arrival order, and a null clears the queue. onReceive makes the head of the queue the receiver's
 * mPendingResult while the real code runs, then drops it.
 */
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
 * Host's part: Robolectric sets a receiver's pending result when it queues a delivery, so the final receiver
 * of two ordered broadcasts in flight got the second result twice; here each delivery gets its own, as on Android.
 */
@Implements(BroadcastReceiver.class)
public class ShadowOrderedReceiver extends ShadowBroadcastReceiver {

    @RealObject
    private BroadcastReceiver real;
    /**
     * The results are oldest first, and the head belongs to the delivery that runs next.
     */
    private final ArrayDeque<BroadcastReceiver.PendingResult> pending = new ArrayDeque<>();

    @Implementation
    protected void setPendingResult(BroadcastReceiver.PendingResult result) {
        if (result == null) {
            pending.clear();
        } else {
            pending.add(result);
        }
        // The field always mirrors the head, so queueing a second delivery never replaces the
        // result of the first.
        ReflectionHelpers.setField(real, "mPendingResult", pending.peek());
    }

    @Override
    public void onReceive(Context context, Intent intent, AtomicBoolean abort) {
        ReflectionHelpers.setField(real, "mPendingResult", pending.peek());
        super.onReceive(context, intent, abort);
        // Dropping the used result after the real onReceive lets the next queued delivery see its
        // own result.
        pending.poll();
        ReflectionHelpers.setField(real, "mPendingResult", pending.peek());
    }
}
