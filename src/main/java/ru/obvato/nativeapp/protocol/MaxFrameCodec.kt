/*
 * Converts MaxFrame objects to and from a binary format: a 10-byte header followed by an optional
 * MsgPack-encoded map payload. The header holds a version byte, the cmd byte, big-endian 16-bit
 * seq and opcode, a compression-factor byte and a big-endian 24-bit payload length. encode always
 * writes factor 0 and never compresses, while decode LZ4-decompresses the payload first whenever
 * the factor is nonzero.
 */
package ru.obvato.nativeapp.protocol

object MaxFrameCodec {
    private const val PROTO_VERSION = 10
    private const val HEADER_SIZE = 10
    private const val MAX_DECOMPRESSED_BYTES = 2 * 1024 * 1024

    fun encode(frame: MaxFrame): ByteArray {
        // A null payload yields a header-only frame whose length field is 0.
        val payloadBytes = frame.payload?.let { MsgPackCodec.encode(it) } ?: ByteArray(0)
        val out = ByteArray(HEADER_SIZE + payloadBytes.size)
        out[0] = PROTO_VERSION.toByte()
        out[1] = (frame.cmd and 0xFF).toByte()
        out[2] = ((frame.seq ushr 8) and 0xFF).toByte()
        out[3] = (frame.seq and 0xFF).toByte()
        out[4] = ((frame.opcode ushr 8) and 0xFF).toByte()
        out[5] = (frame.opcode and 0xFF).toByte()
        out[6] = 0
        out[7] = ((payloadBytes.size ushr 16) and 0xFF).toByte()
        out[8] = ((payloadBytes.size ushr 8) and 0xFF).toByte()
        out[9] = (payloadBytes.size and 0xFF).toByte()
        if (payloadBytes.isNotEmpty()) {
            payloadBytes.copyInto(out, destinationOffset = HEADER_SIZE)
        }
        return out
    }

    @Suppress("UNCHECKED_CAST")
    fun decode(bytes: ByteArray): MaxFrame {
        require(bytes.size >= HEADER_SIZE) { "Frame too short: ${bytes.size}" }
        val cmd = bytes[1].toInt() and 0xFF
        // toShort sign-extends the 16-bit value, so bytes FF FF decode as -1 rather than 65535;
        // opcode follows the same rule.
        val seq = (((bytes[2].toInt() and 0xFF) shl 8) or (bytes[3].toInt() and 0xFF)).toShort().toInt()
        val opcode = (((bytes[4].toInt() and 0xFF) shl 8) or (bytes[5].toInt() and 0xFF)).toShort().toInt()
        val lz4Factor = bytes[6].toInt() and 0xFF
        val payloadLen =
            ((bytes[7].toInt() and 0xFF) shl 16) or
                ((bytes[8].toInt() and 0xFF) shl 8) or
                (bytes[9].toInt() and 0xFF)

        // A zero length means no payload, so any bytes after the header are ignored.
        if (payloadLen <= 0) {
            return MaxFrame(cmd = cmd, seq = seq, opcode = opcode, payload = null)
        }

        require(bytes.size >= HEADER_SIZE + payloadLen) {
            "Frame payload length mismatch: expected=$payloadLen actual=${bytes.size - HEADER_SIZE}"
        }

        var payloadBytes = bytes.copyOfRange(HEADER_SIZE, HEADER_SIZE + payloadLen)
        if (lz4Factor > 0) {
            // Output size guess from the compression factor, kept within sane bounds
            val estimated = (payloadLen * lz4Factor + 256).coerceIn(1024, MAX_DECOMPRESSED_BYTES)
            // For example, 100 payload bytes at factor 4 give 656, which is raised to the 1024
            // floor.
            payloadBytes = Lz4Block.decompress(payloadBytes, estimated)
        }

        val payload = if (payloadBytes.isEmpty()) {
            null
        } else {
            // A decoded MsgPack value that is not a map becomes a null payload.
            MsgPackCodec.decode(payloadBytes) as? Map<String, Any?>
        }

        return MaxFrame(cmd = cmd, seq = seq, opcode = opcode, payload = payload)
    }
}
