/*
 * Three fade styles for a banner. No behaviour is attached here.
 */
package ru.obvato.nativeapp.protocol

enum class BannerFade { SOFT, DEEP, NONE }
