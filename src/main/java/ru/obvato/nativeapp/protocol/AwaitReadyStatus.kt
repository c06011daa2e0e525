/*
 * Suspends until the client's connection status flow emits READY, then returns that value.
 */
package ru.obvato.nativeapp.protocol

import kotlinx.coroutines.flow.first

suspend fun awaitReadyStatus(client: MaxClient): ConnectionStatus {
    return client.connectionStatus.first {
        isReadyStatus(it)
    }
}
