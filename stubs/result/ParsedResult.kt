// Stand-in type for an activity result (a library merged into ScheduleAlarmHelper, not served here).
package result

interface ParsedResult
