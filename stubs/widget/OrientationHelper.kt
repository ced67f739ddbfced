// Stand-in for RecyclerView's OrientationHelper (a library merged into ScheduleAlarmHelper, not served
// here): measures children along the horizontal axis of a given total space.
package widget

import android.view.View

class OrientationHelper(val totalSpace: Int) {
    fun getDecoratedEnd(view: View): Int = view.right

    fun getDecoratedStart(view: View): Int = view.left
}
