/*
 * Lists the chat-info tabs with display labels.
 */
package ru.obvato.nativeapp.ui

internal enum class ChatInfoTab(val label: String) { PHOTOS("Фото"), VIDEOS("Видео"), FILES("Файлы"), VOICE("Голосовые"), LINKS("Ссылки"), MEMBERS("Участники") }
