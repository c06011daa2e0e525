/*
 * Holds every interface appearance option as one immutable value. Each field has a default, so
 * calling the constructor with no arguments gives the standard look, and changes are made with
 * copy.
 */
package ru.obvato.nativeapp.protocol

/**
 * Being a data class, two instances are equal only when all seventeen fields match, including the
 * nested values.
 */
data class InterfaceAppearance(
    val chatListLayout: ChatListLayout = ChatListLayout.STANDARD,
    val avatarShape: AvatarShape = AvatarShape.CIRCLE,
    val showChatPreview: Boolean = true,
    val showChatDate: Boolean = true,
    val showNavigationBadge: Boolean = true,
    val chatBackdrop: ChatBackdrop = ChatBackdrop.PLAIN,
    val chatAvatarSize: ChatAvatarSize = ChatAvatarSize.STANDARD,
    val unreadMarker: UnreadMarker = UnreadMarker.COUNT,
    val twoLineChatPreview: Boolean = false,
    val showChatDividers: Boolean = true,
    val deletedMessages: DeletedMessageAppearance = DeletedMessageAppearance(),
    val messageLook: MessageLook = MessageLook(),
    val showListAvatars: Boolean = true,
    val listTextSize: ListTextSize = ListTextSize.NORMAL,
    val pageEffect: PageEffect = PageEffect.SLIDE,
    val navigation: NavigationLayout = NavigationLayout(),
    val pageSpeed: PageSpeed = PageSpeed.NORMAL
)
