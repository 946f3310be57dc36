package app;

import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import com.sandy.obr_ebm.MainActivity;

import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import standin.PrinterServiceStandIn;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** Plays the Dart side of the method channel against a MainActivity started under Robolectric. */
public final class DartSide {
    public static final String NOT_IMPLEMENTED = "not implemented";

    public final MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

    /** Registers a stand-in printer service for PosPrinter's bind intent and returns it. */
    public static PrinterServiceStandIn registerPrinterService() {
        PrinterServiceStandIn service = new PrinterServiceStandIn();
        String pkg = "com.iposprinter.iposprinterservice";
        Intent intent = new Intent().setPackage(pkg).setAction(pkg + ".IPosPrintService");
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(
                intent, new ComponentName(pkg, pkg + ".IPosPrinterService"), service);
        return service;
    }

    /** The call's arguments, as the Dart side's map: bytes as a list of numbers. */
    public static Map<String, Object> arguments(List<Integer> bytes, List<String> lines, String qr) {
        Map<String, Object> arguments = new LinkedHashMap<>();
        arguments.put("bytes", bytes);
        arguments.put("lines", lines == null ? null : new java.util.ArrayList<>(lines));
        arguments.put("qr", qr);
        return arguments;
    }

    /** Sends the call and idles the main looper until the reply comes (60 s at most). */
    public Object send(String method, Map<String, Object> arguments) throws InterruptedException {
        return send(method, arguments, () -> {
        });
    }

    /** Sends the call, then idles the main looper and runs whileWaiting until the reply comes. */
    public Object send(String method, Map<String, Object> arguments, Runnable whileWaiting) throws InterruptedException {
        Object[] reply = {null};
        activity.channelHandler.onMethodCall(new MethodCall(method, arguments), new MethodChannel.Result() {
            @Override
            public void success(Object result) {
                reply[0] = result;
            }

            @Override
            public void notImplemented() {
                reply[0] = NOT_IMPLEMENTED;
            }
        });
        long deadline = System.currentTimeMillis() + 60_000;
        while (reply[0] == null && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            whileWaiting.run();
            Thread.sleep(10);
        }
        return reply[0];
    }
}
