/*
 * Frame styles for a profile cover; ProfileCoverStyle uses ACCENT when none is given.
 */
package ru.obvato.nativeapp.protocol

enum class ProfileFrame { NONE, ACCENT, GRADIENT, NEON, ICE, FIRE }
