/*
 * Stand-in for the iPos printer service, another app on the device that does not run here. A
 * Binder with no local interface, as a service in another process is: it decodes each transaction
 * that PrinterServiceProxy and PosPrinter send, keeps what would be printed, answers the status,
 * and reports each command back through the caller's callback binder (code 1, onRunResult).
 */
package standin;

import android.os.Binder;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

import ipos.PrinterService;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public final class PrinterServiceStandIn extends Binder {
    public static final String CALLBACK = "com.iposprinter.iposprinterservice.IPosPrinterCallback";

    /** What the printer's status query answers; 0 is ready. */
    public volatile int status;
    /** Each text printed, in order. */
    public final List<String> texts = new CopyOnWriteArrayList<>();
    /** Each QR code's payload, in order. */
    public final List<String> qrCodes = new CopyOnWriteArrayList<>();
    public volatile boolean cut;
    public volatile int mode;
    public volatile int fontSize;

    @Override
    protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
        if (code == INTERFACE_TRANSACTION) {
            reply.writeString(PrinterService.DESCRIPTOR);
            return true;
        }
        data.enforceInterface(PrinterService.DESCRIPTOR);
        switch (code) {
            case PrinterService.TRANSACTION_getPrinterStatus:
                reply.writeNoException();
                reply.writeInt(status);
                return true;
            case 2: // printer init
                break;
            case PrinterService.TRANSACTION_setMode:
                mode = data.readInt();
                break;
            case PrinterService.TRANSACTION_printText:
                texts.add(data.readString());
                fontSize = data.readInt();
                break;
            case 5: // font size
                fontSize = data.readInt();
                break;
            case 8: // alignment and size for the next item
                data.readInt();
                data.readInt();
                break;
            case 15: // QR code: payload, module size, error correction level
                qrCodes.add(data.readString());
                data.readInt();
                data.readInt();
                break;
            case 18: // feed and cut
                data.readInt();
                cut = true;
                break;
            default:
                return super.onTransact(code, data, reply, flags);
        }
        IBinder callback = data.readStrongBinder();
        reply.writeNoException();
        report(callback);
        return true;
    }

    /** Tells the callback that the command ran. */
    private static void report(IBinder callback) throws RemoteException {
        if (callback == null) {
            return;
        }
        Parcel result = Parcel.obtain();
        try {
            result.writeInterfaceToken(CALLBACK);
            result.writeInt(1);
            callback.transact(1, result, null, IBinder.FLAG_ONEWAY);
        } finally {
            result.recycle();
        }
    }
}
