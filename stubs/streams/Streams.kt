// Stand-in for a byte source and sink (a library merged into ScheduleAlarmHelper, not served here).
package streams

fun interface ByteReader {
    fun read(buffer: ByteArray, offset: Int, length: Int): Int
}

fun interface ByteWriter {
    fun write(buffer: ByteArray, offset: Int, length: Int)
}
