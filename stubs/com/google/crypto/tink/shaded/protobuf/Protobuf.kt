// Stand-in for the protobuf runtime's decoding types that were merged into ScheduleAlarmHelper (Tink keeps
// them package-private, so no served package has them): byte strings, errors, strict UTF-8, unknown
// fields, schemas and lists.
package com.google.crypto.tink.shaded.protobuf

import java.io.IOException
import java.nio.ByteBuffer
import java.nio.charset.CharacterCodingException
import java.nio.charset.CodingErrorAction

/** Decode registers: a 32-bit value, a 64-bit value and an object. */
class d_2 {
    var a: Int = 0
    var b: Long = 0L
    var c: Any? = null
}

class ByteString private constructor(private val bytes: ByteArray) {
    fun size(): Int = bytes.size

    /** The byte at index. */
    fun f(index: Int): Byte = bytes[index]

    companion object {
        @JvmField
        val e = ByteString(ByteArray(0))

        /** A copy of length bytes from offset. */
        @JvmStatic
        fun h(bytes: ByteArray, offset: Int, length: Int): ByteString = ByteString(bytes.copyOfRange(offset, offset + length))
    }
}

class InvalidProtocolBufferException(message: String) : IOException(message) {
    companion object {
        /** Invalid tag. */
        @JvmStatic
        fun a() = InvalidProtocolBufferException("Protocol message contained an invalid tag.")

        /** Negative size. */
        @JvmStatic
        fun e() = InvalidProtocolBufferException("Protocol message claimed a negative size.")

        /** Parse failure. */
        @JvmStatic
        fun f() = InvalidProtocolBufferException("Failed to parse the message.")

        /** Truncated input. */
        @JvmStatic
        fun g() = InvalidProtocolBufferException("The input ended in the middle of a field.")
    }
}

object Utf8 {
    @JvmField
    val a = Processor()

    class Processor {
        /** Strict decode: malformed UTF-8 throws. */
        fun z(bytes: ByteArray, offset: Int, length: Int): String = try {
            Charsets.UTF_8.newDecoder()
                .onMalformedInput(CodingErrorAction.REPORT)
                .onUnmappableCharacter(CodingErrorAction.REPORT)
                .decode(ByteBuffer.wrap(bytes, offset, length)).toString()
        } catch (e: CharacterCodingException) {
            throw InvalidProtocolBufferException("Protocol message had invalid UTF-8.")
        }
    }
}

class UnknownFieldSetLite private constructor() {
    val tags = ArrayList<Int>()
    val values = ArrayList<Any?>()

    /** Stores a field. */
    fun d(tag: Int, value: Any?) {
        tags.add(tag)
        values.add(value)
    }

    companion object {
        @JvmStatic
        fun c() = UnknownFieldSetLite()
    }
}

interface Schema<T> {
    /** A new message. */
    fun c(): T

    /** Makes the message immutable. */
    fun d(message: T)

    /** Merges the bytes from position to end into the message. */
    fun g(message: T, data: ByteArray, position: Int, end: Int, registers: d_2)
}

interface ProtobufList<E> : MutableList<E>

class IntArrayList : ArrayList<Int>(), ProtobufList<Int> {
    fun g(value: Int) {
        add(value)
    }
}
