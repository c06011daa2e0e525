/*
 * Defines the badge drawables of the common source set. Each init_ function builds a
 * DrawableResource from an id and one image path. Each Res.drawable property returns the cached
 * copy from CommonMainDrawable0. The collector registers all four under their plain names for the
 * all-drawables map.
 */
@file:OptIn(InternalResourceApi::class)

package ru.obvato.nativeapp.resources

import org.jetbrains.compose.resources.DrawableResource
import org.jetbrains.compose.resources.InternalResourceApi
import org.jetbrains.compose.resources.ResourceItem

/**
 * Uses put, so a repeated name would keep the last resource. Reading each property here builds it
 * if it has not been built yet.
 */
@InternalResourceApi
internal fun _collectCommonMainDrawable0Resources(map: MutableMap<String, DrawableResource>) {
  map.put("badge_plus", CommonMainDrawable0.badge_plus)
  map.put("badge_snowflake", CommonMainDrawable0.badge_snowflake)
  map.put("badge_tester", CommonMainDrawable0.badge_tester)
  map.put("badge_verified", CommonMainDrawable0.badge_verified)
}

internal val Res.drawable.badge_plus: DrawableResource
  get() = CommonMainDrawable0.badge_plus

/**
 * A single ResourceItem with an empty qualifier set is the one variant for every configuration,
 * and the two -1 arguments are passed as given.
 */
internal fun init_badge_plus(): DrawableResource =
    DrawableResource("drawable:badge_plus", setOf(
      ResourceItem(setOf(), "composeResources/ru.obvato.nativeapp.resources/drawable/badge_plus.png", -1, -1),
    ))

internal val Res.drawable.badge_snowflake: DrawableResource
  get() = CommonMainDrawable0.badge_snowflake

internal fun init_badge_snowflake(): DrawableResource =
    DrawableResource("drawable:badge_snowflake", setOf(
      ResourceItem(setOf(), "composeResources/ru.obvato.nativeapp.resources/drawable/badge_snowflake.png", -1, -1),
    ))

internal val Res.drawable.badge_tester: DrawableResource
  get() = CommonMainDrawable0.badge_tester

internal fun init_badge_tester(): DrawableResource =
    DrawableResource("drawable:badge_tester", setOf(
      ResourceItem(setOf(), "composeResources/ru.obvato.nativeapp.resources/drawable/badge_tester.png", -1, -1),
    ))

internal val Res.drawable.badge_verified: DrawableResource
  get() = CommonMainDrawable0.badge_verified

internal fun init_badge_verified(): DrawableResource =
    DrawableResource("drawable:badge_verified", setOf(
      ResourceItem(setOf(), "composeResources/ru.obvato.nativeapp.resources/drawable/badge_verified.png", -1, -1),
    ))
