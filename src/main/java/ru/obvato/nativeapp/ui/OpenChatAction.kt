/*
 * Builds a click action that opens a chat.
 */
package ru.obvato.nativeapp.ui

import ru.obvato.nativeapp.protocol.MaxChat

/**
 * The chat is captured when the action is built, and its id is read on each call.
 */
internal fun OpenChatAction(onOpenChat: (Long) -> Unit, chat: MaxChat): () -> Unit = { onOpenChat(chat.id) }
