/*
 * Sends a keepalive frame on a repeating timer while the scope stays active, but only when the
 * status is READY. The wait comes before each send, so the first frame goes out after one full
 * interval.
 */
package ru.obvato.nativeapp.protocol

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive

suspend fun keepaliveLoop(client: MaxClient, scope: CoroutineScope) {
    while (scope.isActive) {
        // Battery saver uses a longer 30s interval; otherwise 25s.
        val keepaliveIntervalMs = if (client._settings.value.batterySaver) 30_000L else 25_000L
        delay(keepaliveIntervalMs)
        if (client._connectionStatus.value == ConnectionStatus.READY) {
            // The interactive flag is the inverse of ghostMode. Send failures are swallowed, so
            // the loop keeps running.
            runCatching { client.sendRawFrame(MaxFrame(0, client.nextSeq(), MaxOpcode.PING, mapOf("interactive" to !client._settings.value.ghostMode))) }
        }
    }
}
