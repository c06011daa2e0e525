package ru.obvato.nativeapp.protocol

/** Visual style of the navigation. */
enum class NavigationStyle { PILL, LINE, ICONS }
