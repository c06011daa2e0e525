/*
 * Lists the four actions a PrivacyPrompt can request.
 */
package ru.obvato.nativeapp.protocol

enum class PrivacyAction { HIDE, LOCK, OPEN, MANAGE }
