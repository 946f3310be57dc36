package app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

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
        assertEquals(List.of("Total\n", "12.50\n", "https://q\n"), service.texts);
        assertEquals(List.of("https://q"), service.qrCodes);
        assertTrue(service.cut);
    }

    @Test
    public void emptyRequestAndUnknownMethod() throws InterruptedException {
        DartSide dart = new DartSide();
        assertEquals("{ok=false, error=empty}",
                String.valueOf(dart.send("sendBytes", DartSide.arguments(List.of(), null, "qr alone"))));
        assertEquals(DartSide.NOT_IMPLEMENTED, dart.send("printImage", DartSide.arguments(List.of(1), null, null)));
    }
}
