// Stand-in for androidx core's ViewCompat key dispatch and its per-view state of unhandled key events
// (merged into BatteryTestHelpers, not served here).
package androidx.core.view;

import android.util.SparseArray;
import android.view.KeyEvent;
import android.view.View;

import java.lang.ref.WeakReference;
import java.util.WeakHashMap;

public final class ViewCompat {
    /** Gives the view the key event before the callback; true when it handled it. */
    public static boolean dispatchUnhandledKeyEventBeforeCallback(View view, KeyEvent event) {
        return view != null && view.dispatchKeyEvent(event);
    }

    public static final class UnhandledKeyEventManager {
        public WeakHashMap<View, Boolean> viewsContainingListeners;
        public SparseArray<WeakReference<View>> capturedKeys;
        public WeakReference<KeyEvent> lastDispatchedPreViewKeyEvent;
    }
}
