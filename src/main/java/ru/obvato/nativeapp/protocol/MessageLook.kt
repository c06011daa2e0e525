/*
 * Holds optional incoming and outgoing colors plus gradient, outline and font choices for
 * messages.
 */
package ru.obvato.nativeapp.protocol

data class MessageLook(
    val incomingHex: String? = null,
    val outgoingHex: String? = null,
    val gradient: Boolean = false,
    val outline: Boolean = false,
    val font: MessageFont = MessageFont.SYSTEM
) {
    companion object {
        private val hex = Regex("#[0-9a-fA-F]{6}")
        /**
         * Returns the value only when the whole string is "#" followed by six hex digits, such as
         * "#1A2b3C"; otherwise it returns null.
         */
        fun validColor(value: String?): String? = value?.takeIf { hex.matches(it) }
    }
}
