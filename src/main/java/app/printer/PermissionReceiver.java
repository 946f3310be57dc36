/*
 * Reports one permission answer: a matching broadcast stores the granted flag in results[0], which
 * needs at least one slot, and then releases the caller's latch.
 */
package app.printer;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbManager;

import kotlin.jvm.internal.Intrinsics;

import java.util.concurrent.CountDownLatch;

public final class PermissionReceiver extends BroadcastReceiver {

    public final boolean[] results;
    public final CountDownLatch latch;

    public PermissionReceiver(boolean[] results, CountDownLatch latch) {
        this.results = results;
        this.latch = latch;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // A null intent or any other action returns here without counting down, so a waiting
        // thread stays blocked.
        if (!Intrinsics.areEqual(intent == null ? null : intent.getAction(), "com.example.obr_ebm.USB_PERMISSION")) {
            return;
        }
        boolean allowed = intent != null && intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false);
        // The flag is written before countDown so that the released thread is sure to see it.
        results[0] = allowed;
        latch.countDown();
    }
}
