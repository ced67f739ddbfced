// Stand-in for RecyclerView's layout manager, layout params and state (a library merged into
// ScheduleAlarmHelper, not served here).
package recycler

import android.view.ViewGroup

class LayoutManager(private val parent: ViewGroup) {
    val childCount: Int get() = parent.childCount
}

class LayoutParams(width: Int, height: Int) : ViewGroup.MarginLayoutParams(width, height)

class RecyclerState(val itemCount: Int)
