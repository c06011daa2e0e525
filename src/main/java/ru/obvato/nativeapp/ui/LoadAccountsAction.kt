/*
 * Wraps loadAccounts in a deferred suspend lambda, so a caller can start the load later with the
 * given client, user id and state holders.
 */
package ru.obvato.nativeapp.ui

import androidx.compose.runtime.MutableState
import ru.obvato.nativeapp.protocol.MyMaxIdentity
import ru.obvato.nativeapp.protocol.ProfileSyncClient

internal fun loadAccountsAction(
    client: ProfileSyncClient,
    userId: Long,
    users: MutableState<List<MyMaxIdentity>>,
    after: MutableState<Long?>,
): suspend () -> Unit = { loadAccounts(client, userId, users, after) }
