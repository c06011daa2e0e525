/*
 * Describes the device traits recommendQuickSetup reads; a width of 0 never counts as narrow.
 */
package ru.obvato.nativeapp.protocol

data class SetupDevice(
    val limitedMemory: Boolean,
    val powerSaving: Boolean,
    val systemReducedMotion: Boolean,
    val screenWidthDp: Int,
)
