package app;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import standin.PrinterServiceStandIn;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The start command (see README): starts MainActivity under Robolectric, sends one call on the
 * method channel as the Dart side would, and prints the reply and what the stand-in printer
 * service received. Its name keeps it out of the test command.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void start() throws InterruptedException {
        ShadowLog.stream = System.out;
        PrinterServiceStandIn service = "off".equals(System.getProperty("ipos")) ? null : DartSide.registerPrinterService();
        List<Integer> bytes = new ArrayList<>();
        for (String value : System.getProperty("bytes", "").split(",")) {
            if (!value.isBlank()) {
                bytes.add(Integer.decode(value.trim()));
            }
        }
        String lines = System.getProperty("lines", "");
        Object reply = new DartSide().send(System.getProperty("method", "sendBytes"), DartSide.arguments(
                bytes, lines.isEmpty() ? null : Arrays.asList(lines.split("\\|")), System.getProperty("qr")));
        System.out.println("reply: " + reply);
        if (service != null) {
            System.out.println("printer service: texts=" + service.texts.toString().replace("\n", "") + " qr=" + service.qrCodes + " cut=" + service.cut);
        }
    }
}
