/*
 * Prints text lines and an optional QR code through a remote printer service reached over a
 * binder. If the shared static service is unset, print binds first: under the singleton's lock it
 * posts a bind task to the main thread, waits for that attempt, then waits for the connection.
 * Outside the lock it polls the status. It then mixes proxy calls with raw transactions on the
 * proxy's remote binder, and each one carries the callback stub built once in the static
 * initializer.
 */
package app.printer;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.RemoteException;
import android.util.Log;

import java.util.concurrent.CountDownLatch;

import ipos.PrinterService;
import ipos.PrinterServiceProxy;

import kotlin.text.StringsKt;

/**
 * 通过 iPOS 打印服务（AIDL 绑定）打印文本行与二维码。
 */
public final class PosPrinter {

    private static final String TAG = "IPosPrinter";
    private static final String PKG = "com.iposprinter.iposprinterservice";
    private static final String DESC = "com.iposprinter.iposprinterservice.IPosPrinterService";
    private static final String CB = "com.iposprinter.iposprinterservice.IPosPrinterCallback";

    /**
     * Shared by all callers; volatile, so a value written by another thread is visible to print's
     * reads.
     */
    public static volatile PrinterService service;
    public static final PosPrinter INSTANCE = new PosPrinter();
    public static final PrinterCallbackStub callback;
    public static final PrinterServiceConnection listener;

    static {
        PrinterCallbackStub stub = new PrinterCallbackStub();
        // attachInterface makes queryLocalInterface with this descriptor return the stub itself to
        // in-process callers.
        stub.attachInterface(stub, CB);
        callback = stub;
        listener = new PrinterServiceConnection();
    }

    /**
     * Returns null if no service could be bound, otherwise "ipos:" plus the last polled status.
     * Called on the main thread, the posted bind task could not run until this returned, so the
     * bind wait would time out.
     */
    public final String print(Context context, java.util.List<String> lines, String qr)
            throws RemoteException, InterruptedException {
        PrinterService ser;
        synchronized (this) {
            ser = service;
            if (ser == null) {
                CountDownLatch latch = new CountDownLatch(1);
                LatchServiceConnection connection = new LatchServiceConnection(latch);
                Intent intent = new Intent();
                intent.setPackage(PKG);
                intent.setAction(PKG + ".IPosPrintService");
                Handler main = new Handler(Looper.getMainLooper());
                // A one-element array lets the posted task report the bind result; it stays false
                // unless that task sets it.
                final boolean[] bound = {false};
                CountDownLatch bindAttempt = new CountDownLatch(1);
                // 在主线程发起绑定
                main.post(new PrintTask(bound, context, intent, connection, bindAttempt, 0));
                // The await result is not checked: after at most 3 seconds the flag decides, so
                // binding can hold the lock for up to 8 seconds.
                bindAttempt.await(3, java.util.concurrent.TimeUnit.SECONDS);
                if (!bound[0]) {
                    Log.e(TAG, "bindService returned false");
                } else if (latch.await(5, java.util.concurrent.TimeUnit.SECONDS)) {
                    ser = service;
                } else {
                    Log.e(TAG, "bind timeout");
                }
            }
        }
        if (ser == null) {
            return null;
        }
        PrinterServiceProxy s = (PrinterServiceProxy) ser;
        int st = s.getPrinterStatus();
        Log.i(TAG, "status=" + st);
        // Polls while the status is 4, at most 8 times 250 ms, about 2 seconds; if it stays 4 the
        // job still proceeds and returns "ipos:4".
        int waited = 0;
        while (st == 4 && waited < 8) {
            Thread.sleep(250);
            st = s.getPrinterStatus();
            waited++;
        }
        // 直接在远端 binder 上发起事务
        android.os.Parcel pInit = android.os.Parcel.obtain();
        android.os.Parcel rInit = android.os.Parcel.obtain();
        // Transaction code 2 carries only the callback. readException rethrows a failure the
        // service wrote into the reply, and the finally block recycles both parcels even if
        // transact throws.
        try {
            pInit.writeInterfaceToken(DESC);
            pInit.writeStrongInterface(callback);
            s.remote.transact(2, pInit, rInit, 0);
            rInit.readException();
        } finally {
            rInit.recycle();
            pInit.recycle();
        }
        Thread.sleep(150);
        s.setMode(0, callback);
        android.os.Parcel pa = android.os.Parcel.obtain();
        android.os.Parcel ra = android.os.Parcel.obtain();
        try {
            pa.writeInterfaceToken(DESC);
            // Transaction 5 takes the int 24 and then the callback; the write order must match the
            // order the service reads in.
            pa.writeInt(24);
            pa.writeStrongInterface(callback);
            s.remote.transact(5, pa, ra, 0);
            ra.readException();
        } finally {
            ra.recycle();
            pa.recycle();
        }

        // Each line is printed with a newline appended; an empty list prints nothing here, but the
        // final transaction still runs.
        for (String line : lines) {
            s.printText(line + "\n", 24, callback);
        }

        // Skipped when qr is empty or holds only whitespace.
        if (!StringsKt.isBlank(qr)) {
            android.os.Parcel pAlign = android.os.Parcel.obtain();
            android.os.Parcel rAlign = android.os.Parcel.obtain();
            try {
                pAlign.writeInterfaceToken(DESC);
                pAlign.writeInt(1);
                pAlign.writeInt(16);
                pAlign.writeStrongInterface(callback);
                s.remote.transact(8, pAlign, rAlign, 0);
                rAlign.readException();
            } finally {
                rAlign.recycle();
                pAlign.recycle();
            }
            android.os.Parcel pqr = android.os.Parcel.obtain();
            android.os.Parcel rqr = android.os.Parcel.obtain();
            try {
                pqr.writeInterfaceToken(DESC);
                pqr.writeString(qr);
                pqr.writeInt(8);
                pqr.writeInt(1);
                pqr.writeStrongInterface(callback);
                // Transaction 15 carries the qr string followed by the ints 8 and 1.
                s.remote.transact(15, pqr, rqr, 0);
                rqr.readException();
            } finally {
                rqr.recycle();
                pqr.recycle();
            }
            // The qr content is also printed as text, under mode 1, with mode 0 restored
            // afterwards.
            s.setMode(1, callback);
            s.printText(qr + "\n", 16, callback);
            s.setMode(0, callback);
        }

        android.os.Parcel pCut = android.os.Parcel.obtain();
        android.os.Parcel rCut = android.os.Parcel.obtain();
        try {
            pCut.writeInterfaceToken(DESC);
            pCut.writeInt(0xa0);
            pCut.writeStrongInterface(callback);
            // Transaction 18 with 0xa0 (160) runs on every call that reaches a service, whether or
            // not anything was printed.
            s.remote.transact(18, pCut, rCut, 0);
            rCut.readException();
        } finally {
            rCut.recycle();
            pCut.recycle();
        }
        // st comes from the polling loop and is not read again after printing.
        Thread.sleep(400);
        return "ipos:" + st;
    }
}
