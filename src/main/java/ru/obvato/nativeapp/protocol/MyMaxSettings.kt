/*
 * Holds the client's user preferences as one immutable value. Every field has a default, so
 * constructing it with no arguments gives the starting configuration. A changed setting is made
 * with the data class copy method, so the original instance is never modified. Appearance options
 * are grouped in the nested InterfaceAppearance value.
 */
package ru.obvato.nativeapp.protocol

/**
 * wallpaperPath is the only nullable field and starts as null; customAccentHex starts as a #RRGGBB
 * string.
 */
data class MyMaxSettings(
    val ghostMode: Boolean = false,
    val antiDelete: Boolean = true,
    val showEditHistory: Boolean = true,
    val notificationsEnabled: Boolean = true,
    val notificationSoundEnabled: Boolean = true,
    val backgroundService: Boolean = false,
    val batterySaver: Boolean = false,
    val themePreset: ThemePreset = ThemePreset.DARK_BLUE,
    val wallpaperPath: String? = null,
    val wallpaperIsVideo: Boolean = false,
    val wallpaperDim: Float = 0.35f,
    val language: MyMaxLanguage = MyMaxLanguage.RUSSIAN,
    val accentPreset: AccentPreset = AccentPreset.FOLLOW_THEME,
    val customAccentHex: String = "#8B78FF",
    val chatDensity: ChatDensity = ChatDensity.COMFORTABLE,
    val bubbleStyle: MessageBubbleStyle = MessageBubbleStyle.IOS,
    val bubbleRadiusDp: Float = 18f,
    val messageFontScale: Float = 1f,
    val showSenderAvatars: Boolean = true,
    val showMessageTimestamps: Boolean = true,
    val reduceMotion: Boolean = false,
    val navigationStyle: NavigationStyle = NavigationStyle.PILL,
    val interfaceAppearance: InterfaceAppearance = InterfaceAppearance()
)
