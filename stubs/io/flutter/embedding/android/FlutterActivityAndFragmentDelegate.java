// Stand-in for Flutter's embedding (the host, not served here): holds the activity's engine.
package io.flutter.embedding.android;

import io.flutter.embedding.engine.FlutterEngine;

public class FlutterActivityAndFragmentDelegate {
    final FlutterEngine flutterEngine = new FlutterEngine();

    /** The activity made its own engine here; no host hands one in. */
    public boolean isFlutterEngineFromHost() {
        return false;
    }
}
