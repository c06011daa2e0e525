/*
 * Declares a file-private pattern accepting only # followed by six hex digits, like #8B78FF.
 */
package ru.obvato.nativeapp.protocol

private val hexColorPattern = Regex("^#[0-9A-Fa-f]{6}$")
