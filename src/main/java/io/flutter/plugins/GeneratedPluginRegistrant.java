/*
 * Adds the single plugin that answers flutter_localization to an engine's plugin registry. An
 * exception from the add is logged rather than thrown, so registerWith returns normally either
 * way.
 */
package io.flutter.plugins;

import android.util.Log;

import io.flutter.embedding.engine.FlutterEngine;

/**
 * Registers the app's Flutter plugins with an engine.
 */
public final class GeneratedPluginRegistrant {
    public static void registerWith(FlutterEngine flutterEngine) {
        try {
            flutterEngine.getPlugins().add(new app.platform.PlatformVersionPlugin());
        } catch (Exception e) {
            Log.e("GeneratedPluginRegistrant", "Error registering plugin flutter_localization", e);
        }
    }
}
