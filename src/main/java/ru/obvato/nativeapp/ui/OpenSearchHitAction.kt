/*
 * Builds a click action that opens a chat at one found message.
 */
package ru.obvato.nativeapp.ui

import ru.obvato.nativeapp.protocol.MaxChat
import ru.obvato.nativeapp.protocol.MaxMessage

internal fun OpenSearchHitAction(onOpenSearchResult: (Long, Long) -> Unit, chat: MaxChat, message: MaxMessage): () -> Unit =
        {
            onOpenSearchResult(chat.id, message.id)
        }
