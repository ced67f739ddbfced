// Stand-in for the coroutine machinery merged into BatteryTestHelpers (not served under these names).
package L1

/** A completed-with-failure state. */
class n_2(@JvmField val a: Throwable, val handled: Boolean)

object v_2 {
    /** The marker of a job still waiting for its children. */
    @JvmField
    val d = Any()

    /** Unboxes a final state. */
    fun l(state: Any?): Any? = state
}
