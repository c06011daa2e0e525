/*
 * Lists bubble styles, each with a stored id and a display label.
 */
package ru.obvato.nativeapp.protocol

enum class MessageBubbleStyle(val id: String, val label: String) {
    IOS("ios", "iOS"),
    SOFT("soft", "Мягкая"),
    CLASSIC("classic", "Классика"),
    CUSTOM("custom", "Своя форма");

    companion object {
        /**
         * Unknown or null ids resolve to IOS, so this lookup never fails.
         */
        fun fromId(id: String?): MessageBubbleStyle = entries.firstOrNull { it.id == id } ?: IOS
    }
}
