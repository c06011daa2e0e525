/*
 * Checks MaxFrameCodec on three inputs: a full encode-then-decode round trip, a hand-built frame
 * whose payload is an LZ4-compressed MsgPack block, and a frame whose payload is a MsgPack list
 * rather than a map. The round trip uses a Long beyond Int range, Cyrillic text, null, a boolean,
 * a Double nested two maps deep and raw bytes, so each value type has to survive both directions.
 */
package ru.obvato.nativeapp.protocol

import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class MaxFrameCodecTest {
    @Test
    fun frameWithNestedValuesComesBackEqual() {
        // Negative and 127 byte values check that signed bytes come back unchanged.
        val bytes = byteArrayOf(0, 1, -2, 127)
        val payload = mapOf(
            "chatId" to 5_000_000_000L,
            "text" to "привет",
            "list" to listOf(1L, "два", null, true),
            "nested" to mapOf("deep" to mapOf("x" to 2.5)),
            "bin" to bytes,
        )
        // seq 300 does not fit in one byte, so both bytes of seq are exercised.
        val decoded = MaxFrameCodec.decode(MaxFrameCodec.encode(MaxFrame(cmd = 1, seq = 300, opcode = 64, payload = payload)))

        assertEquals(1, decoded.cmd)
        assertEquals(300, decoded.seq)
        assertEquals(64, decoded.opcode)
        assertArrayEquals(bytes, decoded.payload!!["bin"] as ByteArray)
        assertEquals(payload - "bin", decoded.payload!! - "bin")
    }

    @Test
    fun compressedPayloadDecodes() {
        // MsgPack {"s": "a" * 100} as an LZ4 block: six literals, a match of 94 at offset 1, five literals.
        val block = byteArrayOf(0x6F, 0x81.toByte(), 0xA1.toByte(), 's'.code.toByte(), 0xD9.toByte(), 100, 'a'.code.toByte(), 1, 0, 75) +
            byteArrayOf(0x50) + ByteArray(5) { 'a'.code.toByte() }
        // block.size is 16 here, so toByte keeps it exact.
        val header = byteArrayOf(10, 1, 0, 7, 0, 64, 2, 0, 0, block.size.toByte())

        val frame = MaxFrameCodec.decode(header + block)

        assertEquals(7, frame.seq)
        assertEquals(mapOf("s" to "a".repeat(100)), frame.payload)
    }

    @Test
    fun payloadThatIsNotAMapGivesNull() {
        val list = MsgPackCodec.encode(listOf(1L, 2L))
        val header = byteArrayOf(10, 1, 0, 1, 0, 1, 0, 0, 0, list.size.toByte())

        // A payload that is not a map decodes to null rather than throwing.
        assertNull(MaxFrameCodec.decode(header + list).payload)
    }
}
