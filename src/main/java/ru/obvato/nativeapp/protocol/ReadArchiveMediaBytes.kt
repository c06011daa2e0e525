package ru.obvato.nativeapp.protocol

import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.bodyAsChannel
import io.ktor.http.HttpHeaders
import io.ktor.utils.io.readRemaining
import kotlinx.io.readByteArray

internal suspend fun readArchiveMediaBytes(
    response: HttpResponse,
    limit: Long,
    video: Boolean,
): ByteArray? {
    if (response.status.value != 200) return null
    // A missing or unparsable Content-Length counts as 0, so it always passes the size check and
    // only the read cap below bounds the body.
    val contentLength = response.headers[HttpHeaders.ContentLength]?.toLongOrNull() ?: 0L
    if (contentLength > limit) return null
    val contentType = response.headers[HttpHeaders.ContentType].orEmpty()
    if (video &&
        !contentType.startsWith("video/") &&
        !contentType.startsWith("application/octet-stream")
    ) {
        return null
    }
    // At most limit + 1 bytes are read, so a result longer than limit shows that the body ran past
    // the allowed size.
    return response.bodyAsChannel().readRemaining(limit + 1L).readByteArray()
}
