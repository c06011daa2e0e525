/*
 * Banner height presets, each carrying its height in dp: 102, 152 or 206.
 */
package ru.obvato.nativeapp.protocol

enum class BannerHeight(val dp: Int) {
    COMPACT(102),
    STANDARD(152),
    TALL(206),
}
