// Stand-in for androidx core's API-level helpers for edge effects and text views (merged into
// BatteryTestHelpers, not served here): each passes on to the platform call.
package K

import android.icu.text.DecimalFormatSymbols
import android.text.PrecomputedText
import android.view.ActionMode
import android.widget.EdgeEffect
import android.widget.TextView
import java.util.Locale

object d_2 {
    fun a(effect: EdgeEffect, deltaDistance: Float, displacement: Float) = effect.onPull(deltaDistance, displacement)
}

object e_2 {
    fun b(effect: EdgeEffect): Float = effect.distance

    fun c(effect: EdgeEffect, deltaDistance: Float, displacement: Float): Float = effect.onPullDistance(deltaDistance, displacement)
}

object n_2 {
    fun a(textView: TextView): Int = textView.breakStrategy

    fun d(textView: TextView): Int = textView.hyphenationFrequency
}

object o_2 {
    fun a(locale: Locale): DecimalFormatSymbols = DecimalFormatSymbols.getInstance(locale)
}

object p_2 {
    fun b(symbols: DecimalFormatSymbols): Array<String> = symbols.digitStrings

    fun c(textView: TextView): PrecomputedText.Params = textView.textMetricsParams

    fun d(textView: TextView, px: Int) {
        textView.firstBaselineToTopHeight = px
    }
}

/** A selection callback that passes everything on to a. */
class q_2(@JvmField val a: ActionMode.Callback, val textView: TextView) : ActionMode.Callback by a
