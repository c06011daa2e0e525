/*
 * Declares an exception type that carries no message or cause.
 */
package ru.obvato.nativeapp

class InvalidApk : Exception()
