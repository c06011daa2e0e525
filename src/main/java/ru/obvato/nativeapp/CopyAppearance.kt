/*
 * Copies another account's stored appearance onto the owner and pushes it into the UI state; a
 * null store result returns false.
 */
package ru.obvato.nativeapp

import androidx.compose.runtime.MutableState
import ru.obvato.nativeapp.protocol.ProfileAppearance
import ru.obvato.nativeapp.protocol.ProfileAppearanceStore

suspend fun copyAppearance(
    store: ProfileAppearanceStore,
    ownerId: Long,
    appearance: MutableState<ProfileAppearance>,
    sourceId: Long,
): Boolean =
    store.copyFrom(sourceId, ownerId)?.let {
        appearance.value = it
        true
    } ?: false
