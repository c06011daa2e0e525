/*
 * Defines the chat-list filters with their display labels. matches tests each chat by its unread
 * count or its type string.
 */
package ru.obvato.nativeapp.ui

import ru.obvato.nativeapp.protocol.MaxChat

enum class ChatFolderFilter(val label: String) { ALL("Все"), UNREAD("Непрочитанные"), DIALOGS("Личные"), GROUPS("Группы"), CHANNELS("Каналы");
 /**
  * GROUPS accepts any type other than DIALOG or CHANNEL, so unrecognised types land there. The
  * comparisons are case-sensitive.
  */
 fun matches(chat: MaxChat) = when (this) { ALL -> true; UNREAD -> chat.unreadCount > 0; DIALOGS -> chat.type == "DIALOG"; GROUPS -> chat.type != "DIALOG" && chat.type != "CHANNEL"; CHANNELS -> chat.type == "CHANNEL" } }
