/*
 * Declares an abstract helper whose subclasses supply audio-focus callbacks, UTF-8 hooks and
 * various view and result members, and gives it a companion of static helpers. The static protobuf
 * readers decode varints, fixed-width values, length-prefixed bytes and strings, unknown fields
 * and nested or repeated messages from a byte array. They return the next read position and put
 * the decoded value in a shared Registers object. The scheduling path starts in
 * saveAndScheduleAlarms: it cancels request codes 100..1513 and saves the list as JSON under
 * "schedule_list". It then books start and end alarms through nextWeekdayMillis and scheduleOne,
 * and starts ScheduleForegroundService. loadSchedules reads that JSON back, and addHistoryEntry
 * keeps a capped send log in the same preferences file.
 */
package app.alarm

import widget.OrientationHelper

import handler.AlarmHandler

import player.EventSink

import io.flutter.embedding.engine.FlutterEngine

import android.app.Activity
import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.content.pm.ResolveInfo
import android.content.res.ColorStateList
import android.graphics.drawable.Drawable
import android.media.AudioManager
import android.os.Build
import android.os.Trace
import android.text.InputFilter
import android.text.method.TransformationMethod
import android.util.Log
import android.util.SparseArray
import android.util.TypedValue
import android.view.View

import com.google.crypto.tink.shaded.protobuf.ByteString
import com.google.crypto.tink.shaded.protobuf.InvalidProtocolBufferException
import com.google.crypto.tink.shaded.protobuf.IntArrayList
import com.google.crypto.tink.shaded.protobuf.ProtobufList
import com.google.crypto.tink.shaded.protobuf.Schema
import com.google.crypto.tink.shaded.protobuf.UnknownFieldSetLite
import com.google.crypto.tink.shaded.protobuf.Utf8
import com.google.crypto.tink.shaded.protobuf.ArrayDecoders.Registers
import com.melberex.optex.MainActivity
import com.melberex.optex.ScheduleForegroundService
import com.melberex.optex.ScheduledSmsReceiver

import callbacks.AudioOptions
import callbacks.SwitchState

import compat.ForegroundStarter

import audio.AudioContext

import activity.ResultContract

import recycler.LayoutManager
import recycler.LayoutParams
import recycler.RecyclerState

import media.ImageOnly
import media.SingleMimeType
import media.VideoOnly
import media.VisualMediaRequest

import result.ParsedResult

import io.flutter.plugin.common.MethodCall

import version.ParsedVersion

import io.flutter.plugins.GeneratedPluginRegistrant

import java.io.Closeable
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.io.Serializable
import java.lang.reflect.Field
import java.lang.reflect.InvocationTargetException
import java.lang.reflect.Method
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.regex.Pattern

import drawable.DrawableManager

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

import streams.ByteReader
import streams.ByteWriter

import res.ColorStateListCache
import res.ColorStateListEntry
import res.ColorStateListInflater
import res.ResourcesKey

/**
 * Only onAudioFocusChanged and isValidUtf8Range have bodies here. Both are built on abstract
 * members (focusLossCallback, focusGainedCallback, validateUtf8Range), so a subclass must
 * implement those for either to work.
 */
abstract class ScheduleAlarmHelper : AlarmHandler {

    /**
     * This default ignores both arguments and returns null for every input. Any other behaviour
     * has to come from a subclass override.
     */
    open fun getSynchronousResult(context: ResultContract, input: Intent): ParsedResult? = null

    // 오디오 포커스 변경: 일시 손실(true) / 손실(false) / 획득
    open fun onAudioFocusChanged(focusChange: Int) {
        // Other focus codes, such as LOSS_TRANSIENT_CAN_DUCK, are ignored.
        when (focusChange) {
            // The callback is fetched from focusLossCallback() again on every event rather than
            // stored. A subclass can therefore return a different callback between focus changes.
            AudioManager.AUDIOFOCUS_LOSS_TRANSIENT -> focusLossCallback().invoke(true)
            // A permanent loss goes to the same callback as a transient one, and only the Boolean
            // argument tells them apart.
            AudioManager.AUDIOFOCUS_LOSS -> focusLossCallback().invoke(false)
            // Gaining focus calls the no-argument callback from focusGainedCallback(), again
            // looked up per event.
            AudioManager.AUDIOFOCUS_GAIN -> focusGainedCallback().invoke()
        }
    }

    /**
     * validateUtf8Range returns 0 when the range is well-formed.
     */
    open fun isValidUtf8Range(buf: ByteArray, from: Int, count: Int): Boolean = validateUtf8Range(buf, from, count) == 0

    abstract fun encodeUtf8(input: String, out: ByteArray, offset: Int, length: Int): Int

    abstract fun currentAudioContext(): AudioContext

    abstract fun wrapFilters(filters: Array<InputFilter>): Array<InputFilter>

    abstract fun focusGainedCallback(): AudioOptions

    abstract fun focusLossCallback(): SwitchState

    abstract fun eventSink(): EventSink

    abstract fun reset()

    abstract fun isAvailable(): Boolean

    abstract fun isSupported(): Boolean

    abstract fun findView(id: Int): View

    abstract fun get(): Any

    abstract fun isDone(): Boolean

    abstract fun parseResult(intent: Intent, resultCode: Int): Any

    /**
     * isValidUtf8Range is the only caller shown, and it treats any nonzero return as an invalid
     * range.
     */
    abstract fun validateUtf8Range(bytes: ByteArray, offset: Int, limit: Int): Int

    abstract fun start()

    /**
     * The return type is ScheduleAlarmHelper, so calls can be chained, for example withCallback(a,
     * x).withCallback(b, y).
     */
    abstract fun withCallback(name: String, callback: SwitchState): ScheduleAlarmHelper

    abstract fun setEnabled(enabled: Boolean)

    abstract fun createIntent(context: ResultContract, input: Intent): Intent

    abstract fun updateAudioContext(audioContext: AudioContext)

    abstract fun setActive(active: Boolean)

    abstract fun refresh()

    abstract fun wrapTransformationMethod(method: TransformationMethod): TransformationMethod

    @Throws(IOException::class)
    abstract fun write(bytes: ByteArray, offset: Int, length: Int)

    abstract fun decodeUtf8(bytes: ByteArray, offset: Int, length: Int): String

    companion object {

        /**
         * An IntArray is widened element by element into a new LongArray; for example
         * intArrayOf(1, -2) gives longArrayOf(1L, -2L). A LongArray is returned as the same
         * instance, and any other Serializable yields null.
         */
        @JvmStatic
        fun toLongArray(value: Serializable): LongArray? = when (value) { is IntArray -> LongArray(value.size) { value[it].toLong() }; is LongArray -> value; else -> null }

        // --- Trace.isEnabled() / 구버전 Private API (reflection) ---

        @JvmField
        var traceTagApp: Long = 0

        /**
         * isTagEnabledMethod stays null until the reflective lookup in isTraceEnabled succeeds.
         * Its being non-null is the only signal that traceTagApp holds the looked-up tag.
         */
        @JvmField
        var isTagEnabledMethod: Method? = null

        @JvmField
        var beginSectionMethod: Method? = null

        @JvmField
        var endSectionMethod: Method? = null

        /**
         * Callers get one Boolean whatever the API level. The reflection path is only reached
         * below API 29.
         */
        @JvmStatic
        fun isTraceEnabled(): Boolean {
            // API 29+ has a public Trace.isEnabled; older versions need the hidden isTagEnabled
            // with TRACE_TAG_APP.
            if (Build.VERSION.SDK_INT >= 29) return Trace.isEnabled()
            try {
                // The null check gates the lookup. If getField succeeds but getMethod fails,
                // traceTagApp stays set and both lookups run again on the next call.
                if (isTagEnabledMethod == null) {
                    traceTagApp = Trace::class.java.getField("TRACE_TAG_APP").getLong(null)
                    isTagEnabledMethod = Trace::class.java.getMethod("isTagEnabled", java.lang.Long.TYPE)
                }
                // The lookup runs once and is cached in the statics. Any failure returns false
                // instead of throwing.
                return isTagEnabledMethod!!.invoke(null, traceTagApp) as Boolean
            } catch (e: Exception) {
                // When invoke itself wrapped an exception thrown by isTagEnabled,
                // logReflectionFailure rethrows it. In that case the exception leaves
                // isTraceEnabled instead of reaching the return false.
                logReflectionFailure("isTagEnabled", e)
                return false
            }
        }

        /**
         * Lookup and access failures are logged at verbose level. Failures thrown by the invoked
         * method are unwrapped and rethrown, so this method returns normally only in the first
         * case.
         */
        @JvmStatic
        fun logReflectionFailure(methodName: String, e: Exception) {
            // An InvocationTargetException means the invoked method itself threw, so its cause is
            // rethrown. Only lookup or access failures are logged.
            if (e is InvocationTargetException) {
                // The cause is unwrapped so callers see the original exception rather than the
                // reflection wrapper.
                val cause = e.cause
                if (cause is RuntimeException) throw cause
                // A checked exception or an Error as the cause is wrapped in a new
                // RuntimeException. A null cause gives a RuntimeException with a null cause.
                throw RuntimeException(cause)
            }
            Log.v("Trace", "Unable to call $methodName via reflection", e)
        }

        @JvmField
        var nameField: Field? = null

        @JvmField
        var nameFieldFetched = false

        @JvmField
        var sizeField: Field? = null

        @JvmField
        var sizeFieldFetched = false

        @JvmField
        var contextClass: Class<*>? = null

        @JvmField
        var contextClassFetched = false

        @JvmField
        var valueFieldCache: Field? = null

        @JvmField
        var valueFieldFetched = false

        // protobuf varint(32비트) 디코딩. 결과는 state.int1 에 저장
        @JvmStatic
        fun readVarint32(buffer: ByteArray, position: Int, state: Registers): Int {
            // Fast path for a single byte 0..127. Bytes are signed, so a set high bit reads as
            // negative.
            val next = position + 1
            // The byte is read as a signed Kotlin Byte. 0x05 reads as 5, while 0x80..0xFF read as
            // negative values and take the slow path.
            val b = buffer[position]
            if (b >= 0) {
                // Example: a buffer [0x05] at position 0 stores int1 = 5 and returns 1.
                state.int1 = b.toInt()
                return next
            }
            // The first byte is passed on as its signed value, and the slow path masks it with
            // 0x7f before using it.
            return readVarint32Slow(b.toInt(), buffer, next, state)
        }

        // 결과는 state.long1 에 저장
        @JvmStatic
        fun readVarint64(buffer: ByteArray, position: Int, state: Registers): Int {
            // Same contract as readVarint32, but the result goes to state.long1 and up to 64 bits
            // are kept.
            var index = position
            val first = buffer[index++].toLong()
            // A first byte of 0..127 is the whole value, so the method returns position + 1.
            if (first >= 0) {
                state.long1 = first
                return index
            }
            // At least two bytes are read before the loop, because the first byte had its
            // continuation bit set.
            var b = buffer[index++]
            // first and 0x7f drops the continuation bit of byte 0. Each later byte adds 7 more
            // bits. The loop has no byte-count limit.
            var result = (first and 0x7fL) or ((b.toInt() and 0x7f).toLong() shl 7)
            var shift = 7
            // Each byte with its high bit set adds another 7-bit group at shift 14, 21 and so on.
            // Bits shifted past 63 are lost.
            while (b < 0) {
                b = buffer[index++]
                shift += 7
                result = result or ((b.toInt() and 0x7f).toLong() shl shift)
            }
            state.long1 = result
            return index
        }

        /**
         * firstByte is the already-consumed first byte, and position points just after it. The
         * method unrolls up to four more reads, each adding 7 bits.
         */
        @JvmStatic
        fun readVarint32Slow(firstByte: Int, buffer: ByteArray, position: Int, state: Registers): Int {
            var index = position
            // Masking with 0x7f drops the continuation bit and the sign extension of the byte.
            var result = firstByte and 0x7f
            var b = buffer[index++].toInt()
            if (b >= 0) {
                // Worked example: first byte 0xAC (-84) and next byte 0x02 give 44 or (2 shl 7) =
                // 300, and the returned index is one past the 0x02.
                state.int1 = result or (b shl 7)
                return index
            }
            result = result or (b and 0x7f shl 7)
            b = buffer[index++].toInt()
            if (b >= 0) {
                state.int1 = result or (b shl 14)
                return index
            }
            result = result or (b and 0x7f shl 14)
            b = buffer[index++].toInt()
            if (b >= 0) {
                state.int1 = result or (b shl 21)
                return index
            }
            result = result or (b and 0x7f shl 21)
            b = buffer[index++].toInt()
            if (b >= 0) {
                // At shift 28 only the low 4 bits of the fifth byte fit into an Int, and higher
                // bits fall off. That is how a long encoding of a negative int32 still yields its
                // low 32 bits.
                state.int1 = result or (b shl 28)
                return index
            }
            // The infix operators apply left to right, so this is (b and 0x7f) shl 28, matching
            // the earlier steps.
            result = result or (b and 0x7f shl 28)
            // 남은 연속 바이트는 건너뜀
            while (buffer[index++] < 0) {
            }
            // int1 keeps only the bits gathered from the first five bytes. Any continuation bytes
            // skipped after them do not change it.
            state.int1 = result
            return index
        }

        /**
         * Little-endian: bytes 01 00 00 00 → 1, and FF FF FF FF → -1.
         */
        @JvmStatic
        fun readFixed32(buffer: ByteArray, position: Int): Int = (buffer[position].toInt() and 0xFF) or (buffer[position + 1].toInt() and 0xFF shl 8) or (buffer[position + 2].toInt() and 0xFF shl 16) or (buffer[position + 3].toInt() and 0xFF shl 24)

        /**
         * Eight bytes are read little-endian. Each byte is masked with 0xFF before shifting so its
         * sign does not spread into higher bits; for example 01 00 00 00 00 00 00 00 gives 1L. The
         * caller must advance the position by 8 itself.
         */
        @JvmStatic
        fun readFixed64(buffer: ByteArray, position: Int): Long = buffer[position].toLong() and 0xFFL or (buffer[position + 1].toLong() and 0xFFL shl 8) or (buffer[position + 2].toLong() and 0xFFL shl 16) or (buffer[position + 3].toLong() and 0xFFL shl 24) or (buffer[position + 4].toLong() and 0xFFL shl 32) or (buffer[position + 5].toLong() and 0xFFL shl 40) or (buffer[position + 6].toLong() and 0xFFL shl 48) or (buffer[position + 7].toLong() and 0xFFL shl 56)

        /**
         * The varint length prefix is read first. A negative length throws negativeSize, and a
         * length larger than the bytes left after the prefix throws truncatedMessage. Zero stores
         * the shared ByteString.EMPTY. Example: 03 61 62 63 at 0 stores the three bytes and
         * returns 4.
         */
        @Throws(InvalidProtocolBufferException::class)
        @JvmStatic
        fun readBytes(buffer: ByteArray, position: Int, state: Registers): Int { val pos = readVarint32(buffer, position, state); val length = state.int1; if (length < 0) throw InvalidProtocolBufferException.negativeSize(); if (length > buffer.size - pos) throw InvalidProtocolBufferException.truncatedMessage(); if (length == 0) { state.object1 = ByteString.EMPTY; return pos }; state.object1 = ByteString.copyFrom(buffer, pos, length); return pos + length }

        /**
         * Same prefix handling as readBytes, but the payload is decoded with Utf8.decodeUtf8
         * instead of the String constructor. A zero length stores "" without calling the decoder.
         */
        @Throws(InvalidProtocolBufferException::class)
        @JvmStatic
        fun readStringRequireUtf8(buffer: ByteArray, position: Int, state: Registers): Int { val pos = readVarint32(buffer, position, state); val length = state.int1; if (length < 0) throw InvalidProtocolBufferException.negativeSize(); if (length == 0) { state.object1 = ""; return pos }; state.object1 = Utf8.decodeUtf8(buffer, pos, length); return pos + length }

        /**
         * The java String constructor with UTF_8 replaces malformed byte sequences with U+FFFD
         * instead of throwing. Invalid text is therefore accepted here.
         */
        @Throws(InvalidProtocolBufferException::class)
        @JvmStatic
        fun readStringUtf8(buffer: ByteArray, position: Int, state: Registers): Int { val pos = readVarint32(buffer, position, state); val length = state.int1; if (length < 0) throw InvalidProtocolBufferException.negativeSize(); if (length == 0) { state.object1 = ""; return pos }; state.object1 = String(buffer, pos, length, Charsets.UTF_8); return pos + length }

        // 캐시 조회 → XML 인플레이트 → 프레임워크 순으로 ColorStateList 를 얻음
        @JvmStatic
        fun loadColorStateList(context: Context, resId: Int): ColorStateList? {
            // The cached lookup happens first, and only a miss or a stale entry leads to
            // inflation.
            val resources = context.resources
            val theme = context.theme
            // Cache entries are grouped per Resources and Theme pair, and within a group they are
            // keyed by resource id.
            val key = ResourcesKey(resources, theme)
            var cached: ColorStateList? = null
            // The same lock guards this lookup and the later insertion. The slow inflation between
            // them runs unlocked, so two threads may both inflate the same id.
            synchronized(ColorStateListCache.lock) {
                val entries = ColorStateListCache.cache[key]
                if (entries != null && entries.size() > 0) {
                    val entry = entries.get(resId)
                    if (entry != null) {
                        // A cached entry is reused only for the same configuration and theme hash
                        // (0 when there is no theme). Otherwise it is evicted and reloaded.
                        if (entry.configuration == resources.configuration &&
                            (theme == null && entry.themeHash == 0 || theme != null && entry.themeHash == theme.hashCode())
                        ) {
                            cached = entry.colorStateList
                        } else {
                            // A stale entry is removed inside the lock, so the code below reloads
                            // the list and appends a fresh entry.
                            entries.remove(resId)
                        }
                    }
                }
            }
            // Cache hits return here and never touch the TypedValue or the XML parser.
            if (cached != null) return cached
            val typedValues = ColorStateListCache.typedValueCache
            // One TypedValue is kept per thread and reused across calls.
            var value = typedValues.get()
            if (value == null) {
                value = TypedValue()
                typedValues.set(value)
            }
            // Passing true as resolveRefs follows references through to the final value, so type
            // describes the target resource.
            resources.getValue(resId, value, true)
            var list: ColorStateList? = null
            val type = value.type
            // Plain color values skip XML inflation and go straight to the framework. Inflation
            // failures also fall back to it and are not cached.
            if (type < TypedValue.TYPE_FIRST_COLOR_INT || type > TypedValue.TYPE_LAST_COLOR_INT) {
                // getXml is only reached for non-color-int values, because a literal color has no
                // XML to parse.
                val xml = resources.getXml(resId)
                try {
                    // The theme is passed to the inflater so themed attributes in the XML can
                    // resolve.
                    list = ColorStateListInflater.inflate(resources, xml, theme)
                } catch (e: Exception) {
                    Log.w("ResourcesCompat", "Failed to inflate ColorStateList, leaving it to the framework", e)
                }
            }
            if (list != null) {
                // Only successfully inflated lists are cached. The framework fallback result is
                // returned without being stored.
                synchronized(ColorStateListCache.lock) {
                    val cache = ColorStateListCache.cache
                    var entries = cache[key]
                    if (entries == null) {
                        entries = SparseArray()
                        cache[key] = entries
                    }
                    // The entry records the current configuration and theme so the staleness check
                    // above can compare against them on later calls.
                    entries.append(resId, ColorStateListEntry(list, key.resources.configuration, theme))
                }
            } else {
                // This fallback covers both literal color ints and failed inflation.
                list = resources.getColorStateList(resId, theme)
            }
            return list
        }

        /**
         * The call delegates entirely to the DrawableManager singleton and adds nothing.
         */
        @JvmStatic
        fun loadDrawable(context: Context, resId: Int): Drawable? = DrawableManager.get().getDrawable(context, resId)

        /**
         * One attribute is read from the framework style Animation_Activity. The result is -1 when
         * that style does not define it, and the TypedArray is recycled before returning.
         */
        @JvmStatic
        fun resolveResourceIdFromAttr(context: Context, value: Int): Int { val array = context.obtainStyledAttributes(android.R.style.Animation_Activity, intArrayOf(value)); val resourceId = array.getResourceId(0, -1); array.recycle(); return resourceId }

        /**
         * Each of the six arguments is required. A missing or null value throws
         * IllegalStateException naming its key, and the earlier keys are checked first.
         */
        @JvmStatic
        fun audioContextFromMap(call: MethodCall): AudioContext { val isSpeakerphoneOn = call.argument<Boolean>("isSpeakerphoneOn") ?: error("isSpeakerphoneOn is required"); val stayAwake = call.argument<Boolean>("stayAwake") ?: error("stayAwake is required"); val contentType = call.argument<Int>("contentType") ?: error("contentType is required"); val usageType = call.argument<Int>("usageType") ?: error("usageType is required"); val audioFocus = call.argument<Int>("audioFocus") ?: error("audioFocus is required"); val audioMode = call.argument<Int>("audioMode") ?: error("audioMode is required"); return AudioContext(isSpeakerphoneOn, stayAwake, contentType, usageType, audioFocus, audioMode) }

        /**
         * The regex needs all three numeric parts because its groups are not optional.
         * "1.2.3-beta" gives (1, 2, 3, "beta"), "1.2.3" gives suffix "", and "1.2" gives null. A
         * part too large for Int makes toInt throw NumberFormatException.
         */
        @JvmStatic
        fun parseVersion(v: String?): ParsedVersion? { if (v.isNullOrBlank()) return null; val m = Pattern.compile("(\\d+)(?:\\.(\\d+))(?:\\.(\\d+))(?:-(.+))?").matcher(v); return if (!m.matches()) null else ParsedVersion((m.group(1) ?: return null).toInt(), (m.group(2) ?: return null).toInt(), (m.group(3) ?: return null).toInt(), m.group(4) ?: "") }

        @JvmStatic
        fun isUtf8LeadFirst(b: Byte): Boolean = b > -65

        @JvmStatic
        fun isUtf8LeadSecond(b: Byte): Boolean = b > -65

        /**
         * This copies in 8 KB chunks until read returns -1. Neither stream is closed or flushed
         * here, and a read of 0 bytes simply loops again.
         */
        @Throws(IOException::class)
        @JvmStatic
        fun copyStreamFully(input: InputStream, output: OutputStream) { val buffer = ByteArray(8192); while (true) { val n = input.read(buffer); if (n == -1) break; output.write(buffer, 0, n) } }

        /**
         * Every read must return exactly the amount asked for, otherwise an IOException is thrown
         * after earlier chunks were already written. Example: 10000 bytes are copied as 8192 then
         * 1808. A numBytes of zero or less copies nothing.
         */
        @Throws(IOException::class)
        @JvmStatic
        fun copyBytes(input: ByteReader, output: ByteWriter, numBytes: Int) { var remaining = numBytes; val buffer = ByteArray(8192); while (remaining > 0) { val toRead = Math.min(remaining, buffer.size); val read = input.read(buffer, 0, toRead); if (read != toRead) throw IOException("Failed to copy the given amount of bytes from the inputstream to the output stream."); remaining -= read; output.write(buffer, 0, read) } }

        @JvmStatic
        fun closeQuietly(closeable: Closeable?) {
            // A null argument is a no-op.
            if (closeable != null) {
                try {
                    closeable.close()
                } catch (e: RuntimeException) {
                    // Runtime exceptions still propagate; only checked exceptions from close() are
                    // swallowed.
                    throw e
                } catch (e: Exception) {
                }
            }
        }

        // wire type 별로 알 수 없는 필드를 읽어 unknownFieldSetLite 에 저장
        @Throws(InvalidProtocolBufferException::class)
        @JvmStatic
        fun parseUnknownField(tag: Int, buffer: ByteArray, position: Int, end: Int, unknownFieldSetLite: UnknownFieldSetLite, state: Registers): Int { if (tag ushr 3 == 0) throw InvalidProtocolBufferException.invalidTag(); var pos = position; val fieldType = tag and 7; when (fieldType) { 0 -> { val newPos = readVarint64(buffer, pos, state); unknownFieldSetLite.storeField(tag, state.long1); return newPos }; 1 -> { val value = readFixed64(buffer, pos); pos += 8; unknownFieldSetLite.storeField(tag, value); return pos }; 2 -> { val newPos = readVarint32(buffer, pos, state); val length = state.int1; if (length < 0) throw InvalidProtocolBufferException.negativeSize(); if (length > buffer.size - newPos) throw InvalidProtocolBufferException.truncatedMessage(); if (length == 0) { unknownFieldSetLite.storeField(tag, ByteString.EMPTY) } else { unknownFieldSetLite.storeField(tag, ByteString.copyFrom(buffer, newPos, length)) }; return newPos + length }; 3 -> { val myFields = UnknownFieldSetLite.newInstance(); val endGroupTag = (tag and 7.inv()) or 4; var cursor = pos; var ourTag = 0; while (cursor < end) { cursor = readVarint32(buffer, cursor, state); ourTag = state.int1; if (ourTag == endGroupTag) break; cursor = parseUnknownField(ourTag, buffer, cursor, end, myFields, state) }; if (cursor > end || ourTag != endGroupTag) throw InvalidProtocolBufferException.parseFailure(); unknownFieldSetLite.storeField(tag, myFields); return cursor }; 5 -> { val value = readFixed32(buffer, pos); pos += 4; unknownFieldSetLite.storeField(tag, value); return pos }; else -> throw InvalidProtocolBufferException.invalidTag() } }

        /**
         * The length prefix is decoded inline with a one-byte fast path. It is checked against
         * limit rather than the array size. The target is filled from [pos, end) by
         * schema.mergeFrom and left in object1. Example: prefix 0x05 gives end = position + 6.
         */
        @Throws(InvalidProtocolBufferException::class)
        @JvmStatic
        fun parseMessageField(target: Any, schema: Schema<Any>, buffer: ByteArray, position: Int, limit: Int, state: Registers): Int { var pos = position + 1; var length = buffer[position].toInt(); if (length < 0) { pos = readVarint32Slow(length, buffer, pos, state); length = state.int1 }; if (length < 0 || length > limit - pos) throw InvalidProtocolBufferException.truncatedMessage(); val end = pos + length; schema.mergeFrom(target, buffer, pos, end, state); state.object1 = target; return end }

        /**
         * Quotes, backslash and common control bytes get C-style escapes, and printable ASCII
         * 32..126 is copied unchanged. Every other byte becomes a backslash and three octal
         * digits, for example 0x00 gives \000 and 0xFF (byteAt gives -1) gives \377.
         */
        @JvmStatic
        fun escapeBytes(input: androidx.datastore.preferences.protobuf.ByteString): String { val sb = StringBuilder(input.size()); for (i in 0 until input.size()) when (val b = input.byteAt(i).toInt()) { 34 -> sb.append("\\\""); 39 -> sb.append("\\'"); 92 -> sb.append("\\\\"); 10 -> sb.append("\\n"); 13 -> sb.append("\\r"); 9 -> sb.append("\\t"); 11 -> sb.append("\\v"); 12 -> sb.append("\\f"); 7 -> sb.append("\\a"); 8 -> sb.append("\\b"); else -> if (b >= 32 && b <= 126) { sb.append(b.toChar()) } else { sb.append('\\'); sb.append((48 + ((b ushr 6) and 3)).toChar()); sb.append((48 + ((b ushr 3) and 7)).toChar()); sb.append((48 + (b and 7)).toChar()) } }; return sb.toString() }

        /**
         * The first message's length prefix is expected at pos. Each following element must be
         * preceded by the same tag. On a different tag the method returns the position before that
         * tag, so the caller can read it again. Every message is made immutable before it is
         * added.
         */
        @Throws(InvalidProtocolBufferException::class)
        @JvmStatic
        fun parseRepeatedMessage(schema: Schema<Any>, tag: Int, data: ByteArray, pos: Int, limit: Int, target: ProtobufList<Any>, state: Registers): Int { val msg = schema.newInstance(); val tempPos = parseMessageField(msg, schema, data, pos, limit, state); schema.makeImmutable(msg); state.object1 = msg; target.add(msg); var cur = tempPos; while (cur < limit) { val tempPos2 = readVarint32(data, cur, state); if (tag != state.int1) break; val msg2 = schema.newInstance(); cur = parseMessageField(msg2, schema, data, tempPos2, limit, state); schema.makeImmutable(msg2); state.object1 = msg2; target.add(msg2) }; return cur }

        /**
         * target must really be an IntArrayList, or the cast throws. Example: tag 0x08 over 08 01
         * 08 02 10 05 with pos 1 adds [1, 2] and returns 4, the index of the 0x10 tag.
         */
        @JvmStatic
        fun decodeRepeatedVarint32(tag: Int, data: ByteArray, pos: Int, limit: Int, target: ProtobufList<*>, state: Registers): Int { val list = target as IntArrayList; var i = readVarint32(data, pos, state); list.addInt(state.int1); while (i < limit) { val pos2 = readVarint32(data, i, state); if (tag != state.int1) return i; i = readVarint32(data, pos2, state); list.addInt(state.int1) }; return i }

        /**
         * This applies the same escaping as escapeBytes but to the Tink-shaded ByteString type.
         * For example, the bytes a"b become a\"b.
         */
        @JvmStatic
        fun escapeByteString(bytes: ByteString): String { val sb = StringBuilder(bytes.size()); for (i in 0 until bytes.size()) when (val b = bytes.byteAt(i).toInt()) { 34 -> sb.append("\\\""); 39 -> sb.append("\\'"); 92 -> sb.append("\\\\"); 10 -> sb.append("\\n"); 13 -> sb.append("\\r"); 9 -> sb.append("\\t"); 11 -> sb.append("\\v"); 12 -> sb.append("\\f"); 7 -> sb.append("\\a"); 8 -> sb.append("\\b"); else -> if (b >= 32 && b <= 126) { sb.append(b.toChar()) } else { sb.append('\\'); sb.append((48 + ((b ushr 6) and 3)).toChar()); sb.append((48 + ((b ushr 3) and 7)).toChar()); sb.append((48 + (b and 7)).toChar()) } }; return sb.toString() }

        /**
         * The when has no else branch. Any new kind of VisualMediaRequest needs a branch here
         * before this compiles.
         */
        @JvmStatic
        fun mimeTypeOf(request: VisualMediaRequest): String? = when (request) { is ImageOnly -> "image/*"; is VideoOnly -> "video/*"; is SingleMimeType -> request.mimeType }

        /**
         * The value comes first in the parameter list but is printed last; for example (5, "Bad
         * input") gives "Bad input value: 5".
         */
        @JvmStatic
        fun formatValueMessage(value: Any, defaultMessage: String): String = "${defaultMessage} value: $value"

        /**
         * Only system-installed activities that accept the default category are matched. The
         * result is null when none handles the action.
         */
        @JvmStatic
        fun resolvePickImagesActivity(context: Activity): ResolveInfo? = context.packageManager.resolveActivity(Intent("androidx.activity.result.contract.action.PICK_IMAGES"), PackageManager.MATCH_DEFAULT_ONLY or PackageManager.MATCH_SYSTEM_ONLY)

        /**
         * The cut is at 127 UTF-16 chars, so a surrogate pair spanning indexes 126 and 127 can be
         * split in half.
         */
        @JvmStatic
        public fun truncateTo127Chars(input: String): String = if (input.length <= 127) { input } else input.substring(0, 127)

        /**
         * Matches do not overlap, so "fooBar" gives "FOO_BAR" but "ABC" gives "A_BC", and "a b c"
         * gives "A_B C". uppercase() is locale-independent.
         */
        @JvmStatic
        fun toScreamingSnakeCase(input: String): String { val snake = Pattern.compile("(.)(\\p{Upper})").matcher(input).replaceAll("$1_$2"); return Pattern.compile("(.) (.)").matcher(snake).replaceAll("$1_$2").uppercase() }

        // JSON 에 넣을 수 있는 값으로 변환. 변환할 수 없으면 null
        @JvmStatic
        fun toJsonValue(value: Any?): Any? {
            // null becomes JSONObject.NULL. The method returns null only when a value cannot be
            // converted.
            if (value == null) return JSONObject.NULL
            // Values that are already JSON types, including JSONObject.NULL, are returned as the
            // same instance.
            if (value is JSONArray || value is JSONObject || value == JSONObject.NULL) return value
            try {
                when {
                    // Collection elements are converted recursively. An element that cannot be
                    // converted is put into the array as null rather than failing the whole
                    // collection.
                    value is Collection<*> -> {
                        val array = JSONArray()
                        value.forEach { array.put(toJsonValue(it)) }
                        return array
                    }
                    // Reflection covers primitive arrays such as IntArray as well as object
                    // arrays.
                    value.javaClass.isArray -> {
                        val array = JSONArray()
                        val length = java.lang.reflect.Array.getLength(value)
                        for (i in 0 until length) {
                            array.put(toJsonValue(java.lang.reflect.Array.get(value, i)))
                        }
                        return array
                    }
                    // Map values are converted recursively under their String keys.
                    value is Map<*, *> -> {
                        val jsonObject = JSONObject()
                        for ((entryKey, entryValue) in value) {
                            // A non-String key throws ClassCastException, which is caught and
                            // makes the whole result null.
                            jsonObject.put(entryKey as String, toJsonValue(entryValue))
                        }
                        return jsonObject
                    }
                    // Boxed primitives pass through unchanged, including Char, which is stored as
                    // a Character.
                    value is Boolean || value is Byte || value is Char || value is Double || value is Float || value is Int || value is Long || value is Short -> return value
                    value is String -> return value
                    // Other java.* objects, such as Date or BigDecimal, are stored as their
                    // toString().
                    value.javaClass.`package`.name.startsWith("java.") -> return value.toString()
                }
            } catch (e: Exception) {
            }
            // Any other object, for example an instance of an app class, ends here as null, as
            // does any exception caught above.
            return null
        }

        @JvmStatic
        fun registerGeneratedPlugins(engine: FlutterEngine) {
            // registerWith(FlutterEngine) is found by reflection at run time. A missing class or
            // method, or an exception thrown during registration, is logged below and not
            // rethrown.
            try {
                GeneratedPluginRegistrant::class.java.getDeclaredMethod("registerWith", FlutterEngine::class.java).invoke(null, engine)
            } catch (e: Exception) {
                // The engine's toString() goes into the message, and the exception is logged
                // separately just after.
                Log.e(
                    "GeneratedPluginsRegister",
                    "Tried to automatically register plugins with FlutterEngine ($engine) but could not find or invoke the GeneratedPluginRegistrant."
                )
                Log.e("GeneratedPluginsRegister", "Received exception while registering", e)
            }
        }

        // 스크롤바 길이 계산 (smooth 가 아닐 때는 지원되지 않음)
        @JvmStatic
        fun computeScrollExtent(state: RecyclerState, orientation: OrientationHelper, startChild: View?, endChild: View?, layoutManager: LayoutManager, smoothScrollbarEnabled: Boolean): Int {
            // The result is 0 when the layout has no children, the adapter has no items, or either
            // edge view is null.
            if (layoutManager.childCount != 0 && state.itemCount != 0 && startChild != null && endChild != null) {
                if (!smoothScrollbarEnabled) {
                    startChild.layoutParams as LayoutParams
                    throw NullPointerException()
                }
                // Example: a start child at 40 and an end child ending at 1300 with totalSpace
                // 1000 give min(1000, 1260) = 1000.
                val extend = orientation.getDecoratedEnd(endChild) - orientation.getDecoratedStart(startChild)
                return Math.min(orientation.totalSpace, extend)
            }
            return 0
        }

        // 스크롤 범위 계산 (smooth 일 때는 지원되지 않음)
        @JvmStatic
        fun computeScrollRange(state: RecyclerState, orientation: OrientationHelper, startChild: View?, endChild: View?, layoutManager: LayoutManager, smoothScrollbarEnabled: Boolean): Int {
            // Same empty and null guards as computeScrollExtent, returning 0.
            if (layoutManager.childCount != 0 && state.itemCount != 0 && startChild != null && endChild != null) {
                if (smoothScrollbarEnabled) {
                    orientation.getDecoratedEnd(endChild)
                    orientation.getDecoratedStart(startChild)
                    startChild.layoutParams as LayoutParams
                    throw NullPointerException()
                }
                // The range is the plain item count; for example 50 items give 50.
                return state.itemCount
            }
            return 0
        }

        /** SharedPreferences 에 저장된 스케줄 목록을 읽음. 없거나 파싱 실패 시 빈 리스트. */
        @JvmStatic
        fun loadSchedules(context: Context): List<Map<String, Any>> {
            // A missing key returns null here, so a schedule that was never saved gives an empty
            // list without logging an error.
            val json = context.getSharedPreferences("scheduled_sms_prefs", Context.MODE_PRIVATE).getString("schedule_list", null)
            if (json != null) {
                try {
                    // Any parse error discards the whole list, not just the bad entry. Non-numeric
                    // weekDays items become 0.
                    val array = JSONArray(json)
                    val length = array.length()
                    val list = ArrayList<Map<String, Any>>(length)
                    for (i in 0 until length) {
                        // getJSONObject throws for an element that is not an object, which reaches
                        // the catch below.
                        val obj = array.getJSONObject(i)
                        val weekDays = ArrayList<Int>()
                        // optJSONArray returns null for a missing or non-array weekDays, which
                        // leaves an empty day list.
                        val weekDaysArray = obj.optJSONArray("weekDays")
                        if (weekDaysArray != null) {
                            for (j in 0 until weekDaysArray.length()) {
                                weekDays.add(weekDaysArray.optInt(j, 0))
                            }
                        }
                        // The defaults differ per key: endCommandType falls back to 1, while
                        // repeatWeekly and isEnabled fall back to true. The others fall back to 0
                        // or "".
                        list.add(
                            mapOf(
                                "id" to obj.optString("id", ""),
                                "phone" to obj.optString("phone", ""),
                                "password" to obj.optString("password", ""),
                                "simId" to obj.optInt("simId", 0),
                                "weekDays" to weekDays,
                                "startHour" to obj.optInt("startHour", 0),
                                "startMinute" to obj.optInt("startMinute", 0),
                                "endHour" to obj.optInt("endHour", 0),
                                "endMinute" to obj.optInt("endMinute", 0),
                                "startSecond" to obj.optInt("startSecond", 0),
                                "endSecond" to obj.optInt("endSecond", 0),
                                "startCommandType" to obj.optInt("startCommandType", 0),
                                "endCommandType" to obj.optInt("endCommandType", 1),
                                "repeatWeekly" to obj.optBoolean("repeatWeekly", true),
                                "isEnabled" to obj.optBoolean("isEnabled", true)
                            )
                        )
                    }
                    // The list is logged and returned only after every element parsed without an
                    // exception.
                    Log.d("ScheduleAlarmHelper", "loadSchedules: loaded ${list.size} entry(ies)")
                    return list
                } catch (e: Exception) {
                    Log.e("ScheduleAlarmHelper", "loadSchedules error: ${e.message}")
                    return emptyList()
                }
            }
            return emptyList()
        }

        /** 발송 이력을 추가. 최근 100건만 유지. */
        @JvmStatic
        @Throws(JSONException::class)
        fun addHistoryEntry(context: Context, phone: String, commandType: Int, hour: Int, minute: Int) {
            // The history lives in the same preferences file as "schedule_list", under its own
            // key.
            val prefs = context.getSharedPreferences("scheduled_sms_prefs", Context.MODE_PRIVATE)
            val json = prefs.getString("schedule_history", null)
            // A stored value that is not valid JSON throws JSONException to the caller instead of
            // starting a fresh history.
            val history = if (json != null && !json.isBlank()) JSONArray(json) else JSONArray()
            val entry = JSONObject()
            // The timestamp is wall-clock time, so it follows changes to the device clock.
            entry.put("sentAtMillis", System.currentTimeMillis())
            entry.put("phone", phone)
            entry.put("commandType", commandType)
            entry.put("hour", hour)
            entry.put("minute", minute)
            history.put(entry)
            // The oldest entries sit at index 0 because new ones are appended, so this keeps the
            // newest 100.
            while (history.length() > 100) {
                // Each call appends one entry, so normally only one removal happens. The loop also
                // trims a stored history that is already longer than 100.
                history.remove(0)
            }
            // apply() writes asynchronously, and concurrent callers can read the same old history
            // and overwrite each other's entry.
            prefs.edit().putString("schedule_history", history.toString()).apply()
            Log.d("ScheduleAlarmHelper", "addHistoryEntry: phone=$phone commandType=$commandType $hour:$minute")
        }

        /** 지정 요일(1~7)·시각의 다음 발생 시각(millis). 이미 지났으면 7일 뒤. */
        @JvmStatic
        fun nextWeekdayMillis(weekday: Int, hour: Int, minute: Int, second: Int): Long {
            // The search starts from the current time in the default time zone.
            val calendar = Calendar.getInstance()
            // weekday(1~7)를 Calendar.DAY_OF_WEEK 값으로 변환
            val dayOfWeek = if (weekday == 1) 7 else if (weekday == 2) 1 else weekday - 1
            // The time of day is set before the day loop, so adding days keeps it fixed.
            calendar.set(Calendar.HOUR_OF_DAY, hour)
            calendar.set(Calendar.MINUTE, minute)
            // Only the upper bound is capped. A negative second is passed to the lenient Calendar,
            // which rolls back into the previous minute.
            calendar.set(Calendar.SECOND, second.coerceAtMost(59))
            calendar.set(Calendar.MILLISECOND, 0)
            // For weekday 1..7 this loop runs at most six times.
            while (calendar.get(Calendar.DAY_OF_WEEK) != dayOfWeek) {
                calendar.add(Calendar.DATE, 1)
            }
            // Only today's date can already be past, because the loop moves forward at most 6
            // days. A time equal to now also counts as past.
            if (calendar.timeInMillis <= System.currentTimeMillis()) {
                // Example: if it is Monday 10:00 and the target is weekday 3 at 09:00, today's
                // 09:00 has passed, so next Monday 09:00 is returned. A target of 11:00 returns
                // today at 11:00.
                calendar.add(Calendar.DATE, 7)
            }
            return calendar.timeInMillis
        }

        /** 지정 요일(1~7)·시각을 찾은 뒤 항상 7일을 더한 시각(millis). */
        @JvmStatic
        fun followingWeekMillis(weekday: Int, hour: Int, minute: Int, second: Int): Long {
            // Example: on Monday at 08:00, weekday 3 at 09:00 finds today's 09:00 and then returns
            // next Monday 09:00, even though today's slot is still ahead.
            val calendar = Calendar.getInstance()
            // Mapping: 1 → 7 (SATURDAY), 2 → 1 (SUNDAY), 3 → 2 (MONDAY) … 7 → 6 (FRIDAY).
            val dayOfWeek = if (weekday == 1) 7 else if (weekday == 2) 1 else weekday - 1
            calendar.set(Calendar.HOUR_OF_DAY, hour)
            calendar.set(Calendar.MINUTE, minute)
            calendar.set(Calendar.SECOND, second.coerceAtMost(59))
            calendar.set(Calendar.MILLISECOND, 0)
            while (calendar.get(Calendar.DAY_OF_WEEK) != dayOfWeek) {
                calendar.add(Calendar.DATE, 1)
            }
            // Unlike nextWeekdayMillis, 7 days are added even when the found day is still in the
            // future.
            calendar.add(Calendar.DATE, 7)
            // The result is always seven days after the first matching day, at least six days in
            // the future.
            return calendar.timeInMillis
        }

        /** scheduleData로 알람 취소 후 재등록. 빈 리스트면 취소만 하고 포그라운드 서비스 중지. */
        @JvmStatic
        @Throws(JSONException::class)
        fun saveAndScheduleAlarms(context: Context, scheduleData: List<Map<String, Any?>>) {
            // Cancelling happens first and does not depend on the list, so an empty list still
            // clears every booked alarm.
            Log.d("ScheduleAlarmHelper", "scheduleAlarms: entry count=${scheduleData.size}")
            val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
            // 스케줄 알람 취소 (requestCode 100~1513)
            for (requestCode in 100 until 1514) {
                // The action and receiver must match what scheduleOne builds so the PendingIntent
                // matches. The alarmId extra takes no part in that matching.
                val intent = Intent(context, ScheduledSmsReceiver::class.java)
                    .setAction("com.melberex.optex.SCHEDULED_SMS").putExtra("alarmId", requestCode)
                alarmManager.cancel(PendingIntent.getBroadcast(context, requestCode, intent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE))
            }
            Log.d("ScheduleAlarmHelper", "cancelAllAlarms: cancelled requestCodes 100..1513")
            // An empty list deletes the saved schedules and stops the service, with no history
            // change.
            if (scheduleData.isEmpty()) {
                context.getSharedPreferences("scheduled_sms_prefs", Context.MODE_PRIVATE).edit().remove("schedule_list").apply()
                context.stopService(Intent(context, ScheduleForegroundService::class.java))
                Log.d("ScheduleAlarmHelper", "scheduleAlarms: empty list, cleared prefs, stopped foreground service")
                return
            }
            val prefs = context.getSharedPreferences("scheduled_sms_prefs", Context.MODE_PRIVATE)
            val arr = JSONArray()
            for (e in scheduleData) {
                val obj = JSONObject()
                // toString() is used so a numeric id is kept as text.
                obj.put("id", e["id"]?.toString() ?: "")
                obj.put("phone", e["phone"]?.toString() ?: "")
                obj.put("password", e["password"]?.toString() ?: "")
                // Any Number is truncated to Int, so 1.9 becomes 1. A non-numeric value falls back
                // to 0.
                obj.put("simId", (e["simId"] as? Number)?.toInt() ?: 0)
                val weekDays = e["weekDays"] as? List<*>
                // Non-numeric day values are dropped from the saved copy instead of becoming 0.
                obj.put("weekDays", JSONArray(weekDays?.mapNotNull { (it as? Number)?.toInt() } ?: emptyList<Int>()))
                obj.put("startHour", (e["startHour"] as? Number)?.toInt() ?: 0)
                obj.put("startMinute", (e["startMinute"] as? Number)?.toInt() ?: 0)
                obj.put("endHour", (e["endHour"] as? Number)?.toInt() ?: 0)
                obj.put("endMinute", (e["endMinute"] as? Number)?.toInt() ?: 0)
                obj.put("startSecond", (e["startSecond"] as? Number)?.toInt() ?: 0)
                obj.put("endSecond", (e["endSecond"] as? Number)?.toInt() ?: 0)
                obj.put("startCommandType", (e["startCommandType"] as? Number)?.toInt() ?: 0)
                // endCommandType defaults to 1 and startCommandType to 0, matching the defaults in
                // loadSchedules.
                obj.put("endCommandType", (e["endCommandType"] as? Number)?.toInt() ?: 1)
                // repeatWeekly is stored as true only when it is exactly true (missing means
                // false). loadSchedules defaults a missing value to true.
                obj.put("repeatWeekly", e["repeatWeekly"] == true)
                // isEnabled is saved as false only for an exact false. A missing or non-Boolean
                // value is saved as true, in line with how the loop below skips entries.
                obj.put("isEnabled", e["isEnabled"] != false)
                arr.put(obj)
            }
            // apply() writes asynchronously, so loadSchedules called right after still sees the
            // in-memory value, but a process kill can lose the write.
            prefs.edit().putString("schedule_list", arr.toString()).apply()
            // The saved count is the number of entries, whether or not they are enabled.
            Log.d("ScheduleAlarmHelper", "saveSchedules: saved ${scheduleData.size} entry(ies)")
            val alarmService = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
            var registeredCount = 0
            // entryId is the index in the list, not the "id" value. Reordering the list therefore
            // changes each entry's request codes.
            scheduleData.forEachIndexed { entryId, item ->
                if (item["isEnabled"] == false) {
                    // A disabled entry is still saved, but none of its alarms are booked.
                    Log.d("ScheduleAlarmHelper", "scheduleAlarms: entry $entryId disabled, skip")
                    return@forEachIndexed
                }
                // filterIsInstance<Int> drops Long or Double day values, while the stored copy
                // converts any Number. A missing or non-list weekDays skips the whole entry.
                val weekDaysList = (item["weekDays"] as? List<*>)?.filterIsInstance<Int>() ?: return@forEachIndexed
                val startHour = (item["startHour"] as? Number)?.toInt() ?: 0
                val startMinute = (item["startMinute"] as? Number)?.toInt() ?: 0
                val endHour = (item["endHour"] as? Number)?.toInt() ?: 0
                val endMinute = (item["endMinute"] as? Number)?.toInt() ?: 0
                // Only the upper bound is capped at 59, matching nextWeekdayMillis.
                val startSecond = (item["startSecond"] as? Number)?.toInt()?.coerceAtMost(59) ?: 0
                val endSecond = (item["endSecond"] as? Number)?.toInt()?.coerceAtMost(59) ?: 0
                Log.d("ScheduleAlarmHelper", "scheduleAlarms: entry $entryId weekDays=$weekDaysList start=$startHour:$startMinute:$startSecond end=$endHour:$endMinute:$endSecond")
                for (weekday in weekDaysList) {
                    // Days outside 1..7 are skipped, which keeps every request code inside the
                    // cancelled 100..1513 block for entryId 0..100.
                    if (weekday !in 1..7) continue
                    // 스케줄마다 14개(요일 7 × 시작/종료) requestCode 할당
                    val startReqCode = 100 + entryId * 14 + (weekday - 1) * 2
                    // Example: entryId 2 and weekday 5 give start 100 + 28 + 8 = 136 and end 137.
                    // The highest pair, entryId 100 and weekday 7, is 1512 and 1513.
                    val endReqCode = startReqCode + 1
                    // Start and end are computed independently, so an end time earlier in the day
                    // than the start lands on the next week's occurrence, not the following day.
                    val startTimeMillis = nextWeekdayMillis(weekday, startHour, startMinute, startSecond)
                    // The end time uses the same weekday as the start.
                    val endTimeMillis = nextWeekdayMillis(weekday, endHour, endMinute, endSecond)
                    // scheduleOne books a one-shot setAlarmClock alarm. The request code serves as
                    // both the broadcast request code and the alarmId extra, and the show intent
                    // opens MainActivity under request code 50000 plus that code.
                    // FLAG_UPDATE_CURRENT replaces the extras of a matching existing
                    // PendingIntent.
                    scheduleOne(context, alarmService, startReqCode, startTimeMillis)
                    scheduleOne(context, alarmService, endReqCode, endTimeMillis)
                    // The count grows by two for each valid weekday of each enabled entry.
                    registeredCount += 2
                    // formatTimestamp uses the default locale and time zone and falls back to the
                    // raw millis if formatting throws.
                    Log.d("ScheduleAlarmHelper", "scheduleAlarms: weekday=$weekday idStart=$startReqCode at ${formatTimestamp(startTimeMillis)} idEnd=$endReqCode at ${formatTimestamp(endTimeMillis)}")
                }
            }
            Log.d("ScheduleAlarmHelper", "scheduleAlarms: done, scheduled $registeredCount alarm(s)")
            // The service is started every time the list is non-empty, even if no alarm was
            // actually registered.
            val intent = Intent(context, ScheduleForegroundService::class.java)
            // On API 26+, a service started from the background must go through
            // startForegroundService and then call startForeground, or the system stops it.
            if (Build.VERSION.SDK_INT >= 26) {
                ForegroundStarter.startForegroundService(context, intent)
            } else {
                // Below API 26 a plain startService call is used.
                context.startService(intent)
            }
            // This line logs after either branch.
            Log.d("ScheduleAlarmHelper", "scheduleAlarms: started foreground service")
        }

        /** Unix millis → 사람이 읽는 형식(로그용). 스케줄 실행 시각 확인 시 사용. */

        @JvmStatic
        fun formatTimestamp(millis: Long): String { return try { SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).format(Date(millis)) } catch (e: Exception) { millis.toString() } }

        /** 지정한 requestCode에 대해 동일 PendingIntent를 setAlarmClock 으로 예약. FLAG_IMMUTABLE 사용. */

        @JvmStatic
        fun scheduleOne(context: Context, alarmManager: AlarmManager, requestCode: Int, triggerAtMillis: Long) { val intent = Intent(context, ScheduledSmsReceiver::class.java).apply { action = "com.melberex.optex.SCHEDULED_SMS"; putExtra("alarmId", requestCode) }; val pendingIntent = PendingIntent.getBroadcast(context, requestCode, intent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE); val mainActivityPendingIntent = PendingIntent.getActivity(context, 50_000 + requestCode, Intent(context, MainActivity::class.java).apply { flags = Intent.FLAG_ACTIVITY_NEW_TASK }, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE); alarmManager.setAlarmClock(AlarmManager.AlarmClockInfo(triggerAtMillis, mainActivityPendingIntent), pendingIntent); Log.d("ScheduleAlarmHelper", "scheduleOne: id=$requestCode setAlarmClock triggerAt=${formatTimestamp(triggerAtMillis)}") }
    }
}
