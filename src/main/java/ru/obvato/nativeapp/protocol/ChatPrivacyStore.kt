/*
 * Keeps the selected owner's privacy state in a StateFlow, persisted per owner in key-value
 * storage, along with a pending prompt. save writes only state whose owner is current and which is
 * not unavailable, then rereads storage and publishes the loaded result.
 */
package ru.obvato.nativeapp.protocol

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import ru.obvato.nativeapp.KeyValueStorage

class ChatPrivacyStore(private val storage: KeyValueStorage) {
    private val current = MutableStateFlow(ChatPrivacy()); val state = current.asStateFlow()
    val prompt = MutableStateFlow<PrivacyPrompt?>(null)

    /**
     * Switching owner clears any prompt; a null owner gets the empty default state.
     */
    fun select(owner: Long?) { if (current.value.owner != owner) { prompt.value = null; current.value = owner?.let(::load) ?: ChatPrivacy() } }

    private fun load(owner: Long): ChatPrivacy {
        val value = storage.getString("mymax_private_$owner") ?: return ChatPrivacy(owner)
        // Stored as "verifier|locked ids|hidden ids|failures|retryAt"
        return runCatching {
            val parts = value.split('|')
            // A wrong field count, an empty verifier or a bad number makes the state unavailable
            // rather than empty.
            require(parts.size == 5 && parts[0].isNotEmpty())
            fun ids(field: String) = if (field.isBlank()) emptySet() else field.split(',').map { it.toLong() }.toSet()
            ChatPrivacy(owner, parts[0], ids(parts[1]), ids(parts[2]), parts[3].toInt(), parts[4].toLong())
        }.getOrDefault(ChatPrivacy(owner, unavailable = true))
    }

    /**
     * An empty verifier with any protected ids is refused; with none, null is passed to putString.
     */
    fun save(next: ChatPrivacy): Boolean = next.owner?.takeIf { it == current.value.owner && !next.unavailable }?.let { owner ->
        val value = if (next.verifier.isEmpty()) { if (next.hidden.isNotEmpty() || next.locked.isNotEmpty()) return false; null } else listOf(next.verifier, next.locked.joinToString(","), next.hidden.joinToString(","), next.failures, next.retryAt).joinToString("|")
        // Success means the reread state equals next; if the owner changes during the write, it
        // returns false without publishing.
        runCatching { storage.putString("mymax_private_$owner", value); val loaded = load(owner); if (current.value.owner != owner) return false; current.value = loaded; loaded == next }.getOrDefault(false)
    } == true

    /**
     * No prompt is raised while no owner is selected.
     */
    fun request(action: PrivacyAction, id: Long? = null) { prompt.value = PrivacyPrompt(current.value.owner ?: return, action, id) }
}
