/*
 * Holds the four badge drawables. Each is built by its init_ function on first read and then
 * shared by the accessors and the name map.
 */
package ru.obvato.nativeapp.resources

import org.jetbrains.compose.resources.DrawableResource

internal object CommonMainDrawable0 {
  val badge_plus: DrawableResource by lazy { init_badge_plus() }

  val badge_snowflake: DrawableResource by lazy { init_badge_snowflake() }

  val badge_tester: DrawableResource by lazy { init_badge_tester() }

  val badge_verified: DrawableResource by lazy { init_badge_verified() }
}
