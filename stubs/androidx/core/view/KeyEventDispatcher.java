// Stand-in for androidx core's key event dispatcher component (merged into BatteryTestHelpers, not served here).
package androidx.core.view;

import android.view.KeyEvent;

public final class KeyEventDispatcher {
    public interface Component {
        boolean superDispatchKeyEvent(KeyEvent event);
    }
}
