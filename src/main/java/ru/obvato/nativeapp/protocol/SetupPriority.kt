/*
 * Lists quick-setup priorities, each carrying a Russian label.
 */
package ru.obvato.nativeapp.protocol

enum class SetupPriority(
    val label: String,
) {
    AUTOMATIC("Авто"),
    MOTION("Плавность"),
    BATTERY("Батарея"),
}
