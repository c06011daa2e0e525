/*
 * Holds the motion, battery, density and list-layout settings that recommendQuickSetup returns.
 */
package ru.obvato.nativeapp.protocol

data class QuickSetupRecommendation(
    val reduceMotion: Boolean,
    val batterySaver: Boolean,
    val chatDensity: ChatDensity,
    val chatListLayout: ChatListLayout,
)
