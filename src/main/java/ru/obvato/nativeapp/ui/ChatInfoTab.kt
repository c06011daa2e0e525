/*
 * Lists the chat-info tabs with display labels, visible only within this file.
 */
package ru.obvato.nativeapp.ui

private enum class ChatInfoTab(val label: String) { PHOTOS("Фото"), VIDEOS("Видео"), FILES("Файлы"), VOICE("Голосовые"), LINKS("Ссылки"), MEMBERS("Участники") }
