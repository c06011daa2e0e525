/*
 * Holds profile cover look settings; every field has a default, so a no-argument constructor
 * works.
 */
package ru.obvato.nativeapp.protocol

data class ProfileCoverStyle(
    val fade: BannerFade = BannerFade.SOFT,
    val height: BannerHeight = BannerHeight.STANDARD,
    val frame: ProfileFrame = ProfileFrame.ACCENT,
    val playVideo: Boolean = true,
)
