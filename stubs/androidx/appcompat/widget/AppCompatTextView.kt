// Stand-in for appcompat's text view (merged into BatteryTestHelpers, not served here).
package androidx.appcompat.widget

import android.content.Context
import android.widget.TextView

open class AppCompatTextView(context: Context) : TextView(context)
