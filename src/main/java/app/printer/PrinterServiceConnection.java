/*
 * Converts the connected binder into a PrinterService, using the local object in-process and a
 * proxy around the binder otherwise, and keeps it in the static PosPrinter.service. Unlike
 * LatchServiceConnection, it signals no latch and calls no listener.
 */
package app.printer;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.IInterface;
import android.util.Log;

import ipos.PrinterService;
import ipos.PrinterServiceProxy;

/**
 * Stores the bound service in PosPrinter.service and logs connection changes.
 */
public final class PrinterServiceConnection implements ServiceConnection {
    @Override
    public final void onServiceConnected(ComponentName name, IBinder service) {
        PrinterService printerService;
        if (service == null) {
            printerService = null;
        } else {
            IInterface localInterface = service.queryLocalInterface("com.iposprinter.iposprinterservice.IPosPrinterService");
            // queryLocalInterface returns an object only when the service lives in this process.
            if (localInterface instanceof PrinterService) {
                printerService = (PrinterService) localInterface;
            } else {
                PrinterServiceProxy proxy = new PrinterServiceProxy();
                printerService = proxy;
                proxy.remote = service;
            }
        }
        // A null binder clears PosPrinter.service.
        PosPrinter.service = printerService;
        Log.i("IPosPrinter", "connected");
    }

    @Override
    public final void onServiceDisconnected(ComponentName name) {
        // Later readers of PosPrinter.service see no service until the next connection.
        PosPrinter.service = null;
        Log.i("IPosPrinter", "disconnected");
    }
}
