/*
 * Turns each PrinterService call into a synchronous Binder transaction on remote: the interface
 * token comes first, then the arguments, and the service's exception is read back from the reply.
 * Both parcels are recycled even when the call fails. The remote field must be set before any
 * call.
 */
package ipos;

import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/** Client side of PrinterService: each call is a transaction on remote. */
public final class PrinterServiceProxy implements PrinterService {
    /** Set by the connection after construction. */
    public IBinder remote;

    @Override
    public IBinder asBinder() {
        return remote;
    }

    @Override
    public int getPrinterStatus() throws RemoteException {
        // Flags 0 makes the transaction two-way, so reply holds the service's answer when transact
        // returns; readException throws a service-side failure before the status int is read.
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
            data.writeInterfaceToken(DESCRIPTOR);
            remote.transact(TRANSACTION_getPrinterStatus, data, reply, 0);
            reply.readException();
            return reply.readInt();
        } finally {
            reply.recycle();
            data.recycle();
        }
    }

    @Override
    public void setMode(int mode, IInterface callback) throws RemoteException {
        Parcel data = Parcel.obtain();
        data.writeInterfaceToken(DESCRIPTOR);
        data.writeInt(mode);
        call(TRANSACTION_setMode, data, callback);
    }

    @Override
    public void printText(String text, int fontSize, IInterface callback) throws RemoteException {
        Parcel data = Parcel.obtain();
        data.writeInterfaceToken(DESCRIPTOR);
        data.writeString(text);
        data.writeInt(fontSize);
        call(TRANSACTION_printText, data, callback);
    }

    /** Adds the callback, sends data and recycles it. */
    private void call(int code, Parcel data, IInterface callback) throws RemoteException {
        Parcel reply = Parcel.obtain();
        try {
            // The callback goes after every other argument, so each caller writes the token and
            // its own values first and leaves recycling data to this method.
            data.writeStrongInterface(callback);
            remote.transact(code, data, reply, 0);
            reply.readException();
        } finally {
            reply.recycle();
            data.recycle();
        }
    }
}
