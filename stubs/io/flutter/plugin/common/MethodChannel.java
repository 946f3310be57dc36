/*
 * Stand-in for the Flutter engine's method channel types (the engine is a host that does not run
 * here): the handler that the app registers, and the reply that whoever plays the Dart side
 * implements.
 */
package io.flutter.plugin.common;

public final class MethodChannel {
    private MethodChannel() {
    }

    public interface Result {
        /** Success, with the result. */
        void success(Object result);

        /** The method is not implemented. */
        void notImplemented();
    }

    public interface MethodCallHandler {
        void onMethodCall(MethodCall call, Result result);
    }
}
