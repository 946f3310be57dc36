/*
 * Checks the byte channels tried when no iPos service is registered and no serial path is saved:
 * USB through Robolectric's UsbManager, TCP on the loopback address, and bonded Bluetooth devices.
 * Each test plays the printer's side and compares what arrived with what was sent. The last test
 * checks that a reply with no working channel lists each reason.
 */
package app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbManager;
import android.os.Parcelable;

import app.printer.SerialPrinter;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowUsbDeviceConnection;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/** The raw byte channels after iPos and serial (none here): USB, TCP on 127.0.0.1, Bluetooth. */
@RunWith(RobolectricTestRunner.class)
public class RawChannelsTest {
    /**
     * answerPermission broadcasts this action only once a receiver for it is registered, so it has
     * to match the action the print waits on.
     */
    private static final String USB_PERMISSION = "com.example.obr_ebm.USB_PERMISSION";

    /**
     * Robolectric's USB connection, with the printer's side reading what the app sends (its pipe
     * blocks at 1024 bytes until read); the printer has taken all of it before the app releases it.
     */
    @Implements(UsbDeviceConnection.class)
    public static class ShadowPrinterConnection extends ShadowUsbDeviceConnection {
        /**
         * Static because Robolectric creates the shadow instances, so the tests read it through
         * the class; setUp resets it between tests.
         */
        static final ByteArrayOutputStream received = new ByteArrayOutputStream();
        private Thread printer;

        @Implementation
        @Override
        protected boolean claimInterface(UsbInterface usbInterface, boolean force) {
            // A reader thread starts as soon as the interface is claimed, because without it any
            // write past 1024 bytes would block on the pipe.
            boolean claimed = super.claimInterface(usbInterface, force);
            InputStream in = getOutgoingDataStream();
            printer = new Thread(() -> {
                byte[] buffer = new byte[4096];
                try {
                    for (int n; (n = in.read(buffer)) > 0; ) {
                        received.write(buffer, 0, n);
                    }
                } catch (IOException closed) {
                    // released
                }
            });
            printer.start();
            return claimed;
        }

        @Implementation
        @Override
        protected boolean releaseInterface(UsbInterface usbInterface) {
            try {
                InputStream in = getOutgoingDataStream();
                // Waits up to 500 rounds of 10 ms, 5 s in all, while sent bytes are still unread,
                // so closing the pipe below does not drop data the reader has not taken.
                for (int i = 0; i < 500 && in.available() > 0; i++) {
                    Thread.sleep(10);
                }
                boolean released = super.releaseInterface(usbInterface);
                // Joining after the release means received is complete when the test compares it.
                printer.join(5000);
                return released;
            } catch (IOException | InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    private DartSide dart;
    private byte[] bytes;
    private List<Integer> byteList;

    @Before
    public void setUp() {
        dart = new DartSide();
        // 40000 bytes is many times the pipe's 1024-byte limit, so the shadow's reader has to keep
        // draining during the app's write.
        bytes = new byte[40000];
        byteList = new ArrayList<>();
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) (i * 7);
            // byteList holds the unsigned values the Dart side sends, and bytes holds the signed
            // bytes expected: for i = 20, byteList has 140 and bytes has (byte) 140, which is
            // -116.
            byteList.add(i * 7 & 255);
        }
        ShadowPrinterConnection.received.reset();
    }

    /** A USB printer (interface class 7 with a bulk OUT endpoint), added to Robolectric's UsbManager. */
    private UsbDevice addUsbPrinter(boolean hasPermission) {
        // Interface class 7 is the USB printer class; endpoint 0x81 is bulk IN and 0x01 is bulk
        // OUT, each with 64-byte packets.
        UsbInterface printerInterface = new UsbInterface(0, 0, "printer", 7, 1, 2);
        printerInterface.setEndpoints(new Parcelable[]{new UsbEndpoint(0x81, 2, 64, 0), new UsbEndpoint(0x01, 2, 64, 0)});
        UsbConfiguration configuration = new UsbConfiguration(1, "config", 0, 50);
        configuration.setInterfaces(new Parcelable[]{printerInterface});
        UsbDevice device = new UsbDevice.Builder("/dev/bus/usb/001/002", 0x0fe6, 0x811e, 0, 0, 0, "maker", "printer",
                "1.0", new UsbConfiguration[]{configuration}, "1", false, false, false, false, false).build(new IUsbSerialReader.Default());
        shadowOf((UsbManager) dart.activity.getSystemService("usb")).addOrUpdateUsbDevice(device, hasPermission);
        return device;
    }

    /** Plays Android's part: answers the permission request once the print waits for it. */
    private Runnable answerPermission(boolean granted) {
        boolean[] sent = {false};
        return () -> {
            Intent request = new Intent(USB_PERMISSION);
            // This check runs on every wait round, so the grant goes out only after the print has
            // registered its receiver, and sent limits it to one broadcast.
            if (!sent[0] && shadowOf(RuntimeEnvironment.getApplication()).hasReceiverForIntent(request)) {
                sent[0] = true;
                dart.activity.sendBroadcast(request.setPackage(dart.activity.getPackageName())
                        .putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, granted));
            }
        };
    }

    @Test
    @Config(shadows = ShadowPrinterConnection.class)
    public void usbPrinterWithPermissionGetsAllBytes() throws InterruptedException {
        UsbDevice device = addUsbPrinter(true);
        // The reply names the device path given to the builder, and received must equal all 40000
        // bytes in order.
        Object reply = dart.send("sendBytes", DartSide.arguments(byteList, null, ""));
        assertEquals("{ok=true, channel=usb:" + device.getDeviceName() + "}", String.valueOf(reply));
        assertArrayEquals(bytes, ShadowPrinterConnection.received.toByteArray());
    }

    @Test
    @Config(shadows = ShadowPrinterConnection.class)
    public void usbPermissionGrantedWhileThePrintWaits() throws InterruptedException {
        UsbDevice device = addUsbPrinter(false);
        // answerPermission runs inside DartSide's wait loop, so the print waits on the request
        // until the test grants it; only the first three bytes, 0, 7 and 14, are sent.
        Object reply = dart.send("sendBytes", DartSide.arguments(byteList.subList(0, 3), null, ""), answerPermission(true));
        assertEquals("{ok=true, channel=usb:" + device.getDeviceName() + "}", String.valueOf(reply));
        assertArrayEquals(new byte[]{0, 7, 14}, ShadowPrinterConnection.received.toByteArray());
    }

    @Test
    @Config(shadows = ShadowPrinterConnection.class)
    public void usbPermissionDeniedSkipsTheDevice() throws InterruptedException {
        addUsbPrinter(false);
        String reply = String.valueOf(dart.send("sendBytes", DartSide.arguments(List.of(1), null, ""), answerPermission(false)));
        // After a denial the device is skipped, so the reply is a failure and the pipe received
        // nothing.
        assertTrue(reply, reply.startsWith("{ok=false"));
        assertEquals(0, ShadowPrinterConnection.received.size());
    }

    @Test
    public void networkPrinterOnLocalPortGetsTheBytes() throws Exception {
        try (ServerSocket listener = new ServerSocket(SerialPrinter.netPorts[0], 1, InetAddress.getLoopbackAddress())) {
            ByteArrayOutputStream received = new ByteArrayOutputStream();
            Thread printer = new Thread(() -> {
                try (Socket socket = listener.accept()) {
                    // transferTo returns at end of stream, so received is complete only after the
                    // app closes its socket; the join waits up to 5 s for that.
                    socket.getInputStream().transferTo(received);
                } catch (IOException e) {
                    throw new IllegalStateException(e);
                }
            });
            printer.start();
            Object reply = dart.send("sendBytes", DartSide.arguments(byteList, null, ""));
            assertEquals("{ok=true, channel=tcp:9100}", String.valueOf(reply));
            printer.join(5000);
            assertArrayEquals(bytes, received.toByteArray());
        }
    }

    /** Bonded devices, in order, on Robolectric's Bluetooth adapter. */
    private void bond(String... names) {
        // BLUETOOTH_CONNECT is granted first, because reading bonded devices needs it on newer
        // Android versions.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        Set<BluetoothDevice> devices = new LinkedHashSet<>();
        for (int i = 0; i < names.length; i++) {
            // Each address ends in 5 followed by the device's index, so the first is
            // 00:11:22:33:44:50 and the second 00:11:22:33:44:51, which the tests use to find a
            // device again.
            BluetoothDevice device = ShadowBluetoothDevice.newInstance("00:11:22:33:44:5" + i);
            shadowOf(device).setName(names[i]);
            devices.add(device);
        }
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(devices);
    }

    @Test
    public void bondedBluetoothPrinterGetsTheBytes() throws Exception {
        bond("Headset 3", "XPrinter 58");
        // The assertions read this socket's sink, so the test expects the app's RFCOMM socket for
        // this address and the SPP UUID to be this one.
        BluetoothSocket socket = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:51")
                .createRfcommSocketToServiceRecord(SerialPrinter.sppUuid);
        Object reply = dart.send("sendBytes", DartSide.arguments(byteList.subList(0, 3), null, ""));
        // The headset is bonded first, yet the reply names the second device, XPrinter 58.
        assertEquals("{ok=true, channel=bt:XPrinter 58}", String.valueOf(reply));
        byte[] received = new byte[3];
        assertEquals(3, shadowOf(socket).getOutputStreamSink().read(received));
        assertArrayEquals(new byte[]{0, 7, 14}, received);
    }

    @Test
    public void withNoChannelLeftTheReplyCarriesEachReason() throws Exception {
        bond("Thermal 80");
        BluetoothSocket socket = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:50")
                .createRfcommSocketToServiceRecord(SerialPrinter.sppUuid);
        shadowOf(socket).setConnectException(new IOException("refused"));
        socket.close();
        String reply = String.valueOf(dart.send("sendBytes", DartSide.arguments(List.of(1, 2), null, "")));
        // Only the first and last reasons are checked; reasons are joined with a semicolon and a
        // space, so the ones in between need no exact match.
        assertTrue(reply, reply.startsWith("{ok=false, error=iPos: no text lines; "));
        assertTrue(reply, reply.endsWith("; bt Thermal 80: refused}"));
    }
}
