// Stand-in for Flutter's embedding (the host, not served here): an Activity that makes its engine on
// create, has it configured, and destroys it with itself.
package io.flutter.embedding.android;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;

import io.flutter.embedding.engine.FlutterEngine;

public class FlutterActivity extends Activity {
    protected FlutterActivityAndFragmentDelegate delegate;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        delegate = new FlutterActivityAndFragmentDelegate();
        configureFlutterEngine(delegate.flutterEngine);
    }

    /** By default registers the app's generated plugins. */
    public void configureFlutterEngine(FlutterEngine flutterEngine) {
        try {
            Class.forName("io.flutter.plugins.GeneratedPluginRegistrant")
                    .getDeclaredMethod("registerWith", FlutterEngine.class).invoke(null, flutterEngine);
        } catch (Exception e) {
            Log.e("FlutterActivity", "Could not register the generated plugins", e);
        }
    }

    @Override
    protected void onDestroy() {
        if (delegate != null && !delegate.isFlutterEngineFromHost()) delegate.flutterEngine.destroy();
        super.onDestroy();
    }
}
