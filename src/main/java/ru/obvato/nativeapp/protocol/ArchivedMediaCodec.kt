/*
 * Turns a list of attachments into one string and back, so a deleted message can keep its photos,
 * videos and stickers in a single stored field. encode writes each type's fields in a fixed order,
 * and decode reads them back by the same positions, so the two sides must change together.
 */
package ru.obvato.nativeapp.protocol

import kotlin.io.encoding.Base64

/**
 * Кодирует список вложений в одну строку для сохранения рядом с остальными
 * полями [ArchivedDeletedMessage].
 *
 * Вложения разделяются `,`, поля вложения — `|`; первое поле — тип
 * (`p` — фото, `v` — видео, `s` — стикер). Каждое поле кодируется отдельно
 * в URL-safe base64, который не содержит разделителей `,` и `|`.
 * Пустые поля при декоде считаются отсутствующими.
 */
object ArchivedMediaCodec {

    /**
     * Attachment types other than Photo, VideoAttach and Sticker are dropped, so they do not
     * survive a round trip.
     */
    fun encode(attachments: List<MaxAttachment>): String =
        attachments.mapNotNull { a ->
            val fields = when (a) {
                is MaxAttachment.Photo -> listOf(
                    "p", a.url, a.width.toString(), a.height.toString(), a.localUrl,
                )
                is MaxAttachment.VideoAttach -> listOf(
                    "v", a.videoId.toString(), a.thumbnailUrl, a.token,
                    a.width.toString(), a.height.toString(), a.durationMs.toString(),
                    a.localUrl, a.localThumbnailUrl,
                )
                is MaxAttachment.Sticker -> listOf(
                    "s", a.url, a.animationUrl,
                )
                else -> return@mapNotNull null
            }
            fields.joinToString("|") {
                // Null fields become empty strings, which decode turns back into null. For
                // example, a Photo without localUrl ends with an empty fifth field.
                Base64.UrlSafe.encode((it ?: "").encodeToByteArray())
            }
        }.joinToString(",")

    fun decode(value: String?): List<MaxAttachment> {
        // A null or empty input splits into a single empty entry, which is skipped, giving an
        // empty list.
        val source = value ?: ""
        return source.split(",").mapNotNull { entry ->
            if (entry.isEmpty()) return@mapNotNull null
            // Invalid base64 in any field drops that whole entry rather than failing the decode.
            val parts = runCatching {
                entry.split("|").map { Base64.UrlSafe.decode(it).decodeToString() }
            }.getOrNull() ?: return@mapNotNull null
            // Missing trailing fields default to zero or null through getOrNull, so shorter
            // entries still decode. A Photo without a non-blank url is discarded.
            when (parts.getOrNull(0)) {
                "p" -> MaxAttachment.Photo(
                    url = parts.getOrNull(1)?.takeIf { it.isNotBlank() } ?: return@mapNotNull null,
                    width = parts.getOrNull(2)?.toIntOrNull() ?: 0,
                    height = parts.getOrNull(3)?.toIntOrNull() ?: 0,
                    localUrl = parts.getOrNull(4)?.takeIf { it.isNotBlank() },
                )
                "v" -> MaxAttachment.VideoAttach(
                    videoId = parts.getOrNull(1)?.toLongOrNull() ?: 0L,
                    thumbnailUrl = parts.getOrNull(2)?.takeIf { it.isNotBlank() },
                    token = parts.getOrNull(3)?.takeIf { it.isNotBlank() },
                    width = parts.getOrNull(4)?.toIntOrNull() ?: 0,
                    height = parts.getOrNull(5)?.toIntOrNull() ?: 0,
                    durationMs = parts.getOrNull(6)?.toLongOrNull() ?: 0L,
                    localUrl = parts.getOrNull(7)?.takeIf { it.isNotBlank() },
                    localThumbnailUrl = parts.getOrNull(8)?.takeIf { it.isNotBlank() },
                )
                "s" -> MaxAttachment.Sticker(
                    url = parts.getOrNull(1)?.takeIf { it.isNotBlank() },
                    animationUrl = parts.getOrNull(2)?.takeIf { it.isNotBlank() },
                )
                else -> null
            }
        }
    }
}
