/*
 * Immutable holder of editable profile fields; only name and avatarUrl have no default.
 */
package ru.obvato.nativeapp.ui

data class ProfileEditData(
    val name: String,
    val lastName: String? = null,
    val description: String = "",
    val avatarUrl: String?,
    val descriptionLimit: Int? = null,
)
