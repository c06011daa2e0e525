/*
 * Immutable per-owner privacy state: hidden chats are dropped from lists, locked chats lose their
 * previews and unread marks, and an unavailable state protects every chat.
 */
package ru.obvato.nativeapp.protocol

data class ChatPrivacy(val owner: Long? = null, val verifier: String = "", val locked: Set<Long> = emptySet(), val hidden: Set<Long> = emptySet(), val failures: Int = 0, val retryAt: Long = 0L, val unavailable: Boolean = false) {
    fun protects(id: Long) = unavailable || id in locked || id in hidden
    /**
     * An unavailable state shows no chats; with both sets empty the input list is returned
     * unchanged.
     */
    fun visible(chats: List<MaxChat>) = if (unavailable) emptyList() else if (hidden.isEmpty() && locked.isEmpty()) chats else chats.mapNotNull { chat ->
        when (chat.id) {
            in hidden -> null
            in locked -> chat.copy(lastMessage = null, unreadCount = 0)
            else -> chat
        }
    }
    /**
     * A chat sits in at most one of locked and hidden, so switching moves it across.
     */
    fun protect(id: Long, hide: Boolean) = if (hide) copy(locked = locked - id, hidden = hidden + id) else copy(locked = locked + id, hidden = hidden - id)
    fun remove(id: Long) = copy(locked = locked - id, hidden = hidden - id)
    fun failed(now: Long): ChatPrivacy {
        // Failures cap at 10, so the delay tops out at 30_000 shl 5; e.g. the fifth failure waits
        // 30000, the seventh 120000.
        val next = (failures + 1).coerceAtMost(10)
        // From the fifth failure on, the retry delay doubles with each further failure
        return copy(failures = next, retryAt = if (next < 5) 0 else now + (30_000L shl (next - 5)))
    }
}
