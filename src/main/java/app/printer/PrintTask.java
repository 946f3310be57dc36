/*
 * Runs one of two background jobs chosen by kind, with its inputs passed untyped in arg1 to arg5.
 * Kind 0 binds the printer service through the application context, stores whether the bind call
 * succeeded in a shared one-element array and counts down a latch for the waiting caller. Any
 * other kind prints by trying channels in turn: the bound service, then serial ports, USB, local
 * TCP ports and paired Bluetooth devices, stopping at the first that succeeds. The result, a
 * channel description or null plus the collected error messages, goes to the Flutter callback on
 * the UI thread.
 */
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

public final class PrintTask implements Runnable {
    /**
     * Selects the job in run(): 0 binds the service and any other value prints; the type and
     * meaning of each arg depend on it.
     */
    public final int kind;
    public final Object arg1;
    public final Object arg2;
    public final Object arg3;
    public final Object arg4;
    public final Object arg5;

    public PrintTask(Object arg1, Object arg2, Object arg3, Object arg4, Object arg5, int kind) {
        this.kind = kind;
        this.arg1 = arg1;
        this.arg2 = arg2;
        this.arg3 = arg3;
        this.arg4 = arg4;
        this.arg5 = arg5;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0:
                // Kind 0 expects arg1 as a one-element boolean array that the caller reads after
                // the latch, arg2 a Context, arg3 the service Intent, arg4 the connection and arg5
                // the latch.
                boolean[] bound = (boolean[]) arg1;
                Context context = (Context) arg2;
                Intent intent = (Intent) arg3;
                LatchServiceConnection serviceConnection = (LatchServiceConnection) arg4;
                CountDownLatch bindAttempt = (CountDownLatch) arg5;
                boolean bindResult = false;
                try {
                    // The application context is used so the binding does not depend on the
                    // caller's lifetime.
                    bindResult = context.getApplicationContext().bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
                } catch (Exception e) {
                    Log.e("IPosPrinter", "bind failed", e);
                }
                // The result is written before the countdown, so a thread returning from await
                // sees it; an exception from bindService leaves it false.
                bound[0] = bindResult;
                bindAttempt.countDown();
                return;
            default:
                // The print kind expects arg1 as the printer that holds the activity, arg2 the raw
                // bytes for the non-service channels, arg3 the text lines and arg4 an optional QR
                // string for the service, and arg5 the Flutter result.
                SerialPrinter printer = (SerialPrinter) arg1;
                byte[] bytes = (byte[]) arg2;
                String qr = (String) arg4;
                MethodChannel.Result callback = (MethodChannel.Result) arg5;
                ArrayList errors = new ArrayList();
                Activity activity = printer.activity;
                List lines = (List) arg3;
                String channel = null;
                // With no text lines the service is skipped and an error is recorded, but the byte
                // channels below are still tried.
                if (lines.isEmpty()) {
                    errors.add("iPos: no text lines");
                } else {
                    try {
                        // print returns a channel description on success and null when the service
                        // could not be bound; an exception is recorded and the chain goes on.
                        channel = PosPrinter.INSTANCE.print(activity, lines, qr);
                        if (channel == null) {
                            errors.add("iPos bind failed");
                        }
                    } catch (Exception e) {
                        Log.e("InnerPrinter", "iPos print", e);
                        errors.add("iPos: " + e.getMessage());
                    }
                }
                // From here each channel is tried only while none has worked, so the first one
                // that succeeds ends the chain: saved serial, then probed serial, then fixed
                // serial paths, then USB, TCP and Bluetooth.
                if (channel == null) {
                    SharedPreferences sharedPreferences = activity.getSharedPreferences("inner_printer", Context.MODE_PRIVATE);
                    // A port that worked before is kept in preferences and tried first, with
                    // 115200 as the default baud.
                    String savedPath = sharedPreferences.getString("path", null);
                    int savedBaud = sharedPreferences.getInt("baud", 115200);
                    // When no port is saved or the write to it fails, every existing device path
                    // is probed at each listed baud rate.
                    if (savedPath == null || !SerialPrinter.writeBytes(savedPath, savedBaud, bytes, errors)) {
                        // real-time status request (DLE EOT 1)
                        byte[] statusRequest = new byte[]{16, 4, 1};
                        Pair found = null;
                        Iterator it = SerialPrinter.devicePaths.iterator();
                        probe:
                        while (it.hasNext()) {
                            String path = (String) it.next();
                            if (new File(path).exists()) {
                                for (int baud : SerialPrinter.baudRates) {
                                    Integer fd = SerialPrinter.openPort(path, baud, errors);
                                    if (fd != null) {
                                        int fdInt = fd.intValue();
                                        try {
                                            int sent = 0;
                                            while (sent < 3) {
                                                // Writes the 3-byte request, advancing by the count
                                                // the native write reports; a zero or negative count
                                                // stops sending early.
                                                int written = SerialPortNative.nativeWrite(fdInt, Arrays.copyOfRange(statusRequest, sent, Math.min(sent + 1024, 3)));
                                                if (written <= 0) {
                                                    break;
                                                }
                                                sent += written;
                                            }
                                            SerialPortNative.nativeDrain(fdInt);
                                            byte[] reply = new byte[8];
                                            int read = SerialPortNative.nativeRead(fdInt, reply);
                                            // Only the first reply byte is used; -1 marks no
                                            // reply.
                                            int status = read > 0 ? reply[0] & 255 : -1;
                                            Log.i("InnerPrinter", "probe " + path + "@" + baud + " read=" + read + " status=" + status);
                                            // The port is accepted when both bits of 18 (0x02 and
                                            // 0x10) are set in the status byte: 0x12 or 0x16
                                            // passes, 0x10 fails. The labeled break leaves both
                                            // loops at the first match.
                                            if (read > 0 && (status & 18) == 18) {
                                                found = new Pair(path, baud);
                                                break probe;
                                            }
                                        } catch (Exception e) {
                                            errors.add("probe " + path + "@" + baud + ": " + e.getMessage());
                                        } finally {
                                            // The probe descriptor is closed on every path,
                                            // including a match, before writeBytes reopens the
                                            // port.
                                            SerialPortNative.nativeClose(fdInt);
                                        }
                                    }
                                }
                            }
                        }
                        if (found != null) {
                            // The match is saved even when the write that follows fails, so the
                            // next print starts with this port.
                            sharedPreferences.edit().putString("path", (String) found.first).putInt("baud", ((Number) found.second).intValue()).apply();
                            if (SerialPrinter.writeBytes((String) found.first, ((Number) found.second).intValue(), bytes, errors)) {
                                channel = "serial:" + found.first + "@" + found.second;
                            }
                        }
                        if (channel == null) {
                            // The fixed paths are checked first, then shortDevicePaths in order. Only
                            // the first path that exists is tried.
                            String fallbackPath = "/dev/ttyS1";
                            if (!new File("/dev/ttyS1").exists()) {
                                fallbackPath = "/dev/ttyMT1";
                                if (!new File("/dev/ttyMT1").exists()) {
                                    fallbackPath = null;
                                    Iterator it2 = SerialPrinter.shortDevicePaths.iterator();
                                    while (it2.hasNext()) {
                                        String path = (String) it2.next();
                                        if (new File(path).exists()) {
                                            fallbackPath = path;
                                            break;
                                        }
                                    }
                                }
                            }
                            if (fallbackPath != null) {
                                // The fallback is tried at 115200 and then at 9600; the channel
                                // names the baud that worked.
                                if (SerialPrinter.writeBytes(fallbackPath, 115200, bytes, errors)) {
                                    channel = "serial:" + fallbackPath + "@115200";
                                } else if (SerialPrinter.writeBytes(fallbackPath, 9600, bytes, errors)) {
                                    channel = "serial:" + fallbackPath + "@9600";
                                }
                            }
                        }
                    } else {
                        // The saved port worked, so probing and every later channel are skipped.
                        channel = "serial:" + savedPath + "@" + savedBaud;
                    }
                    if (channel == null) {
                        Object systemService = activity.getSystemService("usb");
                        // A missing or unexpected USB service skips the USB step.
                        UsbManager usbManager = systemService instanceof UsbManager ? (UsbManager) systemService : null;
                        if (usbManager != null) {
                            deviceLoop:
                            for (UsbDevice usbDevice : usbManager.getDeviceList().values()) {
                                int interfaceCount = usbDevice.getInterfaceCount();
                                boolean isPrinter = false;
                                for (int interfaceIndex = 0; interfaceIndex < interfaceCount; interfaceIndex++) {
                                    if (usbDevice.getInterface(interfaceIndex).getInterfaceClass() == UsbConstants.USB_CLASS_PRINTER) {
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
                                    // to 8 seconds for the receiver to fill in granted, and it must
                                    // not be the UI thread.
                                    CountDownLatch permissionLatch = new CountDownLatch(1);
                                    boolean[] granted = {false};
                                    IntentFilter intentFilter = new IntentFilter("com.example.obr_ebm.USB_PERMISSION");
                                    PermissionReceiver receiver = new PermissionReceiver(granted, permissionLatch);
                                    try {
                                        int sdk = Build.VERSION.SDK_INT;
                                        if (sdk >= Build.VERSION_CODES.TIRAMISU) {
                                            ReceiverRegistration.register(activity, receiver, intentFilter);
                                        } else {
                                            activity.registerReceiver(receiver, intentFilter);
                                        }
                                        // On API 31 and later, FLAG_MUTABLE is added so the
                                        // system can attach the grant result to the intent.
                                        int flags = (sdk >= Build.VERSION_CODES.S ? PendingIntent.FLAG_MUTABLE : 0) | PendingIntent.FLAG_UPDATE_CURRENT;
                                        // setPackage limits the broadcast to this app; request
                                        // code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent
                                        // across devices.
                                        PendingIntent broadcast = PendingIntent.getBroadcast(activity, 0, new Intent("com.example.obr_ebm.USB_PERMISSION").setPackage(activity.getPackageName()), flags);
                                        usbManager.requestPermission(usbDevice, broadcast);
                                        // A timeout leaves granted[0] false, and the device is then
                                        // skipped.
                                        permissionLatch.await(8L, TimeUnit.SECONDS);
                                    } catch (Exception ignored) {
                                        // Any failure while registering, requesting or waiting,
                                        // including an interrupt, counts as a denial.
                                        granted[0] = false;
                                    } finally {
                                        try {
                                            // Unregistering in finally removes each device's
                                            // receiver whether or not an answer came back.
                                            activity.unregisterReceiver(receiver);
                                        } catch (Exception ignored) {
                                        }
                                    }
                                    if (!granted[0]) {
                                        continue;
                                    }
                                }
                                // Every interface is searched, not only the one that qualified the
                                // device, and the first bulk OUT endpoint in each is used.
                                int interfaceCount2 = usbDevice.getInterfaceCount();
                                for (int interfaceIndex = 0; interfaceIndex < interfaceCount2; interfaceIndex++) {
                                    UsbInterface usbInterface = usbDevice.getInterface(interfaceIndex);
                                    int endpointCount = usbInterface.getEndpointCount();
                                    UsbEndpoint usbEndpoint = null;
                                    for (int endpointIndex = 0; endpointIndex < endpointCount; endpointIndex++) {
                                        UsbEndpoint endpoint = usbInterface.getEndpoint(endpointIndex);
                                        if (endpoint.getDirection() == UsbConstants.USB_DIR_OUT && endpoint.getType() == UsbConstants.USB_ENDPOINT_XFER_BULK) {
                                            usbEndpoint = endpoint;
                                            break;
                                        }
                                    }
                                    if (usbEndpoint != null) {
                                        // A connection is opened for each interface with such an
                                        // endpoint and is released and closed in finally.
                                        UsbDeviceConnection connection = usbManager.openDevice(usbDevice);
                                        if (connection != null) {
                                            try {
                                                // With force set to true, claimInterface detaches a
                                                // kernel driver if needed; if the claim fails, the
                                                // next interface is tried.
                                                if (connection.claimInterface(usbInterface, true)) {
                                                    int offset = 0;
                                                    while (offset < bytes.length) {
                                                        // Sends at most 16384 bytes per bulk transfer with a
                                                        // 5-second timeout; 40000 bytes go as 16384, 16384
                                                        // and 7232 when each transfer completes.
                                                        byte[] chunk = Arrays.copyOfRange(bytes, offset, Math.min(16384, bytes.length - offset) + offset);
                                                        int transferred = connection.bulkTransfer(usbEndpoint, chunk, chunk.length, 5000);
                                                        if (transferred <= 0) {
                                                            // A zero or negative transfer abandons this device
                                                            // after the finally cleanup and moves to the next
                                                            // device, skipping its other interfaces.
                                                            continue deviceLoop;
                                                        }
                                                        // offset advances by the count actually transferred,
                                                        // so after a short transfer the remainder is sent
                                                        // again.
                                                        offset += transferred;
                                                    }
                                                    channel = "usb:" + usbDevice.getDeviceName();
                                                    // Success ends the device loop; finally still
                                                    // releases and closes the connection.
                                                    break deviceLoop;
                                                }
                                            } catch (Exception ignored) {
                                            } finally {
                                                try {
                                                    connection.releaseInterface(usbInterface);
                                                    connection.close();
                                                } catch (Exception ignored) {
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                    if (channel == null) {
                        // Each listed port on the loopback address is tried with a 500 ms connect
                        // timeout, and the first where connect and write succeed is used.
                        for (int port : SerialPrinter.netPorts) {
                            try {
                                // try-with-resources closes the socket after the flush, before the
                                // channel is recorded; an error from any step, including the
                                // close, moves on to the next port.
                                try (Socket socket = new Socket()) {
                                    socket.setSoTimeout(4000);
                                    socket.connect(new InetSocketAddress("127.0.0.1", port), 500);
                                    socket.getOutputStream().write(bytes);
                                    socket.getOutputStream().flush();
                                }
                                channel = "tcp:" + port;
                                break;
                            } catch (Exception ignored) {
                            }
                        }
                    }
                    if (channel == null) {
                        btSearch:
                        {
                            BluetoothAdapter adapter;
                            try {
                                // An exception while getting the adapter or the bonded set is
                                // recorded and ends the Bluetooth step through the labeled block;
                                // a missing adapter ends it with no message.
                                adapter = BluetoothAdapter.getDefaultAdapter();
                            } catch (Exception e) {
                                errors.add("bt: " + e.getMessage());
                                break btSearch;
                            }
                            if (adapter == null) {
                                break btSearch;
                            }
                            Set bondedDevices;
                            try {
                                bondedDevices = adapter.getBondedDevices();
                                if (bondedDevices == null) {
                                    // A null bonded set is treated as empty.
                                    bondedDevices = EmptySetInstance.INSTANCE;
                                }
                            } catch (Exception e) {
                                errors.add("bt-bond: " + e.getMessage());
                                break btSearch;
                            }
                            for (BluetoothDevice bluetoothDevice : (Set<BluetoothDevice>) bondedDevices) {
                                String name = bluetoothDevice.getName();
                                if (name == null) {
                                    continue;
                                }
                                // Only paired devices whose lowercased name passes
                                // TextUtil.contains against one of the keywords are tried; unnamed
                                // devices are skipped.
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
                                BluetoothSocket socket = null;
                                try {
                                    // Connects over RFCOMM to the service record UUID in
                                    // SerialPrinter.sppUuid and writes the whole buffer in one
                                    // call.
                                    socket = bluetoothDevice.createRfcommSocketToServiceRecord(SerialPrinter.sppUuid);
                                    socket.connect();
                                    socket.getOutputStream().write(bytes);
                                    socket.getOutputStream().flush();
                                    // The socket is closed on success here, and on failure in the
                                    // catch, where the failure is recorded and the next device is tried.
                                    socket.close();
                                    channel = "bt:" + name;
                                    break;
                                } catch (Exception e) {
                                    errors.add("bt " + name + ": " + e.getMessage());
                                    try {
                                        if (socket != null) {
                                            socket.close();
                                        }
                                    } catch (Exception ignored) {
                                    }
                                }
                            }
                        }
                        if (channel == null) {
                            // The generic message is added only when no earlier step gave a
                            // reason, so a failed print always reports at least one error.
                            if (errors.isEmpty()) {
                                errors.add("aucun canal (iPos/USB/serie/Bluetooth)");
                            }
                        }
                    }
                }
                // The callback always runs on the UI thread. channel is null on failure, and
                // errors holds the reasons.
                activity.runOnUiThread(new UiTask(channel, callback, errors, 7));
                return;
        }
    }
}
