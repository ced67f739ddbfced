// Stand-in type for an audio player's event sink (a library merged into ScheduleAlarmHelper, not served here).
package player

interface EventSink
