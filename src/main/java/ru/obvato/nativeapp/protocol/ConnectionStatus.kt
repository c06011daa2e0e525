/*
 * Connection lifecycle stages, from disconnected through handshake to ready.
 */
package ru.obvato.nativeapp.protocol

enum class ConnectionStatus {
    DISCONNECTED,
    CONNECTING,
    HANDSHAKING,
    READY,
}
