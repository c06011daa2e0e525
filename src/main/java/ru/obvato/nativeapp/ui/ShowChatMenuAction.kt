/*
 * Builds a click action that marks a chat as the menu target.
 */
package ru.obvato.nativeapp.ui

import androidx.compose.runtime.MutableState
import ru.obvato.nativeapp.protocol.MaxChat

/**
 * Writing menuChat recomposes whatever reads it, with this chat selected.
 */
internal fun ShowChatMenuAction(chat: MaxChat, menuChat: MutableState<MaxChat?>): () -> Unit = { menuChat.value = chat }
