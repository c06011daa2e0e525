/*
 * Holds the chat list's search visibility, query and folder filter as observable Compose state.
 * The Saver lets this state be stored and restored, for example by rememberSaveable.
 */
package ru.obvato.nativeapp.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.saveable.Saver
import androidx.compose.runtime.saveable.listSaver

class ChatListControls(searchOpen: Boolean = false, searchQuery: String = "", filter: ChatFolderFilter = ChatFolderFilter.ALL) {
    var searchOpen by mutableStateOf(searchOpen); var searchQuery by mutableStateOf(searchQuery); var filter by mutableStateOf(filter)
    /**
     * The filter is stored by its name, and restore reads the values back in the same order. An
     * unknown name falls back to ALL.
     */
    companion object { val Saver = listSaver<ChatListControls, Any>(save = { listOf(it.searchOpen, it.searchQuery, it.filter.name) },
        restore = { ChatListControls(it[0] as Boolean, it[1] as String, ChatFolderFilter.entries.find { value -> value.name == it[2] } ?: ChatFolderFilter.ALL) }) }
}
