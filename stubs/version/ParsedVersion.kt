// Stand-in for a parsed version (a library merged into ScheduleAlarmHelper, not served here).
package version

data class ParsedVersion(val major: Int, val minor: Int, val patch: Int, val description: String)
