// Stand-in for the url_launcher plugin's web view activity (another plugin's code, not served here).
package io.flutter.plugins.urllauncher;

import android.app.Activity;

public class WebViewActivity extends Activity {
}
