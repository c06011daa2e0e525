/*
 * Feeds parseMaxPollAttachment and parseReactionInfoMap loosely typed maps that mix numbers,
 * numeric strings, and flags given as 1, "1" or "true", and checks the typed results. It also
 * checks that normalizeReaction treats a heart with a trailing variation selector and space the
 * same as a bare heart.
 */
package ru.obvato.nativeapp.protocol

import org.junit.Assert.assertEquals
import org.junit.Test

/** The lenient parsers of polls and reactions: alternative keys, clamping and dropped entries. */
class MaxParsersTest {
    @Test
    fun pollTakesAlternativeKeysAndClampsCounts() {
        val poll = parseMaxPollAttachment(mapOf(
            "id" to "7", "question" to "Где?", "multiSelect" to 1, "isClosed" to "true",
            "answers" to listOf(
                mapOf("id" to 1, "title" to "Тут", "count" to -3, "isSelected" to "1"),
                mapOf("answerId" to 2L, "text" to " ", "votes" to 5),
                mapOf("answerId" to 3L, "text" to "Там", "votes" to "4", "selected" to false),
            ),
        ))
        assertEquals(7L, poll.pollId)
        assertEquals("Где?", poll.title)
        // The answer with blank text " " is dropped, its count of -3 is clamped to 0, and
        // "isSelected" given as "1" reads as true.
        assertEquals(listOf(MaxPollAnswer(1L, "Тут", 0, true), MaxPollAnswer(3L, "Там", 4, false)), poll.answers)
        // 4 matches the sum of the kept answers, 0 + 4, so the dropped answer's 5 votes are not
        // counted.
        assertEquals(4, poll.totalVotes)
        assertEquals(true, poll.isMultiple && poll.isClosed)
    }

    @Test
    fun pollUnderItsKeyPrefersAnExplicitTotalAndNamesAnUntitledPoll() {
        val poll = parseMaxPollAttachment(mapOf("poll" to mapOf("pollId" to 9, "votes" to 12, "answers" to listOf(mapOf("text" to "Да", "votes" to 2)))))
        // An explicit "votes" of 12 wins over the answers' own sum of 2.
        assertEquals(12, poll.totalVotes)
        assertEquals("Опрос", poll.title)
        // An answer with no id is still kept, with a null answerId.
        assertEquals(null, poll.answers.single().answerId)
    }

    @Test
    fun reactionCountersKeepOnlyPositiveResolvableOnes() {
        val (counters, yours) = parseReactionInfoMap(mapOf(
            "counters" to listOf(
                mapOf("reaction" to "👍", "count" to 2),
                mapOf("id" to mapOf("emoji" to "🔥"), "count" to "3"),
                mapOf("reaction" to "😢", "count" to 0),
                mapOf("count" to 4),
            ),
            "yourReaction" to mapOf("id" to "🔥"),
        ))
        // The zero count and the entry with no reaction are dropped, "3" is read as a number, an
        // id map resolves through its "emoji" key, and input order is kept.
        assertEquals(listOf(MaxReactionCounter("👍", 2), MaxReactionCounter("🔥", 3)), counters)
        assertEquals("🔥", yours)
        // Null input gives an empty list and no own reaction.
        assertEquals(emptyList<MaxReactionCounter>() to null, parseReactionInfoMap(null))
        assertEquals(normalizeReaction("❤"), normalizeReaction("❤\uFE0F "))
    }
}
