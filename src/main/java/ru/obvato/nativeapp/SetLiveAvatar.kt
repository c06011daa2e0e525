/*
 * Saves a picked file as the live avatar and pushes the returned appearance into UI state; a null
 * result returns false.
 */
package ru.obvato.nativeapp

import androidx.compose.runtime.MutableState
import ru.obvato.nativeapp.protocol.ProfileAppearance
import ru.obvato.nativeapp.protocol.ProfileAppearanceStore

suspend fun setLiveAvatar(file: PickedFile, store: ProfileAppearanceStore, ownerId: Long?, appearance: MutableState<ProfileAppearance>): Boolean =
    store.setLiveAvatar(ownerId, file)?.let {
        appearance.value = it
        true
    } ?: false
