/*
 * Holds a user's profile fields and derives the name to show for them.
 */
package ru.obvato.nativeapp.protocol

data class MaxUser(
    val id: Long,
    val firstName: String,
    val lastName: String,
    val phone: String?,
    val avatarUrl: String?,
    val description: String? = null
) {
    /**
     * Joins the non-blank names with a space; if none remain, it falls back to phone, then to "ID
     * <id>", e.g. "ID 42".
     */
    val displayName: String
        get() = listOf(firstName, lastName)
            .filter { it.isNotBlank() }
            .joinToString(" ")
            .ifBlank { phone ?: "ID $id" }
}
