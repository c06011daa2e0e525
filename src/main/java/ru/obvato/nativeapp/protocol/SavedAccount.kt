package ru.obvato.nativeapp.protocol

/**
 * A non-secret view of a saved account: only a user id, a display name
 * and whether it is the current account.
 */
data class SavedAccount(
    val userId: Long,
    val displayName: String,
    val isCurrent: Boolean,
)
