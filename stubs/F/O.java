// Stand-in for androidx core's ViewCompat key dispatch (merged into BatteryTestHelpers, not served here).
package F;

import android.view.KeyEvent;
import android.view.View;

public final class O {
    /** Gives the view the key event before the callback; true when it handled it. */
    public static boolean b(View view, KeyEvent event) {
        return view != null && view.dispatchKeyEvent(event);
    }
}
