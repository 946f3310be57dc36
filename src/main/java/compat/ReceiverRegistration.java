package compat;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;

/** Receiver registration for API 33 and later, where an export flag is required. */
public final class ReceiverRegistration {
    private ReceiverRegistration() {
    }

    /** Registers the receiver for broadcasts from this app only (the app's own PendingIntent). */
    public static void register(Context context, BroadcastReceiver receiver, IntentFilter filter) {
        context.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
    }
}
