// Stand-in for an audio player's audio context (a library merged into ScheduleAlarmHelper, not served here).
package audio

data class AudioContext(
    val isSpeakerphoneOn: Boolean,
    val stayAwake: Boolean,
    val contentType: Int,
    val usageType: Int,
    val audioFocus: Int,
    val audioMode: Int,
)
