/*
 * Holds an animated avatar's path and MIME type, and detects that type from file content. detect
 * returns one of the formats entries, or null when the size is outside 12 to MAX_BYTES or no known
 * signature matches.
 */
package ru.obvato.nativeapp.protocol

data class LiveAvatar(val path: String, val mime: String) {
    companion object {
        val formats = setOf("image/gif", "video/mp4", "video/webm")
        const val MAX_BYTES = 10_000_000

        fun detect(bytes: ByteArray): String? {
            // Twelve bytes covers the furthest check, the brand read from offsets 8 until 12.
            if (bytes.size !in 12..MAX_BYTES) return null
            if (bytes.decodeToString(0, 6) in setOf("GIF87a", "GIF89a")) return "image/gif"
            // ISO BMFF container, excluding image and audio-only brands
            if (bytes.decodeToString(4, 8) == "ftyp" && bytes.decodeToString(8, 12) !in setOf("heic", "heix", "hevc", "hevx", "mif1", "msf1", "avif", "avis", "M4A ")) return "video/mp4"
            // EBML header magic
            if (bytes[0] == 0x1A.toByte() && bytes[1] == 0x45.toByte() && bytes[2] == 0xDF.toByte() && bytes[3] == 0xA3.toByte()) return "video/webm"
            return null
        }
    }
}
