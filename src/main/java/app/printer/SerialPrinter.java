/*
 * Takes print requests from a platform channel and hands them to a background task, and writes
 * byte buffers to serial devices through native calls. onMethodCall normalizes the bytes, lines
 * and qr arguments and rejects a request that has neither bytes nor lines. writeBytes opens a port
 * through openPort, writes in chunks, drains and closes it, and adds any failure text to the
 * caller's errors list.
 */
package app.printer;

import android.app.Activity;
import android.util.Log;

import app.result.Pair;

import collections.ListFactory;
import collections.MapFactory;

import com.sandy.obr_ebm.MainActivity;
import com.sandy.obr_ebm.SerialPortNative;

import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import kotlin.collections.CollectionsKt;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;

/**
 * 内置热敏打印：在真机上枚举常见 TTY 串口并写入打印数据。
 */
public final class SerialPrinter implements MethodChannel.MethodCallHandler {

    public static final List<String> devicePaths = ListFactory.listOf(new String[]{
            "/dev/ttyS1", "/dev/ttyS3", "/dev/ttyMT1", "/dev/ttyS2", "/dev/ttyS0", "/dev/ttyS4", "/dev/ttyMT0",
            "/dev/ttyMT2", "/dev/ttyUSB0", "/dev/ttyACM0"
    });
    public static final List<String> shortDevicePaths = ListFactory.listOf(new String[]{
            "/dev/ttyS1", "/dev/ttyS3", "/dev/ttyMT1", "/dev/ttyS2"
    });
    public static final int[] baudRates = new int[]{115200, 9600, 38400};
    public static final int[] netPorts = new int[]{9100, 9101, 9200};
    public static final UUID sppUuid = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
    public final Activity activity;

    public SerialPrinter(MainActivity activity) {
        this.activity = activity;
    }

    /**
     * Returns the descriptor, or null after adding a message to errors. A negative result gives
     * e.g. "open /dev/ttyS1@115200=-1", and any Throwable, such as a linkage error, gives a "jni"
     * entry.
     */
    public static Integer openPort(String path, int baud, ArrayList errors) {
        try {
            int fd = SerialPortNative.nativeOpen(path, baud);
            if (fd < 0) {
                errors.add("open " + path + "@" + baud + "=" + fd);
                return null;
            }
            return fd;
        } catch (Throwable t) {
            errors.add("jni " + path + ": " + t.getMessage());
            return null;
        }
    }

    /** 处理 sendBytes 调用，其余方法返回未实现。 */
    @Override
    public final void onMethodCall(MethodCall call, MethodChannel.Result result) {
        if (!call.method.equals("sendBytes")) {
            result.notImplemented();
            return;
        }
        Object rawBytes = call.argument("bytes");
        byte[] bytes = null;
        if (rawBytes != null) {
            // A list must hold only Numbers, each truncated by byteValue, so 200 becomes -56 and
            // 256 becomes 0; any other type leaves bytes null, which is treated as empty.
            if (rawBytes instanceof byte[]) {
                bytes = (byte[]) rawBytes;
            } else if (rawBytes instanceof List) {
                List<?> values = (List<?>) rawBytes;
                int size = values.size();
                bytes = new byte[size];
                for (int k = 0; k < size; k++) {
                    bytes[k] = ((Number) values.get(k)).byteValue();
                }
            }
        }
        byte[] esc = bytes == null ? new byte[0] : bytes;
        List lines;
        // Elements are converted with toString, so they must be non-null; the size argument only
        // sets the initial capacity.
        ArrayList<?> rawLines = call.argument("lines");
        if (rawLines != null) {
            ArrayList<String> list = new ArrayList<String>(CollectionsKt.collectionSizeOrDefault(rawLines, 10));
            Iterator<?> it = rawLines.iterator();
            while (it.hasNext()) {
                list.add(it.next().toString());
            }
            lines = list;
        } else {
            lines = CollectionsKt.emptyList();
        }
        String qr = call.argument("qr");
        if (qr == null) qr = "";
        // A qr alone is not enough to print; this case replies success with ok false rather than
        // an error.
        if (esc.length == 0 && lines.isEmpty()) {
            result.success(MapFactory.mapOf(new Pair[]{new Pair("ok", Boolean.FALSE), new Pair("error", "empty")}));
            return;
        }
        // 在后台线程执行打印
        new Thread(new PrintTask(this, esc, lines, qr, result, 1)).start();
    }

    /**
     * Returns true only if every chunk was written; an empty array writes nothing and returns
     * true.
     */
    public static boolean writeBytes(String path, int baud, byte[] bytes, ArrayList errors) {
        Integer fd = openPort(path, baud, errors);
        if (fd == null) {
            return false;
        }
        int fdInt = fd;
        try {
            int sent = 0;
            int chunk = 1024;
            try {
                boolean ok = true;
                // n is the end index, so 2500 bytes go out as [0,1024), [1024,2048), [2048,2500).
                // sent advances by the count actually written, so a short write resends the rest,
                // and a count of 0 or less stops the loop with ok false.
                while (sent < bytes.length) {
                    int n = Math.min(sent + chunk, bytes.length);
                    byte[] part = Arrays.copyOfRange(bytes, sent, n);
                    int w = SerialPortNative.nativeWrite(fdInt, part);
                    if (w <= 0) {
                        ok = false;
                        break;
                    }
                    sent += w;
                }
                // The drain and the 200 ms pause also run after a failed write.
                SerialPortNative.nativeDrain(fdInt);
                Thread.sleep(200L);
                Log.i("InnerPrinter", "write " + path + "@" + baud + " ok=" + ok + " n=" + bytes.length);
                return ok;
            } catch (Exception e) {
                // An interrupted sleep is caught here as well and reported as a write error.
                errors.add("write " + path + "@" + baud + ": " + e.getMessage());
                return false;
            }
        } finally {
            // Once opened, the descriptor is closed on every path.
            SerialPortNative.nativeClose(fdInt);
        }
    }
}
