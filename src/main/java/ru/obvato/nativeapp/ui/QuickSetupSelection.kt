/*
 * Holds one set of choices: four on/off flags plus a chat density and a chat list layout, compared
 * by value.
 */
package ru.obvato.nativeapp.ui

import ru.obvato.nativeapp.protocol.ChatDensity
import ru.obvato.nativeapp.protocol.ChatListLayout

data class QuickSetupSelection(
    val reduceMotion: Boolean,
    val ghostMode: Boolean,
    val notifications: Boolean,
    val batterySaver: Boolean,
    val chatDensity: ChatDensity,
    val chatListLayout: ChatListLayout,
)
