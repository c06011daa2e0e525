/*
 * Converts loosely typed protocol maps into poll attachments and reaction data. Each field accepts
 * several alternative key names and number, string or boolean encodings. The private as* helpers
 * do this lenient conversion and give null or false for anything they don't recognise.
 */
package ru.obvato.nativeapp.protocol

fun parseMaxPollAttachment(raw: Map<String, Any?>): MaxAttachment.PollAttach {
    // Poll fields may sit under a poll key or directly in raw.
    val poll = raw["poll"] as? Map<String, Any?> ?: raw
    val answers =
        (poll["answers"] as? List<*>)
            ?.mapNotNull { a ->
                val m = a as? Map<String, Any?> ?: return@mapNotNull null
                // Answers without non-blank text are dropped, and negative vote counts become 0.
                val text = (m["text"] ?: m["title"])?.toString()?.takeIf { it.isNotBlank() } ?: return@mapNotNull null
                MaxPollAnswer(
                    answerId = asLong(m["answerId"] ?: m["id"]),
                    text = text,
                    votes = asInt(m["votes"] ?: m["count"])?.coerceAtLeast(0) ?: 0,
                    chosen = asBoolean(m["chosen"] ?: m["selected"] ?: m["isSelected"]),
                )
            }.orEmpty()
    // An explicit total wins. Otherwise the answer votes are summed, so votes of 3 and 4 give 7,
    // and a negative result is clamped to 0.
    val total =
        (asInt(poll["votesCount"] ?: poll["totalVotes"] ?: poll["votes"]) ?: answers.sumOf { it.votes })
            .coerceAtLeast(0)
    return MaxAttachment.PollAttach(
        pollId = asLong(poll["pollId"] ?: poll["id"]),
        title = (poll["title"] ?: poll["question"])?.toString()?.takeIf { it.isNotBlank() } ?: "Опрос",
        answers = answers,
        votesCount = total,
        multiple = asBoolean(poll["multiple"] ?: poll["multiSelect"]),
        closed = asBoolean(poll["closed"] ?: poll["isClosed"]),
    )
}

private fun asLong(v: Any?): Long? =
    when (v) {
        is Number -> v.toLong()
        is String -> v.toLongOrNull()
        else -> null
    }

/**
 * Narrowing to Int keeps only the low 32 bits of values outside the Int range.
 */
private fun asInt(v: Any?): Int? = asLong(v)?.toInt()

/**
 * A string counts as true only for a case-insensitive "true" or exactly "1". A number counts as
 * true for any nonzero value.
 */
private fun asBoolean(v: Any?): Boolean =
    when (v) {
        is Boolean -> v
        is Number -> v.toInt() != 0
        is String -> v.equals("true", ignoreCase = true) || v == "1"
        else -> false
    }

/**
 * Removing U+FE0F variation selectors makes an emoji written with and without the selector compare
 * equal.
 */
fun normalizeReaction(reaction: String): String = reaction.replace("\uFE0F", "").trim()

fun extractReactionEmoji(raw: Any?): String? =
    when (raw) {
        is String -> raw.takeIf { it.isNotBlank() }
        is Map<*, *> -> {
            @Suppress("UNCHECKED_CAST")
            val m = raw as Map<String, Any?>
            (m["id"] ?: m["reaction"] ?: m["emoji"])?.toString()?.takeIf { it.isNotBlank() }
        }
        else -> null
    }

/**
 * Keeps only counters that have a positive count and a resolvable reaction id, paired with the
 * user's own reaction or null. Null info yields an empty list and null.
 */
fun parseReactionInfoMap(info: Map<String, Any?>?): Pair<List<MaxReactionCounter>, String?> {
    if (info == null) return emptyList<MaxReactionCounter>() to null
    val counters =
        (info["counters"] as? List<*>)
            ?.mapNotNull { it as? Map<String, Any?> }
            ?.mapNotNull { m ->
                val id = extractReactionEmoji(m["reaction"] ?: m["id"]) ?: return@mapNotNull null
                val count =
                    when (val c = m["count"]) {
                        is Number -> c.toInt()
                        is String -> c.toIntOrNull() ?: 0
                        else -> 0
                    }
                if (count > 0) MaxReactionCounter(id, count) else null
            }.orEmpty()
    val yourReaction = extractReactionEmoji(info["yourReaction"])
    return counters to yourReaction
}
