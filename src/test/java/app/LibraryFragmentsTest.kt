/*
 * Tests standalone helpers with fixed inputs and expected outputs. These cover protobuf wire
 * decoding on ScheduleAlarmHelper, byte and MAC helpers on BatteryTestHelpers, reading a font's
 * meta table from a memory-mapped file, and converting values to JSON, version strings and names.
 * Each decoder returns the position after what it read and leaves the decoded value in an
 * ArrayDecoders.Registers, so both are checked.
 */
package app

import app.alarm.ScheduleAlarmHelper
import app.battery.BatteryTestHelpers
import com.google.crypto.tink.shaded.protobuf.ByteString
import com.google.crypto.tink.shaded.protobuf.InvalidProtocolBufferException
import com.google.crypto.tink.shaded.protobuf.UnknownFieldSetLite
import com.google.crypto.tink.shaded.protobuf.ArrayDecoders
import org.json.JSONObject
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import version.ParsedVersion
import media.SingleMimeType
import java.io.File
import java.io.IOException
import java.math.BigDecimal
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.MappedByteBuffer
import java.nio.channels.FileChannel

@RunWith(RobolectricTestRunner::class)
class LibraryFragmentsTest {
    /**
     * Takes Ints so that values above 0x7F, such as 0xFF, need no casts; toByte keeps the low 8
     * bits.
     */
    private fun bytes(vararg values: Int) = ByteArray(values.size) { values[it].toByte() }

    @Test
    fun protobufDecoding() {
        val state = ArrayDecoders.Registers()
        // One byte below 0x80 is a whole varint, giving position 1 and value 5.
        assertEquals(1, ScheduleAlarmHelper.readVarint32(bytes(5), 0, state))
        assertEquals(5, state.int1)
        // Five bytes carry 4 × 7 + 4 = 32 set bits, so int1 is -1 and the position is 5.
        assertEquals(5, ScheduleAlarmHelper.readVarint32(bytes(0xFF, 0xFF, 0xFF, 0xFF, 0x0F), 0, state))
        assertEquals(-1, state.int1)
        // Five continuation bytes carry only zeros, then 0x01 lands at bit 5 × 7 = 35.
        assertEquals(6, ScheduleAlarmHelper.readVarint64(bytes(0x80, 0x80, 0x80, 0x80, 0x80, 0x01), 0, state))
        assertEquals(1L shl 35, state.long1)
        // Fixed-width fields are little-endian, so byte 1 ends up lowest in the 64-bit read.
        assertEquals(-1, ScheduleAlarmHelper.readFixed32(bytes(0xFF, 0xFF, 0xFF, 0xFF), 0))
        assertEquals(0x0807060504030201L, ScheduleAlarmHelper.readFixed64(bytes(1, 2, 3, 4, 5, 6, 7, 8), 0))

        // A length prefix of 2 followed by two bytes gives position 3, with object1 holding 0x41
        // 0x42.
        assertEquals(3, ScheduleAlarmHelper.readBytes(bytes(2, 0x41, 0x42), 0, state))
        assertEquals(listOf<Byte>(0x41, 0x42), (state.object1 as ByteString).let { s -> List(s.size()) { s.byteAt(it) } })
        // This prefix decodes to -1, a negative length; the next case claims 5 bytes when only 2
        // remain. Both throw.
        assertThrows(InvalidProtocolBufferException::class.java) { ScheduleAlarmHelper.readBytes(bytes(0xFF, 0xFF, 0xFF, 0xFF, 0x0F), 0, state) }
        assertThrows(InvalidProtocolBufferException::class.java) { ScheduleAlarmHelper.readBytes(bytes(5, 1, 2), 0, state) }

        // 0xC3 opens a two-byte UTF-8 sequence, but 0x28 is not a continuation byte.
        val badUtf8 = bytes(2, 0xC3, 0x28)
        assertThrows(InvalidProtocolBufferException::class.java) { ScheduleAlarmHelper.readStringRequireUtf8(badUtf8, 0, state) }
        // The non-checking reader still returns the position after the field and puts U+FFFD in
        // place of the bad byte.
        assertEquals(3, ScheduleAlarmHelper.readStringUtf8(badUtf8, 0, state))
        assertEquals("\uFFFD(", state.object1)

        // group 1 holding field 2 = 150, then its end tag
        val fields = UnknownFieldSetLite.newInstance()
        // Tag 11 is 1 << 3 | 3, a group start. 0x10 is field 2 as a varint, 0x96 0x01 is 22 + 1 ×
        // 128 = 150, and 0x0C = 1 << 3 | 4 closes the group, so parsing stops at position 4.
        assertEquals(4, ScheduleAlarmHelper.parseUnknownField(11, bytes(0x10, 0x96, 0x01, 0x0C), 0, 4, fields, state))
        val group = fields.values.single() as UnknownFieldSetLite
        // The outer set records tag 11 holding a nested set, which records tag 16 = 2 << 3 with
        // 150 as a Long.
        assertEquals(listOf(11) to listOf(16), fields.tags to group.tags)
        assertEquals(150L, group.values.single())
        // Without the end tag, the input runs out inside the group and parsing throws.
        assertThrows(InvalidProtocolBufferException::class.java) {
            ScheduleAlarmHelper.parseUnknownField(11, bytes(0x10, 0x96, 0x01), 0, 3, UnknownFieldSetLite.newInstance(), state)
        }
    }

    @Test
    fun cryptoBytes() {
        // RFC 8439, 2.5.2
        val key = BatteryTestHelpers.hexToBytes("85d6be7857556d337f4452fe42d506a80103808afb0db2fd4abff6af4149f51b")
        val tag = BatteryTestHelpers.poly1305Mac(key, "Cryptographic Forum Research Group".toByteArray())
        // The 16-byte tag is compared as lowercase hex produced by bytesToHex.
        assertEquals("a8061dc1305136c6c22b8baf0c0127a9", BatteryTestHelpers.bytesToHex(tag))

        // Doubling a 16-byte block: when the first byte's top bit shifts out, 0x87 is XORed into
        // the last byte, giving 15 zeros then 0x87.
        assertArrayEquals(bytes(*IntArray(15) + 0x87), BatteryTestHelpers.gfDoubleBlock(bytes(0x80, *IntArray(15))))
        // With no bit shifted out, this is a plain left shift across bytes: 0x01 becomes 0x02 plus
        // the bit carried from 0x80, so 0x03, and 0x80 becomes 0x00.
        assertArrayEquals(bytes(0x03, *IntArray(15)), BatteryTestHelpers.gfDoubleBlock(bytes(0x01, 0x80, *IntArray(14))))

        // XORs 2 bytes from offset 1 of the first array with offset 0 of the second: 2 ^ 3 = 1 and
        // 3 ^ 3 = 0.
        assertArrayEquals(bytes(1, 0), BatteryTestHelpers.xorRange(bytes(1, 2, 3), 1, bytes(3, 3), 0, 2))
        // Offset 2 plus length 3 runs past the end of the 4-byte array, so the call is rejected.
        assertThrows(IllegalArgumentException::class.java) { BatteryTestHelpers.xorRange(ByteArray(4), 2, ByteArray(4), 0, 3) }

        // Hex is read in either case. An odd length or a non-hex char throws.
        assertArrayEquals(bytes(0x0a, 0xff), BatteryTestHelpers.hexToBytes("0aFF"))
        assertThrows(IllegalArgumentException::class.java) { BatteryTestHelpers.hexToBytes("abc") }
        assertThrows(IllegalArgumentException::class.java) { BatteryTestHelpers.hexToBytes("zz") }
        // Empty arrays add nothing to the concatenation.
        assertArrayEquals(bytes(1, 2, 3), BatteryTestHelpers.concatBytes(bytes(1), bytes(), bytes(2, 3)))
    }

    /**
     * Builds a 68-byte font: a 12-byte header and one 16-byte table record under the given tag,
     * pointing at offset 28 with length 40. At 28 come 12 zero bytes, a map count of 1, and one
     * data map whose offset 28 and length 12 are relative to the table, covering bytes 56 to 67.
     */
    private fun font(tableTag: String): MappedByteBuffer {
        val buffer = ByteBuffer.allocate(68)
        buffer.putInt(0x00010000).putShort(1).put(ByteArray(6))
        buffer.put(tableTag.toByteArray()).putInt(0).putInt(28).putInt(40)
        buffer.put(ByteArray(12)).putInt(1).put("Emji".toByteArray()).putInt(28).putInt(12)
        // The data block is little-endian, unlike the big-endian header and table before it.
        buffer.order(ByteOrder.LITTLE_ENDIAN).putInt(8).putShort(6).putShort(0).putInt(4)
        val file = File.createTempFile("font", ".ttf").apply { deleteOnExit(); writeBytes(buffer.array()) }
        // Mapped read-only; a MappedByteBuffer stays usable after use closes its channel.
        return FileChannel.open(file.toPath()).use { it.map(FileChannel.MapMode.READ_ONLY, 0, 68) }
    }

    @Test
    fun fontMetadataIsFoundThroughTheMetaTable() {
        val table = BatteryTestHelpers.readMetadata(font("meta"))
        assertEquals(listOf(64, 60, 6), listOf(table.a, table.b, table.c))
        // When the record is tagged head, there is no meta table and reading fails with
        // IOException.
        assertThrows(IOException::class.java) { BatteryTestHelpers.readMetadata(font("head")) }
    }

    @Test
    fun valuesBecomeJson() {
        // Maps, lists, arrays and null nest as JSON, while the BigDecimal comes out as the string
        // "1.5", not a number.
        val value = ScheduleAlarmHelper.toJsonValue(
            mapOf("a" to listOf(1, null, mapOf("b" to arrayOf("x"))), "n" to null, "d" to BigDecimal("1.5"))
        )
        assertEquals("""{"a":[1,null,{"b":["x"]}],"n":null,"d":"1.5"}""", value.toString())
        // A map with a non-String key gives null instead of an object.
        assertNull(ScheduleAlarmHelper.toJsonValue(mapOf(1 to "x")))
        // A top-level null becomes JSONObject.NULL.
        assertSame(JSONObject.NULL, ScheduleAlarmHelper.toJsonValue(null))
    }

    @Test
    fun versionsAndNames() {
        // Parses major, minor and patch, plus the text after '-' or empty text when there is none.
        // Two parts or blank input give null.
        assertEquals(ParsedVersion(1, 2, 3, "beta"), ScheduleAlarmHelper.parseVersion("1.2.3-beta"))
        assertEquals(ParsedVersion(10, 0, 7, ""), ScheduleAlarmHelper.parseVersion("10.0.7"))
        assertNull(ScheduleAlarmHelper.parseVersion("1.2"))
        assertNull(ScheduleAlarmHelper.parseVersion(" "))
        // A lowercase-to-uppercase change and a space both become '_' before the text is
        // uppercased.
        assertEquals("CAMEL_CASE_NAME", ScheduleAlarmHelper.toScreamingSnakeCase("camelCaseName"))
        assertEquals("TWO_WORDS", ScheduleAlarmHelper.toScreamingSnakeCase("two words"))
        assertEquals("image/png", ScheduleAlarmHelper.mimeTypeOf(SingleMimeType("image/png")))
    }
}
