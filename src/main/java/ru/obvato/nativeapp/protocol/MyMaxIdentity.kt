/*
 * Immutable user record with ids, badges, ban and admin flags.
 */
package ru.obvato.nativeapp.protocol

data class MyMaxIdentity(
    val id: String,
    val username: String,
    val badgeIds: Set<String>,
    val banned: Boolean,
    val admin: Boolean,
    val publicName: String?,
)
