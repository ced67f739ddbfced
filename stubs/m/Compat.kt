// Stand-in for appcompat's text view (merged into BatteryTestHelpers, not served here).
package m

import android.content.Context
import android.widget.TextView

open class f0_2(context: Context) : TextView(context)
