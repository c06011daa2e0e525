/*
 * Lists spacing choices; AUTOMATIC lets recommendQuickSetup decide from width and font scale.
 */
package ru.obvato.nativeapp.protocol

enum class SetupSpacing(
    val label: String,
) {
    AUTOMATIC("Авто"),
    COMPACT("Компактно"),
    COMFORTABLE("Свободно"),
}
