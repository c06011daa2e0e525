/*
 * Builds the action behind the verification button: it sends the code to the MyMAX server, then
 * clears and closes the code form and refreshes the identity.
 */
package ru.obvato.nativeapp.ui

import androidx.compose.runtime.MutableState
import ru.obvato.nativeapp.protocol.ProfileSyncClient

internal fun verifyCodeAction(
    sync: ProfileSyncClient,
    userId: Long,
    onRefreshIdentity: () -> Unit,
    code: MutableState<String>,
    showCode: MutableState<Boolean>,
    message: MutableState<String?>,
): suspend () -> Unit = {
    sync.claimAdmin(userId, code.value)
    code.value = ""
    showCode.value = false
    onRefreshIdentity()
}
