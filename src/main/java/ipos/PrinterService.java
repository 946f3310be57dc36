package ipos;

import android.os.IInterface;
import android.os.RemoteException;

/**
 * Binder interface of the iPos printer service. PosPrinter sends transactions 2, 5, 8, 15 and 18
 * itself; the calls below use the codes named here.
 */
public interface PrinterService extends IInterface {
    String DESCRIPTOR = "com.iposprinter.iposprinterservice.IPosPrinterService";
    int TRANSACTION_getPrinterStatus = 1;
    int TRANSACTION_setMode = 3;
    int TRANSACTION_printText = 4;

    int getPrinterStatus() throws RemoteException;

    void setMode(int mode, IInterface callback) throws RemoteException;

    void printText(String text, int fontSize, IInterface callback) throws RemoteException;
}
