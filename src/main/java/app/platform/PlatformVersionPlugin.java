/*
 * Flutter plugin that answers getPlatformVersion on the flutter_localization method channel with
 * the Android release string and replies notImplemented to every other method. The channel is
 * created and bound in onAttachedToEngine and unbound in onDetachedFromEngine, so calling detach
 * before attach throws.
 */
package app.platform;

import android.os.Build;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import kotlin.jvm.internal.Intrinsics;

public final class PlatformVersionPlugin implements FlutterPlugin, MethodChannel.MethodCallHandler {
    public MethodChannel channel;

    @Override
    public final void onMethodCall(MethodCall call, MethodChannel.Result result) {
        Intrinsics.checkNotNullParameter(call, "call");
        if ("getPlatformVersion".equals(call.method)) {
            // Reply is "Android " followed by Build.VERSION.RELEASE.
            result.success("Android " + Build.VERSION.RELEASE);
        } else {
            result.notImplemented();
        }
    }

    @Override
    public final void onAttachedToEngine(FlutterPluginBinding flutterPluginBinding) {
        Intrinsics.checkNotNullParameter(flutterPluginBinding, "flutterPluginBinding");
        channel = new MethodChannel(flutterPluginBinding.getBinaryMessenger(), "flutter_localization");
        channel.setMethodCallHandler(this);
    }

    @Override
    public final void onDetachedFromEngine(FlutterPluginBinding binding) {
        Intrinsics.checkNotNullParameter(binding, "binding");
        MethodChannel current = this.channel;
        if (current != null) {
            // Only the handler is removed; the channel field keeps its value, so a second detach
            // unbinds again instead of throwing.
            current.setMethodCallHandler(null);
        } else {
            Intrinsics.throwUninitializedPropertyAccessException("channel");
            throw null;
        }
    }
}
