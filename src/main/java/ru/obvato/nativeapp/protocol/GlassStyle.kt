/*
 * Glass effect levels, each with a label and an intensity from 0 to 1.
 */
package ru.obvato.nativeapp.protocol

enum class GlassStyle(val label: String, val intensity: Float) {
    OFF("Выкл.", 0f), SOFT("Лёгкое", .62f), BRIGHT("Яркое", 1f),
}
