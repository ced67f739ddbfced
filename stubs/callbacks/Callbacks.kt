// Stand-in for an audio player's focus callbacks (a library merged into ScheduleAlarmHelper, not served here).
package callbacks

fun interface AudioOptions {
    fun invoke()
}

fun interface SwitchState {
    fun invoke(value: Boolean)
}
