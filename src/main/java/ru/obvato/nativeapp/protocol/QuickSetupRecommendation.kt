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

/**
 * Maps device traits, font scale and user choices to quick-setup settings; battery saver also
 * forces reduced motion, and one compact flag sets both density and layout.
 */
fun recommendQuickSetup(
    device: SetupDevice,
    fontScale: Float,
    priority: SetupPriority,
    spacing: SetupSpacing,
): QuickSetupRecommendation {
    // Power saving forces battery saver; otherwise AUTOMATIC follows limited memory.
    val batterySaver = device.powerSaving || when (priority) {
        SetupPriority.AUTOMATIC -> device.limitedMemory
        SetupPriority.MOTION -> false
        SetupPriority.BATTERY -> true
    }

    val compactLayout = when (spacing) {
        // Example: width 360 with font scale 1.15 gives compact, but width 0 or scale 1.2 does
        // not.
        SetupSpacing.AUTOMATIC -> device.screenWidthDp in 1..360 && fontScale < 1.2f
        SetupSpacing.COMPACT -> true
        SetupSpacing.COMFORTABLE -> false
    }

    return QuickSetupRecommendation(
        reduceMotion = device.systemReducedMotion || batterySaver,
        batterySaver = batterySaver,
        chatDensity = if (compactLayout) ChatDensity.COMPACT else ChatDensity.COMFORTABLE,
        chatListLayout = if (compactLayout) ChatListLayout.COMPACT else ChatListLayout.STANDARD,
    )
}
