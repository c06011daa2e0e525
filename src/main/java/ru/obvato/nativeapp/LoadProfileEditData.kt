/*
 * Loads the owner's profile and builds editor data, shrinking the description limit so a
 * linked-profile suffix still fits.
 */
package ru.obvato.nativeapp

import ru.obvato.nativeapp.protocol.MaxClient
import ru.obvato.nativeapp.protocol.ProfileSyncClient
import ru.obvato.nativeapp.ui.ProfileEditData

internal suspend fun loadProfileEditData(client: MaxClient, ownerId: Long, profileSync: ProfileSyncClient): ProfileEditData {
    val profile = client.loadMyProfile(ownerId)
    // A missing description is handled as empty.
    val profileDescription = profile.description.orEmpty()
    val syncId = profileSync.profileIdInDescription(profileDescription)
    // Room kept free in the description limit for the linked profile suffix.
    val suffixLength = syncId?.let { profileSync.linkDescription("", it).length + 1 } ?: 0
    return ProfileEditData(
        name = profile.firstName,
        lastName = profile.lastName,
        description = profileSync.linkDescription(profileDescription, null),
        avatarUrl = profile.avatarUrl,
        descriptionLimit = 400 - suffixLength,
    )
}
