// Stand-in for androidx core's selection callback wrapper for text views (merged into BatteryTestHelpers,
// not served here).
package K

import android.view.ActionMode
import android.widget.TextView

/** A selection callback that passes everything on to a. */
class q_2(@JvmField val a: ActionMode.Callback, val textView: TextView) : ActionMode.Callback by a
