package app.printer;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;
import android.util.Log;

/**
 * Callback binder for the iPos printer service. It only logs what the service reports back.
 */
public final class PrinterCallbackStub extends Binder implements IInterface {
    @Override
    public final IBinder asBinder() {
        return this;
    }

    @Override
    public final boolean onTransact(int i, Parcel parcel, Parcel parcel2, int i2) throws RemoteException {
        // Call transactions must carry the interface token, or enforceInterface throws.
        if (i >= FIRST_CALL_TRANSACTION && i <= LAST_CALL_TRANSACTION) {
            parcel.enforceInterface("com.iposprinter.iposprinterservice.IPosPrinterCallback");
        }
        // INTERFACE_TRANSACTION asks for the descriptor.
        if (i == INTERFACE_TRANSACTION) {
            parcel2.writeString("com.iposprinter.iposprinterservice.IPosPrinterCallback");
            return true;
        }
        if (i != 1) {
            if (i != 2) {
                return super.onTransact(i, parcel, parcel2, i2);
            }
            Log.i("IPosPrinter", "onReturnString " + parcel.readString());
        } else {
            Log.i("IPosPrinter", "onRunResult " + (parcel.readInt() != 0));
        }
        return true;
    }
}
