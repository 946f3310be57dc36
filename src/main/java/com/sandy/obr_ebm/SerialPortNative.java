package com.sandy.obr_ebm;

/**
 * The app's serial port access (src/main/c/serial_port.c): a tty opened raw at a baud rate. Every
 * call waits a bounded time; failures come back as negative numbers (-errno).
 */
public final class SerialPortNative {
    static {
        System.loadLibrary("serial_port");
    }

    private SerialPortNative() {
    }

    /** Returns the fd, or a negative number when the port does not open. */
    public static native int nativeOpen(String path, int baud);

    /** Returns the count written. */
    public static native int nativeWrite(int fd, byte[] bytes);

    /** Waits until the output is sent. */
    public static native int nativeDrain(int fd);

    /** Returns the count read into buffer, 0 when nothing came in time. */
    public static native int nativeRead(int fd, byte[] buffer);

    public static native void nativeClose(int fd);
}
