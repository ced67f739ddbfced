// Stand-in for RecyclerView's OrientationHelper (a library merged into ScheduleAlarmHelper, not served
// here): measures children along the horizontal axis of a given total space.
package widget

import android.view.View

class OrientationHelper(private val totalSpace: Int) {
    /** Decorated end of the child. */
    fun c(view: View): Int = view.right

    /** Decorated start of the child. */
    fun d(view: View): Int = view.left

    /** Total space to lay out in. */
    fun g(): Int = totalSpace
}
