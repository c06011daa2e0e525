/*
 * Builds one map from resource name to resource for each kind of Compose resource, each created on
 * first access by a lazy delegate. Only the drawable map gets entries, from the common-main
 * collector writing into a fresh mutable map. The string, array, plural and font maps stay empty.
 */
@file:OptIn(InternalResourceApi::class)

package ru.obvato.nativeapp.resources

import org.jetbrains.compose.resources.DrawableResource
import org.jetbrains.compose.resources.FontResource
import org.jetbrains.compose.resources.InternalResourceApi
import org.jetbrains.compose.resources.PluralStringResource
import org.jetbrains.compose.resources.StringArrayResource
import org.jetbrains.compose.resources.StringResource

/**
 * Keys are plain names such as badge_plus. Filling this map also forces every badge drawable to be
 * built.
 */
internal actual val Res.allDrawableResources: Map<String, DrawableResource> by lazy {
    mutableMapOf<String, DrawableResource>().apply {
        _collectCommonMainDrawable0Resources(this)
    }
}

internal actual val Res.allStringResources: Map<String, StringResource> by lazy {
    mutableMapOf<String, StringResource>()
}

internal actual val Res.allStringArrayResources: Map<String, StringArrayResource> by lazy {
    mutableMapOf<String, StringArrayResource>()
}

internal actual val Res.allPluralStringResources: Map<String, PluralStringResource> by lazy {
    mutableMapOf<String, PluralStringResource>()
}

internal actual val Res.allFontResources: Map<String, FontResource> by lazy {
    mutableMapOf<String, FontResource>()
}
