/*
 * Immutable five-colour set for a badge, compared by value.
 */
package ru.obvato.nativeapp.ui

import androidx.compose.ui.graphics.Color

private data class BadgeFinish(
    val rim: Color,
    val body: Color,
    val core: Color,
    val mark: Color,
    val label: Color,
)
