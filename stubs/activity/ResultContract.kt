// Stand-in type for an activity-result contract (a library merged into ScheduleAlarmHelper, not served here).
package activity

interface ResultContract
