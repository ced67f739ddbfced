// Stand-in for Flutter's embedding (the host, not served here): no Dart VM and no codec. A channel keeps
// its handler here under its name and Java values pass as they are; whoever drives the app plays Dart.
package io.flutter.plugin.common;

public interface BinaryMessenger {
    /** The app's side: the MethodCallHandler or StreamHandler set on a channel, null to clear it. */
    void setMessageHandler(String channel, Object handler);

    Object getMessageHandler(String channel);

    /** The Dart side: the handler that receives the app's invokeMethod calls on a channel. */
    void setDartHandler(String channel, MethodChannel.MethodCallHandler handler);

    MethodChannel.MethodCallHandler getDartHandler(String channel);
}
