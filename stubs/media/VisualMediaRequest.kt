// Stand-in for the photo picker's media types (a library merged into ScheduleAlarmHelper, not served here).
package media

sealed class VisualMediaRequest

object ImageOnly : VisualMediaRequest()

object VideoOnly : VisualMediaRequest()

class SingleMimeType(val mimeType: String) : VisualMediaRequest()
