/*
 * Main navigation tabs with display labels; only CONTACTS and PROFILE are optional.
 */
package ru.obvato.nativeapp.protocol

enum class MainTab(val label: String, val optional: Boolean = false) {
    CHATS("Чаты"),
    CONTACTS("Контакты", optional = true),
    SETTINGS("Настройки"),
    PROFILE("Профиль", optional = true);
}
