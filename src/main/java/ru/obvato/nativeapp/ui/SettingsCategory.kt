/*
 * Fixed set of settings sections, each carrying a Russian title, a short description, a filled
 * Material icon and an accent tint.
 */
package ru.obvato.nativeapp.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ChatBubble
import androidx.compose.material.icons.filled.ColorLens
import androidx.compose.material.icons.filled.Info
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.filled.Storage
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector

/**
 * Declaration order sets each constant's ordinal and the order of entries, so reordering the
 * constants changes any ordering derived from them.
 */
enum class SettingsCategory(val title: String, val description: String, val icon: ImageVector, val tint: Color) {
    /**
     * Tints are 32-bit ARGB literals whose leading FF byte makes them fully opaque; the last six
     * hex digits give the red, green and blue channels.
     */
    APPEARANCE("Оформление", "Темы, баннер и вид чатов", Icons.Filled.ColorLens, Color(0xFFC5ADFF)),
    ACCOUNT("Аккаунт", "Профили, сессии и язык", Icons.Filled.Person, Color(0xFF8FCAFF)),
    CHATS("Чаты", "Контакты, папки и избранное", Icons.Filled.ChatBubble, Color(0xFF88DED1)),
    PRIVACY("Приватность", "Активность, сообщения и уведомления", Icons.Filled.Lock, Color(0xFFFFC58C)),
    STORAGE("Данные", "Архив и офлайн-кэш", Icons.Filled.Storage, Color(0xFF9BBAFF)),
    ABOUT("О приложении", "Помощь и сообщество MyMAX", Icons.Filled.Info, Color(0xFFFFAFD0)),
}
