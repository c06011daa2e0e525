/*
 * Resolves the public profile appearance to show for a user, as Compose state that starts at null.
 * It takes an appearance id from the first source that yields one: this device's saved identity or
 * the user's profile description, then the newest cached message in the relevant chats, then a
 * server search of those chats. It then looks that id up through the sync client. A timeout or
 * failure at any step falls through to the next source or leaves the result null.
 */
package ru.obvato.nativeapp.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import kotlinx.coroutines.TimeoutCancellationException
import java.util.concurrent.CancellationException
import ru.obvato.nativeapp.protocol.MaxChat
import ru.obvato.nativeapp.protocol.MaxClient
import ru.obvato.nativeapp.protocol.MaxMessage
import ru.obvato.nativeapp.protocol.ProfileSyncClient
import ru.obvato.nativeapp.protocol.PublicProfile

@Composable
internal fun rememberChatAppearance(
    sync: ProfileSyncClient,
    client: MaxClient,
    userId: Long,
    savedHere: Boolean,
    activeChat: MaxChat?,
    chats: List<MaxChat>,
    messagesByChat: Map<Long, List<MaxMessage>>
): PublicProfile? {
    val directChat = chats.firstOrNull { it.type == "DIALOG" && it.peerId == userId }
    // Holds the direct dialog plus the active chat when that chat is a group or that same dialog;
    // distinctBy keeps the dialog from being searched twice.
    val sourceIds = listOfNotNull(
        directChat,
        activeChat?.takeIf { it.type == "CHAT" || (it.type == "DIALOG" && it.peerId == userId) }
    ).distinctBy { it.id }.map { it.id }
    val cachedMessages = remember(sourceIds, messagesByChat) {
        sourceIds.flatMap { chatId -> messagesByChat[chatId].orEmpty() }
    }
    // Newest message first, so with two shared ids the later one wins.
    val cachedAppearanceId = remember(sync, userId, cachedMessages) {
        cachedMessages
            .sortedByDescending { message -> message.timeMs }
            .firstNotNullOfOrNull { message -> sync.sharedAppearanceId(message, userId) }
    }
    val appearance by produceState<PublicProfile?>(
        null,
        sync,
        userId,
        savedHere,
        sourceIds,
        cachedAppearanceId
    ) {
        // The producer restarts whenever a key changes, so clearing first stops the previous
        // user's profile from lingering while the new lookup runs.
        value = null
        if (!sync.available) return@produceState
        // Prefer the identity saved on this device, then the id published in the profile description
        val directId = try {
            (if (savedHere) sync.myIdentity(userId)?.takeUnless { it.banned }?.id else null)
                ?: client.profileDescription(userId)?.let(sync::profileIdInDescription)
        } catch (error: TimeoutCancellationException) {
            null
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            null
        }
        val id = directId ?: cachedAppearanceId ?: run {
            // Search the chats for shared appearance messages, preferring locally known copies
            val known = cachedMessages.associateBy { it.chatId to it.id }
            val results = ArrayList<MaxMessage>()
            for (chatId in sourceIds) {
                try {
                    results.addAll(client.searchChatMessages(chatId, "MyMAX"))
                } catch (error: TimeoutCancellationException) {
                } catch (error: CancellationException) {
                    throw error
                } catch (error: Exception) {
                }
            }
            results
                .sortedByDescending { result -> result.timeMs }
                .firstNotNullOfOrNull { result ->
                    val message = known[result.chatId to result.id] ?: result
                    sync.sharedAppearanceId(message, userId)
                }
        } ?: return@produceState
        try {
            value = sync.lookup(id)
        } catch (error: TimeoutCancellationException) {
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
        }
    }
    return appearance
}
