/*
 * The common side of the resource maps; ActualResourceCollectors.kt holds the actual ones.
 */
package ru.obvato.nativeapp.resources

import org.jetbrains.compose.resources.DrawableResource
import org.jetbrains.compose.resources.FontResource
import org.jetbrains.compose.resources.PluralStringResource
import org.jetbrains.compose.resources.StringArrayResource
import org.jetbrains.compose.resources.StringResource

/**
 * Each of these maps is keyed by a String name and filled by each platform's actual declaration,
 * so callers can look up a drawable, string, string array, plural or font by name at run time;
 * Map.get returns null for an unknown name.
 */
internal expect val Res.allDrawableResources: Map<String, DrawableResource>
internal expect val Res.allStringResources: Map<String, StringResource>
internal expect val Res.allStringArrayResources: Map<String, StringArrayResource>
internal expect val Res.allPluralStringResources: Map<String, PluralStringResource>
internal expect val Res.allFontResources: Map<String, FontResource>
