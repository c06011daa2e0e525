/*
 * Shows the profile sync panel only once sharing settings, user and owner id are all known, and
 * sends each link toggle to updateLinkedDescription.
 */
package ru.obvato.nativeapp

import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import ru.obvato.nativeapp.protocol.MaxClient
import ru.obvato.nativeapp.protocol.MaxUser
import ru.obvato.nativeapp.protocol.MyMaxIdentity
import ru.obvato.nativeapp.protocol.ProfileSyncClient
import ru.obvato.nativeapp.ui.ProfileSharing
import ru.obvato.nativeapp.ui.ProfileSyncPanel

@Composable
internal fun ProfileSyncSection(
    sharing: ProfileSharing?,
    user: MaxUser?,
    ownerId: Long?,
    identity: State<MyMaxIdentity?>,
    profileSync: ProfileSyncClient,
    client: MaxClient,
) {
    // user is only checked for null and is not passed on, but the panel stays hidden while it is
    // absent.
    if (sharing != null && user != null && ownerId != null) {
        ProfileSyncPanel(
            sharing = sharing,
            onChangeProfileLink = { linked -> updateLinkedDescription(linked, profileSync, ownerId, client, identity) },
        )
    }
}
