// Stand-in for appcompat's text view and the coroutine helpers merged into BatteryTestHelpers (not served
// under these names).
package m

import android.content.Context
import android.widget.TextView

open class f0_2(context: Context) : TextView(context)

object x_2 {
    /** The intercepted continuation: this host has no dispatcher, so the same one. */
    fun D(continuation: L1.a_2): L1.a_2 = continuation

    /** A failure result. */
    fun t(throwable: Throwable): Any = L1.n_2(throwable, false)

    /** Adds other to cause as suppressed. */
    fun i(cause: Throwable, other: Throwable) = cause.addSuppressed(other)
}
