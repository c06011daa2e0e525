/*
 * Immutable value grouping a profile appearance with a name, an optional flag and a retry count.
 */
package ru.obvato.nativeapp.ui

import ru.obvato.nativeapp.protocol.ProfileAppearance

internal data class AppearanceUpdate(
    val enabled: Boolean?,
    val name: String,
    val appearance: ProfileAppearance,
    val retry: Int,
)
