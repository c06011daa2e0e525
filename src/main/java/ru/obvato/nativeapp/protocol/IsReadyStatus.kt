/*
 * Returns true only for READY, the filter used when waiting for readiness.
 */
package ru.obvato.nativeapp.protocol

fun isReadyStatus(status: ConnectionStatus): Boolean {
    return status == ConnectionStatus.READY
}
