/*
 * Receives callbacks from the printer service over Binder and only logs them: transaction 1
 * carries a run result read as an int and logged as a boolean, and transaction 2 carries a
 * returned string. Call transactions are checked against the callback interface token first, and
 * other codes go to the default Binder handling.
 */
package app.printer;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;
import android.util.Log;

public final class PrinterCallbackStub extends Binder implements IInterface {
    @Override
    public final IBinder asBinder() {
        return this;
    }

    @Override
    public final boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
        // Call transactions must carry the interface token, or enforceInterface throws.
        if (code >= FIRST_CALL_TRANSACTION && code <= LAST_CALL_TRANSACTION) {
            data.enforceInterface("com.iposprinter.iposprinterservice.IPosPrinterCallback");
        }
        // INTERFACE_TRANSACTION asks for the descriptor.
        if (code == INTERFACE_TRANSACTION) {
            reply.writeString("com.iposprinter.iposprinterservice.IPosPrinterCallback");
            return true;
        }
        if (code != 1) {
            if (code != 2) {
                return super.onTransact(code, data, reply, flags);
            }
            // Both handled codes leave the reply parcel empty and return true.
            Log.i("IPosPrinter", "onReturnString " + data.readString());
        } else {
            Log.i("IPosPrinter", "onRunResult " + (data.readInt() != 0));
        }
        return true;
    }
}
