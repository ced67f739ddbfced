// Stand-in for DataStore's protobuf byte string (merged into ScheduleAlarmHelper, not served here).
package androidx.datastore.preferences.protobuf

class ByteString(private val bytes: ByteArray) {
    fun size(): Int = bytes.size

    fun byteAt(index: Int): Byte = bytes[index]
}
