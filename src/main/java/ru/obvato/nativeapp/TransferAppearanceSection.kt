/*
 * Offers to copy the appearance of other saved accounts that differ from the default. Each copy
 * goes through copyAppearance, so the shared appearance state updates.
 */
package ru.obvato.nativeapp

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.key
import ru.obvato.nativeapp.protocol.ProfileAppearance
import ru.obvato.nativeapp.protocol.ProfileAppearanceStore
import ru.obvato.nativeapp.protocol.SavedAccount
import ru.obvato.nativeapp.ui.ProfileAppearanceTransfer

@Composable
fun TransferAppearanceSection(
    ownerId: Long?,
    store: ProfileAppearanceStore,
    appearance: MutableState<ProfileAppearance>,
    savedAccounts: State<List<SavedAccount>>,
) {
    // Nothing renders until the owner is known.
    if (ownerId == null) return
    // Other saved accounts whose appearance differs from the default one.
    val sources = savedAccounts.value.filter { it.userId != ownerId && store.get(it.userId) != ProfileAppearance() }
    if (sources.isNotEmpty()) {
        // Keying on ownerId discards the picker's remembered state whenever the owner changes.
        key(ownerId) {
            ProfileAppearanceTransfer(sources, onCopy = { sourceId -> copyAppearance(store, ownerId, appearance, sourceId) })
        }
    }
}
