/*
 * Persists an InterfaceAppearance as flat key-value entries and rebuilds it, with every key built
 * by key(). load reads each entry and falls back to a fixed default when the entry is missing or
 * its text no longer matches an enum constant, so stale data never makes it fail. save writes
 * every field back as an enum name, a Boolean, a comma-joined list or a decimal string. Both
 * methods use the same key names, so renaming a key in only one of them loses that setting on the
 * next load.
 */
package ru.obvato.nativeapp.protocol

import ru.obvato.nativeapp.KeyValueStorage

class InterfaceAppearanceStore(private val storage: KeyValueStorage) {
    fun load(): InterfaceAppearance {
        // The tab order is the saved order followed by every MainTab, and distinct keeps first
        // occurrences. Saved tabs therefore come first and any tabs missing from storage are
        // appended: with entries A, B, C and saved "C,A" the result is C, A, B. Hidden tabs keep
        // only those marked optional, so stored data can't hide a non-optional tab.
        val navigation = NavigationLayout(
            order = (tabs("tab_order") + MainTab.entries).distinct(),
            hidden = tabs("hidden_tabs").filter { it.optional }.toSet(),
            glass = storage.getString(key("glass")).let { saved -> GlassStyle.values().firstOrNull { it.name == saved } } ?: GlassStyle.SOFT
        )
        // Enum settings are matched by exact constant name, so renaming a constant resets that
        // setting to its default. Deleted-message opacity is parsed from a string and clamped to
        // 30..100, so "10" gives 30 and a missing or non-numeric value gives 100.
        return InterfaceAppearance(
            chatListLayout = storage.getString(key("list_layout")).let { save -> ChatListLayout.values().firstOrNull { it.name == save } } ?: ChatListLayout.STANDARD,
            avatarShape = storage.getString(key("avatar_shape")).let { save -> AvatarShape.values().firstOrNull { it.name == save } } ?: AvatarShape.CIRCLE,
            showChatPreview = storage.getBoolean(key("chat_preview"), true),
            showChatDate = storage.getBoolean(key("chat_date"), true),
            showNavigationBadge = storage.getBoolean(key("navigation_badge"), true),
            chatBackdrop = storage.getString(key("chat_backdrop")).let { save -> ChatBackdrop.values().firstOrNull { it.name == save } } ?: ChatBackdrop.PLAIN,
            chatAvatarSize = storage.getString(key("chat_avatar_size")).let { save -> ChatAvatarSize.values().firstOrNull { it.name == save } } ?: ChatAvatarSize.STANDARD,
            unreadMarker = storage.getString(key("unread_marker")).let { save -> UnreadMarker.values().firstOrNull { it.name == save } } ?: UnreadMarker.COUNT,
            twoLineChatPreview = storage.getBoolean(key("chat_preview_two_lines"), false),
            showChatDividers = storage.getBoolean(key("chat_dividers"), true),
            deletedMessages = DeletedMessageAppearance(
                opacityPercent = storage.getString(key("deleted_opacity"))?.toIntOrNull()?.coerceIn(30, 100) ?: 100,
                showOutline = storage.getBoolean(key("deleted_outline"), false),
                showLabel = storage.getBoolean(key("deleted_label"), true)
            ),
            messageLook = MessageLook(
                incomingHex = MessageLook.validColor(storage.getString(key("bubble_in"))),
                outgoingHex = MessageLook.validColor(storage.getString(key("bubble_out"))),
                gradient = storage.getBoolean(key("bubble_gradient"), false),
                outline = storage.getBoolean(key("bubble_outline"), false),
                font = storage.getString(key("message_font")).let { save -> MessageFont.values().firstOrNull { it.name == save } } ?: MessageFont.SYSTEM
            ),
            showListAvatars = storage.getBoolean(key("list_avatars"), true),
            listTextSize = loadEnum("list_text_size", ListTextSize.NORMAL),
            pageEffect = loadEnum("page_effect", PageEffect.SLIDE),
            navigation = navigation,
            pageSpeed = loadEnum("page_speed", PageSpeed.NORMAL)
        )
    }

    /**
     * Writes every field, including the full tab order and the hidden tabs as comma-separated
     * constant names, which tabs() splits back on load. The opacity is stored as its decimal
     * string so load can parse and clamp it.
     */
    fun save(appearance: InterfaceAppearance) {
        storage.putString(key("tab_order"), appearance.navigation.order.joinToString(",") { it.name })
        storage.putString(key("hidden_tabs"), appearance.navigation.hidden.joinToString(",") { it.name })
        storage.putString(key("glass"), appearance.navigation.glass.name)
        storage.putBoolean(key("list_avatars"), appearance.showListAvatars)
        storage.putString(key("list_text_size"), appearance.listTextSize.name)
        storage.putString(key("page_effect"), appearance.pageEffect.name)
        storage.putString(key("page_speed"), appearance.pageSpeed.name)
        storage.putString(key("bubble_in"), appearance.messageLook.incomingHex)
        storage.putString(key("bubble_out"), appearance.messageLook.outgoingHex)
        storage.putBoolean(key("bubble_gradient"), appearance.messageLook.gradient)
        storage.putBoolean(key("bubble_outline"), appearance.messageLook.outline)
        storage.putString(key("message_font"), appearance.messageLook.font.name)
        storage.putString(key("list_layout"), appearance.chatListLayout.name)
        storage.putString(key("avatar_shape"), appearance.avatarShape.name)
        storage.putBoolean(key("chat_preview"), appearance.showChatPreview)
        storage.putBoolean(key("chat_date"), appearance.showChatDate)
        storage.putBoolean(key("navigation_badge"), appearance.showNavigationBadge)
        storage.putString(key("chat_backdrop"), appearance.chatBackdrop.name)
        storage.putString(key("chat_avatar_size"), appearance.chatAvatarSize.name)
        storage.putString(key("unread_marker"), appearance.unreadMarker.name)
        storage.putBoolean(key("chat_preview_two_lines"), appearance.twoLineChatPreview)
        storage.putBoolean(key("chat_dividers"), appearance.showChatDividers)
        storage.putString(key("deleted_opacity"), appearance.deletedMessages.opacityPercent.toString())
        storage.putBoolean(key("deleted_outline"), appearance.deletedMessages.showOutline)
        storage.putBoolean(key("deleted_label"), appearance.deletedMessages.showLabel)
    }

    /**
     * Splits the comma list and drops names that match no MainTab. A missing entry becomes an
     * empty string, whose single empty piece matches nothing, so the result is an empty list.
     */
    private fun tabs(name: String): List<MainTab> = storage.getString(key(name)).orEmpty().split(",")
        .mapNotNull { saved -> MainTab.entries.firstOrNull { it.name == saved } }

    /**
     * This is the generic form of the name lookup written out inline in load; the reified T lets
     * enumValues list the constants of the requested enum.
     */
    private inline fun <reified T : Enum<T>> loadEnum(name: String, default: T): T = storage.getString(key(name))
        .let { saved -> enumValues<T>().firstOrNull { it.name == saved } } ?: default

    /**
     * All keys share the mymax_interface_ prefix, which keeps them apart from other entries in the
     * same storage.
     */
    private fun key(name: String) = "mymax_interface_$name"
}
