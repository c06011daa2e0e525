/*
 * Converts Kotlin values to and from MsgPack bytes. encode walks the value recursively through
 * writeValue, which picks the shortest header for each integer, string, binary, array or map and
 * appends big-endian bytes to a growable ByteBufferBuilder. decode hands the input to a Reader
 * whose cursor only moves forward; readValue dispatches on each prefix byte and recurses into
 * arrays, maps and extensions. Integers decode as Long, floats as Double and map keys as strings,
 * so types do not always round-trip.
 */
package ru.obvato.nativeapp.protocol

object MsgPackCodec {
    fun encode(value: Any?): ByteArray {
        val out = ByteBufferBuilder()
        writeValue(out, value)
        return out.toByteArray()
    }

    fun decode(bytes: ByteArray): Any? {
        // A fresh Reader per call; bytes after the first complete value are ignored.
        return Reader(bytes).readValue()
    }

    private fun writeValue(out: ByteBufferBuilder, value: Any?) {
        // Byte, Short and Int all widen to Long so every integer width shares writeLong's
        // shortest-fit choice; unmatched types are written as their toString text.
        when (value) {
            null -> out.writeByte(0xc0)
            is Boolean -> out.writeByte(if (value) 0xc3 else 0xc2)
            is Byte -> writeLong(out, value.toLong())
            is Short -> writeLong(out, value.toLong())
            is Int -> writeLong(out, value.toLong())
            is Long -> writeLong(out, value)
            is Float -> {
                // Raw bits keep NaN payloads unchanged; the four bytes go out big-endian.
                out.writeByte(0xca); out.writeInt32(java.lang.Float.floatToRawIntBits(value))
            }
            is Double -> {
                out.writeByte(0xcb); out.writeInt64(java.lang.Double.doubleToRawLongBits(value))
            }
            is String -> writeString(out, value)
            is ByteArray -> {
                // The length header widens with size: 300 bytes exceeds 0xff, so 0xc5 and the
                // two-byte length 01 2c precede the data.
                if (value.size <= 0xff) {
                    out.writeByte(0xc4); out.writeByte(value.size)
                } else if (value.size <= 0xffff) {
                    out.writeByte(0xc5); out.writeInt16(value.size)
                } else {
                    out.writeByte(0xc6); out.writeInt32(value.size)
                }
                out.writeBytes(value)
            }
            is List<*> -> {
                // Up to 15 items fit in the prefix byte's low nibble, so 3 items give 0x93.
                if (value.size <= 15) out.writeByte(0x90 or value.size)
                else if (value.size <= 0xffff) { out.writeByte(0xdc); out.writeInt16(value.size) }
                else { out.writeByte(0xdd); out.writeInt32(value.size) }
                for (item in value) writeValue(out, item)
            }
            is Map<*, *> -> {
                // The entries are snapshotted once so the header count and the pairs that follow
                // come from the same list.
                val entries = value.entries.toList()
                if (entries.size <= 15) out.writeByte(0x80 or entries.size)
                else if (entries.size <= 0xffff) { out.writeByte(0xde); out.writeInt16(entries.size) }
                else { out.writeByte(0xdf); out.writeInt32(entries.size) }
                for ((k, v) in entries) {
                    // Keys always go out as strings, and a null key becomes the text "null", the
                    // same way readMap rebuilds keys.
                    writeValue(out, k?.toString() ?: "null")
                    writeValue(out, v)
                }
            }
            else -> writeString(out, value.toString())
        }
    }

    /**
     * Ranges are tested from narrowest to widest and the first match wins, and only signed forms
     * are produced. 200 misses both one-byte ranges and becomes d1 00 c8, while -5 becomes the
     * single byte 0xfb.
     */
    private fun writeLong(out: ByteBufferBuilder, v: Long) {
        when {
            v in 0..127 -> out.writeByte(v.toInt())
            v in -32..-1 -> out.writeByte(v.toInt() and 0xff)
            v in Byte.MIN_VALUE..Byte.MAX_VALUE -> { out.writeByte(0xd0); out.writeByte((v.toInt()) and 0xff) }
            v in Short.MIN_VALUE..Short.MAX_VALUE -> { out.writeByte(0xd1); out.writeInt16(v.toInt()) }
            v in Int.MIN_VALUE..Int.MAX_VALUE -> { out.writeByte(0xd2); out.writeInt32(v.toInt()) }
            else -> { out.writeByte(0xd3); out.writeInt64(v) }
        }
    }

    private fun writeString(out: ByteBufferBuilder, s: String) {
        // Lengths count UTF-8 bytes, not chars: 20 Cyrillic letters are 40 bytes and take the 0xd9
        // form.
        val bytes = s.encodeToByteArray()
        if (bytes.size <= 31) out.writeByte(0xa0 or bytes.size)
        else if (bytes.size <= 0xff) { out.writeByte(0xd9); out.writeByte(bytes.size) }
        else if (bytes.size <= 0xffff) { out.writeByte(0xda); out.writeInt16(bytes.size) }
        else { out.writeByte(0xdb); out.writeInt32(bytes.size) }
        out.writeBytes(bytes)
    }

    private class ByteBufferBuilder {
        private var buf = ByteArray(256)
        private var size = 0
        /**
         * Capacity doubles until the pending write fits: 256 with 600 needed grows to 1024 in one
         * copy.
         */
        private fun ensure(extra: Int) {
            var needed = size + extra
            if (needed <= buf.size) return
            var nextCap = buf.size * 2
            while (nextCap < needed) nextCap *= 2
            buf = buf.copyOf(nextCap)
        }
        fun writeByte(b: Int) {
            ensure(1)
            // Only the low 8 bits are kept, so masked or larger ints can be passed.
            buf[size++] = (b and 0xff).toByte()
        }
        fun writeInt16(v: Int) {
            ensure(2)
            buf[size++] = ((v ushr 8) and 0xff).toByte()
            buf[size++] = (v and 0xff).toByte()
        }
        fun writeInt32(v: Int) {
            ensure(4)
            buf[size++] = ((v ushr 24) and 0xff).toByte()
            buf[size++] = ((v ushr 16) and 0xff).toByte()
            buf[size++] = ((v ushr 8) and 0xff).toByte()
            buf[size++] = (v and 0xff).toByte()
        }
        fun writeInt64(v: Long) {
            ensure(8)
            // Shifts 56 down to 0 emit the most significant byte first.
            var shift = 56
            while (shift >= 0) {
                buf[size++] = ((v ushr shift) and 0xff).toByte()
                shift -= 8
            }
        }
        fun writeBytes(bytes: ByteArray) {
            if (bytes.isEmpty()) return
            ensure(bytes.size)
            bytes.copyInto(buf, size)
            size += bytes.size
        }
        /**
         * Copies only the filled prefix, so spare capacity never reaches the output.
         */
        fun toByteArray(): ByteArray = buf.copyOf(size)
    }

    /**
     * Every primitive read checks bounds before advancing pos and throws IllegalArgumentException
     * on truncated input.
     */
    private class Reader(private val buf: ByteArray) {
        private var pos = 0
        private fun readU8(): Int {
            if (pos >= buf.size) throw IllegalArgumentException("MsgPack EOF")
            return buf[pos++].toInt() and 0xff
        }
        /**
         * Reinterprets the byte as signed: 0xff gives -1.
         */
        private fun readS8(): Int = readU8().toByte().toInt()
        private fun readU16(): Int {
            if (pos + 2 > buf.size) throw IllegalArgumentException("MsgPack EOF")
            val v = ((buf[pos].toInt() and 0xff) shl 8) or (buf[pos + 1].toInt() and 0xff)
            pos += 2
            return v
        }
        private fun readS16(): Int = readU16().toShort().toInt()
        /**
         * Built in a Long so ff ff ff ff reads as 4294967295, not -1.
         */
        private fun readU32(): Long {
            if (pos + 4 > buf.size) throw IllegalArgumentException("MsgPack EOF")
            val v = ((buf[pos].toLong() and 0xff) shl 24) or
                ((buf[pos + 1].toLong() and 0xff) shl 16) or
                ((buf[pos + 2].toLong() and 0xff) shl 8) or
                (buf[pos + 3].toLong() and 0xff)
            pos += 4
            return v
        }
        private fun readS32(): Int {
            if (pos + 4 > buf.size) throw IllegalArgumentException("MsgPack EOF")
            val v = ((buf[pos].toInt() and 0xff) shl 24) or
                ((buf[pos + 1].toInt() and 0xff) shl 16) or
                ((buf[pos + 2].toInt() and 0xff) shl 8) or
                (buf[pos + 3].toInt() and 0xff)
            pos += 4
            return v
        }
        private fun readS64(): Long {
            if (pos + 8 > buf.size) throw IllegalArgumentException("MsgPack EOF")
            var v = 0L
            for (k in 0 until 8) v = (v shl 8) or (buf[pos + k].toLong() and 0xff)
            pos += 8
            return v
        }
        private fun readBytes(n: Int): ByteArray {
            // A negative n, as a 32-bit length above Int.MAX_VALUE becomes after toInt, is
            // rejected here.
            if (n < 0 || pos + n > buf.size) throw IllegalArgumentException("MsgPack EOF bytes($n)")
            val slice = buf.copyOfRange(pos, pos + n)
            pos += n
            return slice
        }
        private fun readString(n: Int): String {
            return readBytes(n).decodeToString()
        }
        private fun readArray(n: Int): List<Any?> {
            // Capacity is capped at 1024 so a large declared count does not preallocate before the
            // elements are actually read.
            val list = ArrayList<Any?>(minOf(n, 1024))
            for (k in 0 until n) list.add(readValue())
            return list
        }
        private fun readMap(n: Int): Map<String, Any?> {
            val map = LinkedHashMap<String, Any?>(minOf(n, 1024))
            for (k in 0 until n) {
                // A repeated key keeps the later value at the first key's insertion position.
                val key = readValue()?.toString() ?: "null"
                map[key] = readValue()
            }
            return map
        }
        private fun readExt(len: Int): Any? {
            // The signed type byte precedes the payload.
            val type = readS8()
            val payload = readBytes(len)
            // Extension type 1 carries a MsgPack-encoded number; other types are returned as raw bytes.
            if (type == 1) {
                // The nested decode runs on its own Reader over the payload; a non-number result
                // falls through to the raw bytes.
                val inner = decode(payload)
                if (inner is Number) return inner.toLong()
            }
            return payload
        }

        fun readValue(): Any? {
            val b = readU8()
            return when {
                b <= 0x7f -> b.toLong()
                // The top 32 byte values are negative fixints: 0xe0 is -32 and 0xff is -1.
                b in 0xe0..0xff -> b.toByte().toLong()
                b in 0x80..0x8f -> readMap(b and 0x0f)
                b in 0x90..0x9f -> readArray(b and 0x0f)
                b in 0xa0..0xbf -> readString(b and 0x1f)
                b == 0xc0 -> null
                b == 0xc2 -> false
                b == 0xc3 -> true
                b == 0xc4 -> readBytes(readU8())
                b == 0xc5 -> readBytes(readU16())
                b == 0xc6 -> readBytes(readU32().toInt())
                b == 0xc7 -> readExt(readU8())
                b == 0xc8 -> readExt(readU16())
                b == 0xc9 -> readExt(readU32().toInt())
                // 32-bit floats are widened so callers see a single floating type.
                b == 0xca -> java.lang.Float.intBitsToFloat(readS32()).toDouble()
                b == 0xcb -> java.lang.Double.longBitsToDouble(readS64())
                b == 0xcc -> readU8().toLong()
                b == 0xcd -> readU16().toLong()
                b == 0xce -> readU32()
                // The 0xcf and 0xd3 branches share the same 8-byte reader and yield a signed Long.
                b == 0xcf -> readS64()
                b == 0xd0 -> readS8().toLong()
                b == 0xd1 -> readS16().toLong()
                b == 0xd2 -> readS32().toLong()
                b == 0xd3 -> readS64()
                b == 0xd4 -> readExt(1)
                b == 0xd5 -> readExt(2)
                b == 0xd6 -> readExt(4)
                b == 0xd7 -> readExt(8)
                b == 0xd8 -> readExt(16)
                b == 0xd9 -> readString(readU8())
                b == 0xda -> readString(readU16())
                b == 0xdb -> readString(readU32().toInt())
                b == 0xdc -> readArray(readU16())
                b == 0xdd -> readArray(readU32().toInt())
                b == 0xde -> readMap(readU16())
                b == 0xdf -> readMap(readU32().toInt())
                else -> throw IllegalArgumentException("Unsupported MsgPack prefix 0x${b.toString(16)}")
            }
        }
    }
}
