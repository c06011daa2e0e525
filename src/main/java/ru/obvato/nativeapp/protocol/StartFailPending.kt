/*
 * Fails every pending request on the client with one fixed disconnect message.
 */
package ru.obvato.nativeapp.protocol

suspend fun startFailPending(client: MaxClient) {
    client.failAllPending("Соединение разорвано")
}
