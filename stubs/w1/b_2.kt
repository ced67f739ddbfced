// Stand-in for the coroutine machinery merged into BatteryTestHelpers (not served under these names).
package w1

/** A suspend block that creates its coroutine for a receiver and a completion. */
abstract class b_2 {
    abstract fun c(receiver: Any?, completion: L1.a_2): L1.a_2
}
