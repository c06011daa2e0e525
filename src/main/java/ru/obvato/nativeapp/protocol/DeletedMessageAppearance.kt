/*
 * Deleted-message display settings; defaults are full opacity, no outline, label shown.
 */
package ru.obvato.nativeapp.protocol

data class DeletedMessageAppearance(
    val opacityPercent: Int = 100, val showOutline: Boolean = false, val showLabel: Boolean = true,
)
