/*
 * Exception with no message or fields, identified only by its type.
 */
package ru.obvato.nativeapp

internal class OldApk : Exception()
