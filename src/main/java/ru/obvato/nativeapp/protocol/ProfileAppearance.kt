package ru.obvato.nativeapp.protocol

/** Profile appearance: banner, nickname colouring, cover and live avatar. */
data class ProfileAppearance(
    val bannerPath: String? = null,
    val bannerIsVideo: Boolean = false,
    val nicknameStyle: NicknameStyle = NicknameStyle.THEME,
    val nicknameColorHex: String = "#8B78FF",
    val nicknameSecondHex: String = "#67DCF5",
    val cover: ProfileCoverStyle = ProfileCoverStyle(),
    val liveAvatar: LiveAvatar? = null,
)

/**
 * Declares a module-wide pattern accepting only # followed by six hex digits, like #8B78FF.
 */
internal val hexColorPattern = Regex("^#[0-9A-Fa-f]{6}$")
