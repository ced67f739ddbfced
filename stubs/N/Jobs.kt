// Stand-in for a job collector merged into BatteryTestHelpers (not served under these names).
package N

import kotlin.coroutines.Continuation

/** Adds each of blocks to jobs when run. */
class h_2(val blocks: List<Any?>, val jobs: ArrayList<suspend () -> Unit>, val continuation: Continuation<*>?) {
    @Suppress("UNCHECKED_CAST")
    fun run() {
        for (block in blocks) jobs.add(block as suspend () -> Unit)
    }
}

open class l_2 {
    open fun a(block: h_2) = block.run()
}
