// Stand-in for androidx core's text metrics params (merged into BatteryTestHelpers, not served here).
package androidx.core.text

import android.text.PrecomputedText
import android.text.TextDirectionHeuristic
import android.text.TextPaint

object PrecomputedTextCompat {
    class Params(val textPaint: TextPaint, val textDirection: TextDirectionHeuristic?, val breakStrategy: Int, val hyphenationFrequency: Int) {
        constructor(params: PrecomputedText.Params) : this(params.textPaint, params.textDirection, params.breakStrategy, params.hyphenationFrequency)
    }
}
