/*
 * Appearance settings pages, in declaration order, each carrying a Russian label string.
 */
package ru.obvato.nativeapp.ui

internal enum class AppearancePage(
    val label: String,
) {
    PROFILE("Профиль"),
    INTERFACE("Интерфейс"),
    CHATS("Чаты"),
}
