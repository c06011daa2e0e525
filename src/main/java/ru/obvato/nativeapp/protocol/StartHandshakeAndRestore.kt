/*
 * Suspends until the client's handshake-and-restore routine finishes.
 */
package ru.obvato.nativeapp.protocol

suspend fun startHandshakeAndRestore(client: MaxClient) {
    client.performHandshakeAndRestore()
}
