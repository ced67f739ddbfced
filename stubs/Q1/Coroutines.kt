// Stand-in for the coroutine machinery merged into BatteryTestHelpers (not served under these names).
package Q1

import kotlin.coroutines.Continuation
import kotlin.coroutines.resume

/** A coroutine: K completes it with a state and returns its final state. */
open class s_2 {
    open fun K(state: Any?): Any? = state
}

object a_2 {
    /** Resumes the continuation with value. */
    fun <T> g(value: T, continuation: Continuation<T>) = continuation.resume(value)
}
