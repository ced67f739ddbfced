// Stand-in for the tracing library's API 29 call (merged into ScheduleAlarmHelper, not served here).
package tracing

import android.os.Trace

object TraceApi29 {
    fun isEnabled(): Boolean = Trace.isEnabled()
}
