/*
 * Builds the action behind the username button: it saves the cleaned username on the MyMAX
 * server, hands it to the caller's link callback and then refreshes the identity.
 */
package ru.obvato.nativeapp.ui

import androidx.compose.runtime.MutableState
import ru.obvato.nativeapp.protocol.ProfileSyncClient

internal fun linkUsernameAction(
    sync: ProfileSyncClient,
    userId: Long,
    clean: String,
    onRefreshIdentity: () -> Unit,
    onLinkUsername: suspend (String) -> Unit,
    message: MutableState<String?>,
): suspend () -> Unit = {
    sync.setUsername(userId, clean)
    onLinkUsername(clean)
    onRefreshIdentity()
}
