/*
 * Rewrites the owner's profile description through linkDescription when linking is toggled.
 */
package ru.obvato.nativeapp

import androidx.compose.runtime.State
import ru.obvato.nativeapp.protocol.MaxClient
import ru.obvato.nativeapp.protocol.MyMaxIdentity
import ru.obvato.nativeapp.protocol.ProfileSyncClient

internal suspend fun updateLinkedDescription(
    linked: Boolean,
    profileSync: ProfileSyncClient,
    ownerId: Long,
    client: MaxClient,
    identity: State<MyMaxIdentity?>,
) {
    // Linking prefers an identity with a non-blank username that is not banned, else
    // ownedProfileId; unlinking passes null.
    val adopt = if (linked) identity.value?.takeIf { it.username.isNotBlank() && !it.banned }?.id ?: profileSync.ownedProfileId(ownerId) else null
    client.changeMyProfileDescription(ownerId) { profileSync.linkDescription(it, adopt) }
}
