/*
 * Three speed choices with display labels, durations rising from 130 to 350.
 */
package ru.obvato.nativeapp.protocol

/** Page transition speed with its duration in milliseconds. */
enum class PageSpeed(val label: String, val durationMs: Int) {
    FAST("Быстро", 130),
    NORMAL("Обычно", 210),
    SLOW("Медленно", 350),
}
