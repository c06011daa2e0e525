/*
 * Immutable chat record that combines identity, display text, the latest and pinned messages,
 * unread state, and member and permission data.
 */
package ru.obvato.nativeapp.protocol

/**
 * The nullable avatarUrl, peerId and lastMessage have no defaults, so every constructor call must
 * pass them, even as null.
 */
data class MaxChat(
    val id: Long,
    val type: String,
    val title: String,
    val description: String? = null,
    val participantsCount: Int = 0,
    val avatarUrl: String?,
    val peerId: Long?,
    val lastMessage: MaxMessage?,
    val pinnedMessage: MaxMessage? = null,
    val lastEventTimeMs: Long,
    val unreadCount: Int,
    val canWrite: Boolean = true,
    val isPinned: Boolean = false,
    val isMuted: Boolean = false,
    val participantIds: List<Long> = emptyList(),
    val ownerId: Long? = null,
    val adminIds: List<Long> = emptyList(),
    val commentsEnabled: Boolean = false,
    val canEditProfile: Boolean = false,
)
