/*
 * Unit tests for ChatPrivacy and ArchivedMediaCodec, with no UI. They cover the wrong-PIN lockout
 * schedule and how the chat list is filtered for hidden and locked chats. They also check that
 * archived attachments round-trip through one encoded field.
 */
package ru.obvato.nativeapp.protocol

import org.junit.Assert.assertEquals
import org.junit.Test

class ChatPrivacyTest {
    @Test
    fun theLockoutStartsAtTheFifthWrongPinAndDoublesUpToTheCap() {
        // Starts from a fresh ChatPrivacy and records one wrong PIN at time 1000 per step; drop(1)
        // skips the starting state. Each wait is retryAt minus 1000, with zero as the floor.
        // Failures one to four wait 0, the fifth waits 30 000, and the wait doubles up to 960 000
        // at the tenth failure, where it stays.
        val waits = generateSequence(ChatPrivacy(1L)) { it.failed(1_000L) }.drop(1).take(12).map { maxOf(0L, it.retryAt - 1_000L) }.toList()
        assertEquals(listOf(0L, 0L, 0L, 0L, 30_000L, 60_000L, 120_000L, 240_000L, 480_000L, 960_000L, 960_000L, 960_000L), waits)
    }

    @Test
    fun hiddenChatsLeaveTheListAndLockedOnesLoseTheirPreview() {
        val message = MaxMessage(1L, 0L, 2L, 5L, 0L, "секрет", null, isOutgoing = false)
        val chats = listOf(1L, 2L, 3L).map { MaxChat(it, "CHAT", "$it", avatarUrl = null, peerId = null, lastMessage = message, lastEventTimeMs = 0L, unreadCount = 4) }
        // Chat 2 is locked and chat 3 is hidden.
        val shown = ChatPrivacy(1L, "v", locked = setOf(2L), hidden = setOf(3L)).visible(chats)
        assertEquals(listOf(1L, 2L), shown.map { it.id })
        // The locked chat stays in the list but loses its last message and shows an unread count
        // of 0.
        assertEquals(null to 0, shown[1].lastMessage to shown[1].unreadCount)
    }

    @Test
    fun archivedMediaSurvivesTheRoundTripThroughOneField() {
        val media = listOf(
            MaxAttachment.Photo("http://h/files/1?a=1,2|3", 320, 240, "file:///data/deleted_media/101/x.image"),
            MaxAttachment.VideoAttach(7L, "http://h/t.jpg", "tok", 640, 480, 5_000L, "file:///v.mp4", null),
            MaxAttachment.Sticker(null, "http://h/s.json"),
        )
        // The FileAttach is added before encoding but is missing from the expected result, while
        // the photo URL with its comma, pipe and query survives unchanged.
        assertEquals(media, ArchivedMediaCodec.decode(ArchivedMediaCodec.encode(media + MaxAttachment.FileAttach(1L, "a.pdf", 10L))))
    }
}
