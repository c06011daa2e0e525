/*
 * Decodes one raw LZ4 block into a buffer of maxOutputSize bytes and returns a copy trimmed to the
 * bytes produced. Each sequence holds a token, the literals, a little-endian two-byte offset and a
 * back-reference into earlier output. Malformed or oversized input throws
 * IllegalArgumentException.
 */
package ru.obvato.nativeapp.protocol

// LZ4 block format decompressor (pure Kotlin, no dependencies)
object Lz4Block {
    fun decompress(src: ByteArray, maxOutputSize: Int): ByteArray {
        val out = ByteArray(maxOutputSize)
        var ip = 0
        var op = 0
        val srcSize = src.size

        while (ip < srcSize) {
            val token = src[ip++].toInt() and 0xFF
            var literalLen = token ushr 4

            // A nibble of 15 means more length follows, and each extra byte is added until one
            // below 255 arrives, so 15, 255, 3 gives 273.
            if (literalLen == 15) {
                while (true) {
                    if (ip >= srcSize) throw IllegalArgumentException("LZ4 literal length overflow")
                    val s = src[ip++].toInt() and 0xFF
                    literalLen += s
                    if (s != 0xFF) break
                }
            }

            if (ip + literalLen > srcSize) throw IllegalArgumentException("LZ4 literal copy out of bounds")
            if (op + literalLen > maxOutputSize) throw IllegalArgumentException("LZ4 literal copy out of bounds")
            src.copyInto(out, op, ip, ip + literalLen)
            op += literalLen
            ip += literalLen

            // The block may end right after its literals, and this is how the last sequence is
            // recognised.
            if (ip >= srcSize) break

            if (ip + 2 > srcSize) throw IllegalArgumentException("LZ4 missing match offset")
            val offset = ((src[ip++].toInt() and 0xFF) or ((src[ip++].toInt() and 0xFF) shl 8))
            if (offset == 0 || offset > op) throw IllegalArgumentException("LZ4 invalid offset $offset at $op")

            // Match lengths start at 4, so a nibble of 0 copies four bytes.
            var matchLen = 4 + (token and 0x0F)
            if ((token and 0x0F) == 15) {
                while (true) {
                    if (ip >= srcSize) throw IllegalArgumentException("LZ4 match length overflow")
                    val s = src[ip++].toInt() and 0xFF
                    matchLen += s
                    if (s != 0xFF) break
                }
            }

            if (op + matchLen > maxOutputSize) throw IllegalArgumentException("LZ4 match output exceeds maxOutputSize")
            var matchRef = op - offset
            // The byte-by-byte copy lets a match overlap its own output: offset 1 with length 5
            // repeats the last byte five times.
            repeat(matchLen) {
                out[op++] = out[matchRef++]
            }
        }

        return out.copyOf(op)
    }
}
