// Stand-in type (a library merged into ScheduleAlarmHelper, not served here).
package handler

interface AlarmHandler
