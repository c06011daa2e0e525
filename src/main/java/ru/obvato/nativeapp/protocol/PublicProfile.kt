/*
 * Pairs a profile name with its appearance and an optional identity that defaults to null.
 */
package ru.obvato.nativeapp.protocol

data class PublicProfile(
    val name: String,
    val appearance: ProfileAppearance,
    val identity: MyMaxIdentity? = null,
)
