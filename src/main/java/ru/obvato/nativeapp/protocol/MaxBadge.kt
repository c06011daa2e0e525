/*
 * Immutable badge record with id, title, symbol, an optional icon path and two flags.
 */
package ru.obvato.nativeapp.protocol

data class MaxBadge(
    val id: String,
    val title: String,
    val symbol: String,
    val iconPath: String? = null,
    val isBuiltIn: Boolean = false,
    val isComingSoon: Boolean = false,
)
