/*
 * Pairs a requested PrivacyAction with an owner and optional chat, default null.
 */
package ru.obvato.nativeapp.protocol

data class PrivacyPrompt(val owner: Long, val action: PrivacyAction, val chat: Long? = null)
