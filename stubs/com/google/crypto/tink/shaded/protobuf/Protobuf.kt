// Stand-in for the protobuf runtime's decoding types that were merged into ScheduleAlarmHelper (Tink keeps
// them package-private, so no served package has them): byte strings, errors, strict UTF-8, unknown
// fields, schemas and lists.
package com.google.crypto.tink.shaded.protobuf

import java.io.IOException
import java.nio.ByteBuffer
import java.nio.charset.CharacterCodingException
import java.nio.charset.CodingErrorAction

class ArrayDecoders private constructor() {
    /** Decode registers: a 32-bit value, a 64-bit value and an object. */
    class Registers {
        var int1: Int = 0
        var long1: Long = 0L
        var object1: Any? = null
    }
}

class ByteString private constructor(private val bytes: ByteArray) {
    fun size(): Int = bytes.size

    fun byteAt(index: Int): Byte = bytes[index]

    companion object {
        @JvmField
        val EMPTY = ByteString(ByteArray(0))

        /** A copy of length bytes from offset. */
        @JvmStatic
        fun copyFrom(bytes: ByteArray, offset: Int, length: Int): ByteString = ByteString(bytes.copyOfRange(offset, offset + length))
    }
}

class InvalidProtocolBufferException(message: String) : IOException(message) {
    companion object {
        @JvmStatic
        fun invalidTag() = InvalidProtocolBufferException("Protocol message contained an invalid tag.")

        @JvmStatic
        fun negativeSize() = InvalidProtocolBufferException("Protocol message claimed a negative size.")

        @JvmStatic
        fun parseFailure() = InvalidProtocolBufferException("Failed to parse the message.")

        @JvmStatic
        fun truncatedMessage() = InvalidProtocolBufferException("The input ended in the middle of a field.")
    }
}

object Utf8 {
    /** Strict decode: malformed UTF-8 throws. */
    @JvmStatic
    fun decodeUtf8(bytes: ByteArray, offset: Int, length: Int): String = try {
        Charsets.UTF_8.newDecoder()
            .onMalformedInput(CodingErrorAction.REPORT)
            .onUnmappableCharacter(CodingErrorAction.REPORT)
            .decode(ByteBuffer.wrap(bytes, offset, length)).toString()
    } catch (e: CharacterCodingException) {
        throw InvalidProtocolBufferException("Protocol message had invalid UTF-8.")
    }
}

class UnknownFieldSetLite private constructor() {
    val tags = ArrayList<Int>()
    val values = ArrayList<Any?>()

    fun storeField(tag: Int, value: Any?) {
        tags.add(tag)
        values.add(value)
    }

    companion object {
        @JvmStatic
        fun newInstance() = UnknownFieldSetLite()
    }
}

interface Schema<T> {
    fun newInstance(): T

    fun makeImmutable(message: T)

    /** Merges the bytes from position to end into the message. */
    fun mergeFrom(message: T, data: ByteArray, position: Int, end: Int, registers: ArrayDecoders.Registers)
}

interface ProtobufList<E> : MutableList<E>

class IntArrayList : ArrayList<Int>(), ProtobufList<Int> {
    fun addInt(value: Int) {
        add(value)
    }
}
