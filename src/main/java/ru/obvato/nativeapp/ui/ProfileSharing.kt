/*
 * Wraps a ProfileSyncClient for one user as Compose state: enabled, name, status, failed and retry
 * trigger recomposition, while hasPreviousPublication is read once at construction.
 */
package ru.obvato.nativeapp.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import ru.obvato.nativeapp.protocol.ProfileSyncClient

/** Holds the profile sharing state and passes visibility changes to the client. */
class ProfileSharing internal constructor(
    private val client: ProfileSyncClient,
    private val userId: Long,
) {
    val available: Boolean get() = client.available

    /** Whether a non-blank profile name has already been published. */
    val hasPreviousPublication = client.publishedName(userId).isNotBlank()

    /**
     * Seeded from the client once and changed only through setVisible, so later client-side
     * changes are not seen here.
     */
    var enabled by mutableStateOf(client.sharingEnabled(userId))
        private set

    /** The name for the catalogue; changed only through rename. */
    var name by mutableStateOf(client.sharingName(userId))
        private set

    var status by mutableStateOf<String?>(null)
    var failed by mutableStateOf(false)
    var retry by mutableStateOf(0)
        private set

    /** Stores the visibility choice in the client, then updates the state. */
    fun setVisible(visible: Boolean) {
        // Written to the client first, so if that call throws the state keeps its old value.
        client.setSharingEnabled(userId, visible)
        enabled = visible
    }

    /** Stores the catalogue name in the client, then updates the state. */
    fun rename(value: String) {
        client.setSharingName(userId, value)
        name = value
    }

    /** Increments the retry counter to request another sync. */
    fun retrySync() {
        retry++
    }
}
