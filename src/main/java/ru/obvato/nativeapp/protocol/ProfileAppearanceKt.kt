/*
 * Declares a module-wide pattern accepting only # followed by six hex digits, like #8B78FF.
 */
package ru.obvato.nativeapp.protocol

internal val hexColorPattern = Regex("^#[0-9A-Fa-f]{6}$")
