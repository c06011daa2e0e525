/*
 * Holds the user ids behind one reaction on a message, plus loading and optional error state.
 */
package ru.obvato.nativeapp.ui

private data class ReactionUsersDialog(
    val messageId: Long,
    val reaction: String,
    val count: Int,
    val userIds: List<Long>,
    val isLoading: Boolean,
    val error: String? = null,
)
