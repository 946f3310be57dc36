/*
 * Drives the sendBytes method channel call end to end under Robolectric and checks both the reply
 * map and what reached the printer: the registered iPos service for text lines, and a
 * pseudo-terminal for serial bytes. A failure reply lists its reasons in order, with iPos first.
 */
package app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.PrinterServiceStandIn;

import java.util.Arrays;
import java.util.List;

/** The jobs through MainActivity's method channel, as the Dart side calls it. */
@RunWith(RobolectricTestRunner.class)
public class PrinterChannelTest {

    @Test
    public void printsLinesAndQrThroughThePrinterService() throws InterruptedException {
        PrinterServiceStandIn service = DartSide.registerPrinterService();
        Object reply = new DartSide().send("sendBytes",
                DartSide.arguments(Arrays.asList(27, 64), Arrays.asList("Total", "12.50"), "https://q"));
        assertEquals("{ok=true, channel=ipos:0}", String.valueOf(reply));
        // Each line and the QR text are printed as text with a newline added, the QR is also sent
        // as a code, and the job ends with a cut.
        assertEquals(List.of("Total\n", "12.50\n", "https://q\n"), service.texts);
        assertEquals(List.of("https://q"), service.qrCodes);
        assertTrue(service.cut);
    }

    @Test
    public void emptyRequestAndUnknownMethod() throws InterruptedException {
        DartSide dart = new DartSide();
        // With no bytes and no lines, the QR alone does not count as content, so the reply is the
        // single reason "empty".
        assertEquals("{ok=false, error=empty}",
                String.valueOf(dart.send("sendBytes", DartSide.arguments(List.of(), null, "qr alone"))));
        assertEquals(DartSide.NOT_IMPLEMENTED, dart.send("printImage", DartSide.arguments(List.of(1), null, null)));
    }

    @Test
    public void printsBytesToTheSavedSerialPort() throws Exception {
        try (PtyPair pty = new PtyPair()) {
            DartSide dart = new DartSide();
            // commit stores the serial path and baud synchronously, so they are in place before
            // sendBytes reads them.
            dart.activity.getSharedPreferences("inner_printer", Context.MODE_PRIVATE).edit()
                    .putString("path", pty.appEnd).putInt("baud", 9600).commit();
            byte[] received = new byte[3];
            Thread reader = pty.readInto(received);
            Object reply = dart.send("sendBytes", DartSide.arguments(Arrays.asList(27, 64, 200), null, ""));
            assertEquals("{ok=true, channel=serial:" + pty.appEnd + "@9600}", String.valueOf(reply));
            reader.join(5000);
            // The number 200 in the Dart list arrives as one byte, which Java holds as (byte) 200.
            assertArrayEquals(new byte[]{27, 64, (byte) 200}, received);
        }
    }

    @Test
    public void serialPortThatDoesNotOpenIsAReason() throws InterruptedException {
        DartSide dart = new DartSide();
        dart.activity.getSharedPreferences("inner_printer", Context.MODE_PRIVATE).edit()
                .putString("path", "/dev/no-such-tty").commit();
        String reply = String.valueOf(dart.send("sendBytes", DartSide.arguments(List.of(1), null, "")));
        // No baud is saved here, so the default 115200 is used; only the prefix is checked because
        // reasons from later channels follow.
        assertTrue(reply, reply.startsWith("{ok=false, error=iPos: no text lines; open /dev/no-such-tty@115200=-2"));
    }
}
