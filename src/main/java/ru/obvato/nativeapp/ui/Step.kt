/*
 * Four ordered stages of the PIN dialog in PrivateChatsDialog.kt.
 */
package ru.obvato.nativeapp.ui

internal enum class Step { CREATE, CONFIRM, VERIFY, LIST }
