// Stand-in for androidx core's key event dispatcher component (merged into BatteryTestHelpers, not served here).
package F;

import android.view.KeyEvent;

public interface k_2 {
    /** superDispatchKeyEvent. */
    boolean f(KeyEvent event);
}
