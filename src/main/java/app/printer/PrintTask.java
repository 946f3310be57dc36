package app.printer;

import android.app.Activity;
import android.app.PendingIntent;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Build;
import android.util.Log;

import com.sandy.obr_ebm.SerialPortNative;

import java.io.File;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import app.result.Pair;

import collections.EmptySetInstance;
import collections.ListFactory;
import compat.ReceiverRegistration;
import io.flutter.plugin.common.MethodChannel;
import text.TextUtil;
import ui.UiTask;

/**
 * One Runnable for two jobs picked by kind: 0 binds the printer service and signals a latch, any
 * other value runs the print fallback chain.
 */
public final class PrintTask implements Runnable {
    public final int kind;
    public final Object arg1;
    public final Object arg2;
    public final Object arg3;
    public final Object arg4;
    public final Object arg5;

    public PrintTask(Object o, Object o2, Object o3, Object o4, Object o5, int i) {
        this.kind = i;
        this.arg1 = o;
        this.arg2 = o2;
        this.arg3 = o3;
        this.arg4 = o4;
        this.arg5 = o5;
    }

    @Override
    public final void run() {
        int i = this.kind;
        Object obj = this.arg5;
        Object obj2 = this.arg4;
        Object obj3 = this.arg3;
        Object obj4 = this.arg2;
        Object obj5 = this.arg1;
        switch (i) {
            case 0:
                boolean[] zArr = (boolean[]) obj5;
                Context context = (Context) obj4;
                Intent intent = (Intent) obj3;
                LatchServiceConnection serviceConnection = (LatchServiceConnection) obj2;
                CountDownLatch countDownLatch = (CountDownLatch) obj;
                boolean z = false;
                try {
                    // The application context is used so the binding does not depend on the
                    // caller's lifetime.
                    z = context.getApplicationContext().bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
                } catch (Exception e) {
                    Log.e("IPosPrinter", "bind failed", e);
                }
                // The result is written before countDown so that a thread waiting on the latch
                // sees it.
                zArr[0] = z;
                countDownLatch.countDown();
                return;
            default:
                SerialPrinter innerPrinter = (SerialPrinter) obj5;
                byte[] bArr = (byte[]) obj4;
                String str = (String) obj2;
                // arg4 is never read on this path.
                MethodChannel.Result callback = (MethodChannel.Result) obj;
                ArrayList arrayList = new ArrayList();
                Activity activity = innerPrinter.activity;
                List list = (List) obj3;
                String str2 = null;
                // An empty line list skips iPos, but the raw bytes can still go out on the
                // channels below.
                if (list.isEmpty()) {
                    arrayList.add("iPos: no text lines");
                } else {
                    try {
                        str2 = PosPrinter.INSTANCE.print(activity, list, str);
                        if (str2 == null) {
                            arrayList.add("iPos bind failed");
                        }
                    } catch (Exception e2) {
                        Log.e("InnerPrinter", "iPos print", e2);
                        arrayList.add("iPos: " + e2.getMessage());
                    }
                }
                // From here each channel is tried only while str2 is still null, so the first one
                // that succeeds ends the chain: saved serial, then probed serial, then fixed
                // serial paths, then USB, TCP and Bluetooth.
                if (str2 == null) {
                    SharedPreferences sharedPreferences = activity.getSharedPreferences("inner_printer", Context.MODE_PRIVATE);
                    String string = sharedPreferences.getString("path", null);
                    int i2 = sharedPreferences.getInt("baud", 115200);
                    // A port and baud that were saved before are tried first. Only if that send
                    // fails does probing start.
                    if (string == null || !SerialPrinter.writeBytes(string, i2, bArr, arrayList)) {
                        // real-time status request (DLE EOT 1)
                        byte[] bArr2 = new byte[]{16, 4, 1};
                        Pair found = null;
                        Iterator it = SerialPrinter.devicePaths.iterator();
                        probe:
                        while (it.hasNext()) {
                            String str3 = (String) it.next();
                            if (new File(str3).exists()) {
                                // Every baud rate is tried on each port that exists, and the
                                // search stops at the first port that answers the status request.
                                for (int i3 : SerialPrinter.baudRates) {
                                    Integer num = SerialPrinter.openPort(str3, i3, arrayList);
                                    if (num != null) {
                                        int intValue = num.intValue();
                                        try {
                                            int i4 = 0;
                                            while (i4 < 3) {
                                                // At most 1024 bytes go per write, and a short write
                                                // moves the offset forward. A write of zero or less
                                                // stops the loop early.
                                                int written = SerialPortNative.nativeWrite(intValue, Arrays.copyOfRange(bArr2, i4, Math.min(i4 + 1024, 3)));
                                                if (written <= 0) {
                                                    break;
                                                }
                                                i4 += written;
                                            }
                                            SerialPortNative.nativeDrain(intValue);
                                            byte[] bArr3 = new byte[8];
                                            int nativeRead = SerialPortNative.nativeRead(intValue, bArr3);
                                            // The first status byte is read as unsigned 0..255. It
                                            // is -1 when nothing was read.
                                            int status = nativeRead > 0 ? bArr3[0] & 255 : -1;
                                            Log.i("InnerPrinter", "probe " + str3 + "@" + i3 + " read=" + nativeRead + " status=" + status);
                                            // The probe counts as a hit only when both bits 0x02
                                            // and 0x10 are set in the status byte.
                                            if (nativeRead > 0 && (status & 18) == 18) {
                                                found = new Pair(str3, i3);
                                                break probe;
                                            }
                                        } catch (Exception e3) {
                                            arrayList.add("probe " + str3 + "@" + i3 + ": " + e3.getMessage());
                                        } finally {
                                            // The port is closed on every exit, including after a
                                            // hit, because sendSerial is expected to reopen it.
                                            SerialPortNative.nativeClose(intValue);
                                        }
                                    }
                                }
                            }
                        }
                        if (found != null) {
                            Object obj6 = found.second;
                            Object obj7 = found.first;
                            // The hit is saved before sending, so the next run starts with this
                            // port even if this send fails.
                            sharedPreferences.edit().putString("path", (String) obj7).putInt("baud", ((Number) obj6).intValue()).apply();
                            if (SerialPrinter.writeBytes((String) obj7, ((Number) obj6).intValue(), bArr, arrayList)) {
                                str2 = "serial:" + obj7 + "@" + obj6;
                            }
                        }
                        if (str2 == null) {
                            // The fixed paths are checked first, then SERIAL_PATHS in order. Only
                            // the first path that exists is tried.
                            String str4 = "/dev/ttyS1";
                            if (!new File("/dev/ttyS1").exists()) {
                                str4 = "/dev/ttyMT1";
                                if (!new File("/dev/ttyMT1").exists()) {
                                    str4 = null;
                                    Iterator it2 = SerialPrinter.shortDevicePaths.iterator();
                                    while (it2.hasNext()) {
                                        String str5 = (String) it2.next();
                                        if (new File(str5).exists()) {
                                            str4 = str5;
                                            break;
                                        }
                                    }
                                }
                            }
                            if (str4 != null) {
                                // Only 115200 and then 9600 are tried on this fallback path.
                                if (SerialPrinter.writeBytes(str4, 115200, bArr, arrayList)) {
                                    str2 = "serial:" + str4 + "@115200";
                                } else if (SerialPrinter.writeBytes(str4, 9600, bArr, arrayList)) {
                                    str2 = "serial:" + str4 + "@9600";
                                }
                            }
                        }
                    } else {
                        str2 = "serial:" + string + "@" + i2;
                    }
                    if (str2 == null) {
                        Object systemService = activity.getSystemService("usb");
                        UsbManager usbManager = systemService instanceof UsbManager ? (UsbManager) systemService : null;
                        if (usbManager != null) {
                            deviceLoop:
                            for (UsbDevice usbDevice : usbManager.getDeviceList().values()) {
                                int interfaceCount = usbDevice.getInterfaceCount();
                                boolean isPrinter = false;
                                for (int i5 = 0; i5 < interfaceCount; i5++) {
                                    if (usbDevice.getInterface(i5).getInterfaceClass() == UsbConstants.USB_CLASS_PRINTER) {
                                        isPrinter = true;
                                        break;
                                    }
                                }
                                if (!isPrinter) {
                                    // vendor-specific interface with a bulk OUT endpoint
                                    int vendorInterfaceCount = usbDevice.getInterfaceCount();
                                    vendorSearch:
                                    for (int vendorIndex = 0; vendorIndex < vendorInterfaceCount; vendorIndex++) {
                                        UsbInterface vendorInterface = usbDevice.getInterface(vendorIndex);
                                        // The device is accepted if a vendor-specific interface
                                        // has a bulk OUT endpoint.
                                        if (vendorInterface.getInterfaceClass() == UsbConstants.USB_CLASS_VENDOR_SPEC) {
                                            int vendorEndpointCount = vendorInterface.getEndpointCount();
                                            for (int endpointIndex = 0; endpointIndex < vendorEndpointCount; endpointIndex++) {
                                                UsbEndpoint vendorEndpoint = vendorInterface.getEndpoint(endpointIndex);
                                                if (vendorEndpoint.getDirection() == UsbConstants.USB_DIR_OUT && vendorEndpoint.getType() == UsbConstants.USB_ENDPOINT_XFER_BULK) {
                                                    isPrinter = true;
                                                    break vendorSearch;
                                                }
                                            }
                                        }
                                    }
                                }
                                if (!isPrinter) {
                                    continue;
                                }
                                if (!usbManager.hasPermission(usbDevice)) {
                                    // The permission request is asynchronous. This thread waits up
                                    // to 8 seconds for the receiver to fill in zArr2, and it must
                                    // not be the UI thread.
                                    CountDownLatch countDownLatch2 = new CountDownLatch(1);
                                    boolean[] zArr2 = {false};
                                    IntentFilter intentFilter = new IntentFilter("com.example.obr_ebm.USB_PERMISSION");
                                    PermissionReceiver receiver = new PermissionReceiver(zArr2, countDownLatch2);
                                    try {
                                        int i6 = Build.VERSION.SDK_INT;
                                        // On API 33 and later the receiver is registered through
                                        // ReceiverRegistration instead of the older call.
                                        if (i6 >= Build.VERSION_CODES.TIRAMISU) {
                                            ReceiverRegistration.register(activity, receiver, intentFilter);
                                        } else {
                                            activity.registerReceiver(receiver, intentFilter);
                                        }
                                        // On API 31 and later, FLAG_MUTABLE is added so the
                                        // system can attach the grant result to the intent.
                                        int i7 = (i6 >= Build.VERSION_CODES.S ? PendingIntent.FLAG_MUTABLE : 0) | PendingIntent.FLAG_UPDATE_CURRENT;
                                        PendingIntent broadcast = PendingIntent.getBroadcast(activity, 0, new Intent("com.example.obr_ebm.USB_PERMISSION").setPackage(activity.getPackageName()), i7);
                                        usbManager.requestPermission(usbDevice, broadcast);
                                        // A timeout leaves zArr2[0] false, and the device is then
                                        // skipped.
                                        countDownLatch2.await(8L, TimeUnit.SECONDS);
                                    } catch (Exception unused) {
                                        zArr2[0] = false;
                                    } finally {
                                        try {
                                            // The receiver is always unregistered. An exception is
                                            // ignored because registration may have failed.
                                            activity.unregisterReceiver(receiver);
                                        } catch (Exception unused2) {
                                        }
                                    }
                                    if (!zArr2[0]) {
                                        continue;
                                    }
                                }
                                int interfaceCount2 = usbDevice.getInterfaceCount();
                                for (int i8 = 0; i8 < interfaceCount2; i8++) {
                                    UsbInterface usbInterface = usbDevice.getInterface(i8);
                                    int endpointCount = usbInterface.getEndpointCount();
                                    UsbEndpoint usbEndpoint = null;
                                    for (int i9 = 0; i9 < endpointCount; i9++) {
                                        UsbEndpoint endpoint = usbInterface.getEndpoint(i9);
                                        if (endpoint.getDirection() == UsbConstants.USB_DIR_OUT && endpoint.getType() == UsbConstants.USB_ENDPOINT_XFER_BULK) {
                                            usbEndpoint = endpoint;
                                            break;
                                        }
                                    }
                                    // Data goes to the first interface that has a bulk OUT
                                    // endpoint. The interface is claimed with force, which
                                    // detaches any kernel driver.
                                    if (usbEndpoint != null) {
                                        UsbDeviceConnection openDevice = usbManager.openDevice(usbDevice);
                                        if (openDevice != null) {
                                            try {
                                                if (openDevice.claimInterface(usbInterface, true)) {
                                                    int i10 = 0;
                                                    while (i10 < bArr.length) {
                                                        // At most 16384 bytes go per transfer, with a 5
                                                        // second timeout. For example, 40000 bytes go as
                                                        // 16384, 16384 and 7232.
                                                        byte[] chunk = Arrays.copyOfRange(bArr, i10, Math.min(16384, bArr.length - i10) + i10);
                                                        int bulkTransfer = openDevice.bulkTransfer(usbEndpoint, chunk, chunk.length, 5000);
                                                        if (bulkTransfer <= 0) {
                                                            // A failed transfer drops this device and moves to
                                                            // the next one. The finally block still releases and
                                                            // closes the connection.
                                                            continue deviceLoop;
                                                        }
                                                        i10 += bulkTransfer;
                                                    }
                                                    str2 = "usb:" + usbDevice.getDeviceName();
                                                    break deviceLoop;
                                                }
                                            } catch (Exception unused5) {
                                            } finally {
                                                try {
                                                    openDevice.releaseInterface(usbInterface);
                                                    openDevice.close();
                                                } catch (Exception unused6) {
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                    if (str2 == null) {
                        for (int i11 : SerialPrinter.netPorts) {
                            try {
                                try (Socket socket = new Socket()) {
                                    // Connect waits at most 500 ms per local port, and a blocked
                                    // read would time out after 4 s. The try-with-resources closes
                                    // the socket before the channel is marked as used.
                                    socket.setSoTimeout(4000);
                                    socket.connect(new InetSocketAddress("127.0.0.1", i11), 500);
                                    socket.getOutputStream().write(bArr);
                                    socket.getOutputStream().flush();
                                }
                                str2 = "tcp:" + i11;
                                break;
                            } catch (Exception unused7) {
                            }
                        }
                    }
                    if (str2 == null) {
                        btSearch:
                        {
                            BluetoothAdapter defaultAdapter;
                            try {
                                defaultAdapter = BluetoothAdapter.getDefaultAdapter();
                            } catch (Exception e5) {
                                arrayList.add("bt: " + e5.getMessage());
                                break btSearch;
                            }
                            if (defaultAdapter == null) {
                                break btSearch;
                            }
                            Set bondedDevices;
                            try {
                                bondedDevices = defaultAdapter.getBondedDevices();
                                if (bondedDevices == null) {
                                    bondedDevices = EmptySetInstance.INSTANCE;
                                }
                            } catch (Exception e6) {
                                arrayList.add("bt-bond: " + e6.getMessage());
                                break btSearch;
                            }
                            // Only bonded devices whose lowercased name contains one of the
                            // keywords are tried, in the order bondedDevices returns them.
                            for (BluetoothDevice bluetoothDevice : (Set<BluetoothDevice>) bondedDevices) {
                                String name = bluetoothDevice.getName();
                                if (name == null) {
                                    continue;
                                }
                                String lowerCase = name.toLowerCase(Locale.ROOT);
                                List keywords = ListFactory.listOf(new String[]{"print", "pos", "thermal", "inner", "hprt", "xprinter", "sunmi", "imin", "hpos", "elite", "cs24", "caysn", "rongta"});
                                boolean matches = false;
                                Iterator it4 = keywords.iterator();
                                while (it4.hasNext()) {
                                    if (TextUtil.contains(lowerCase, (String) it4.next())) {
                                        matches = true;
                                        break;
                                    }
                                }
                                if (!matches) {
                                    continue;
                                }
                                BluetoothSocket createRfcommSocketToServiceRecord = null;
                                try {
                                    createRfcommSocketToServiceRecord = bluetoothDevice.createRfcommSocketToServiceRecord(SerialPrinter.sppUuid);
                                    createRfcommSocketToServiceRecord.connect();
                                    createRfcommSocketToServiceRecord.getOutputStream().write(bArr);
                                    createRfcommSocketToServiceRecord.getOutputStream().flush();
                                    // The socket is closed on success here, and on failure in the
                                    // catch, where the failure is recorded and the next device is tried.
                                    createRfcommSocketToServiceRecord.close();
                                    str2 = "bt:" + name;
                                    break;
                                } catch (Exception e4) {
                                    arrayList.add("bt " + name + ": " + e4.getMessage());
                                    try {
                                        if (createRfcommSocketToServiceRecord != null) {
                                            createRfcommSocketToServiceRecord.close();
                                        }
                                    } catch (Exception unused8) {
                                    }
                                }
                            }
                        }
                        if (str2 == null) {
                            // The generic "no channel" message is added only when no more specific
                            // error was collected.
                            if (arrayList.isEmpty()) {
                                arrayList.add("aucun canal (iPos/USB/serie/Bluetooth)");
                            }
                        }
                    }
                }
                // The callback always runs on the UI thread. str2 is null on failure, and
                // arrayList holds the reasons.
                activity.runOnUiThread(new UiTask(str2, callback, arrayList, 7));
                return;
        }
    }
}
