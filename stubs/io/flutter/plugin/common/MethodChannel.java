// Stand-in for Flutter's embedding (the host, not served here): see BinaryMessenger.
package io.flutter.plugin.common;

public class MethodChannel {
    public interface Result {
        void success(Object result);

        void error(String errorCode, String errorMessage, Object errorDetails);

        void notImplemented();
    }

    public interface MethodCallHandler {
        void onMethodCall(MethodCall call, Result result);
    }

    private final BinaryMessenger messenger;
    private final String name;

    public MethodChannel(BinaryMessenger messenger, String name) {
        this.messenger = messenger;
        this.name = name;
    }

    public void setMethodCallHandler(MethodCallHandler handler) {
        messenger.setMessageHandler(name, handler);
    }

    /** Calls Dart's handler on this channel; without one the callback gets notImplemented(). */
    public void invokeMethod(String method, Object arguments, Result callback) {
        MethodCallHandler dart = messenger.getDartHandler(name);
        Result result = callback != null ? callback : new Result() {
            public void success(Object result) {}

            public void error(String errorCode, String errorMessage, Object errorDetails) {}

            public void notImplemented() {}
        };
        if (dart == null) {
            result.notImplemented();
        } else {
            // Dart's handler runs at once on the calling thread, whereas Flutter sends the call
            // through the engine and replies later on the platform thread.
            dart.onMethodCall(new MethodCall(method, arguments), result);
        }
    }
}
