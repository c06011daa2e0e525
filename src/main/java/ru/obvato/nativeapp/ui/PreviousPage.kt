/*
 * Remembers the page index seen on the previous composition, so pageMotion can tell the direction
 * of a page change. It is a plain holder: writing index causes no recomposition.
 */
package ru.obvato.nativeapp.ui

internal class PreviousPage(var index: Int)
