/*
 * Turns the printer service's binder into a PrinterService, stores it in the static
 * PosPrinter.service and forwards the connection to PosPrinter.listener. Only after both steps
 * does it count down the latch, so a thread waiting on it finds the service already set.
 * Disconnection only clears the field and leaves the latch alone.
 */
package app.printer;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.IInterface;

import java.util.concurrent.CountDownLatch;

import ipos.PrinterService;
import ipos.PrinterServiceProxy;

public final class LatchServiceConnection implements ServiceConnection {
    /**
     * Counted down once for each connection callback, after PosPrinter.service has been written.
     */
    public final CountDownLatch latch;

    public LatchServiceConnection(CountDownLatch countDownLatch) {
        this.latch = countDownLatch;
    }

    @Override
    public final void onServiceConnected(ComponentName name, IBinder service) {
        PrinterService printerService;
        if (service == null) {
            printerService = null;
        } else {
            IInterface localInterface = service.queryLocalInterface("com.iposprinter.iposprinterservice.IPosPrinterService");
            // A binder from this process yields its own PrinterService; otherwise a proxy wraps
            // the remote binder.
            if (localInterface instanceof PrinterService) {
                printerService = (PrinterService) localInterface;
            } else {
                PrinterServiceProxy proxy = new PrinterServiceProxy();
                printerService = proxy;
                proxy.remote = service;
            }
        }
        PosPrinter.service = printerService;
        PosPrinter.listener.onServiceConnected(name, service);
        this.latch.countDown();
    }

    @Override
    public final void onServiceDisconnected(ComponentName name) {
        PosPrinter.service = null;
    }
}
