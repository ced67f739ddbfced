// Stand-in for DataStore's protobuf byte string (merged into ScheduleAlarmHelper, not served here).
package androidx.datastore.preferences.protobuf

class g_2(private val bytes: ByteArray) {
    fun size(): Int = bytes.size

    /** The byte at index. */
    fun f(index: Int): Byte = bytes[index]
}
