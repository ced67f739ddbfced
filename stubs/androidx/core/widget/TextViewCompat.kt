// Stand-in for androidx core's selection callback wrapper for text views (merged into BatteryTestHelpers,
// not served here).
package androidx.core.widget

import android.view.ActionMode
import android.widget.TextView

object TextViewCompat {
    /** A selection callback that passes everything on to wrappedCallback. */
    class OreoCallback(@JvmField val wrappedCallback: ActionMode.Callback, val textView: TextView) : ActionMode.Callback by wrappedCallback
}
