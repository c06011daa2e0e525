/*
 * Holds one protocol frame: command, sequence number, opcode and an optional key-value payload.
 */
package ru.obvato.nativeapp.protocol

data class MaxFrame(
    val cmd: Int,
    val seq: Int,
    val opcode: Int,
    val payload: Map<String, Any?>?,
)
