/*
 * Holds a button's title plus optional URL, bot and web-app targets, all unset by default.
 */
package ru.obvato.nativeapp.protocol

data class MaxPostButton(
    val title: String,
    val url: String? = null,
    val botId: Long? = null,
    val startParam: String? = null,
    val webApp: String? = null,
    val isMiniApp: Boolean = false
)
