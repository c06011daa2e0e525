/*
 * Four ordered stages, visible only inside this file because the enum is private.
 */
package ru.obvato.nativeapp.ui

private enum class Step { CREATE, CONFIRM, VERIFY, LIST }
