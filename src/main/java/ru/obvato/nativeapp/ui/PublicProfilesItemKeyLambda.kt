/*
 * Turns a per-item key function into a per-index one by reading items at that index.
 */
package ru.obvato.nativeapp.ui

import kotlin.jvm.internal.Lambda

// Maps an item index to the key of the item at that index.
class PublicProfilesItemKeyLambda(
  private val key: Function1<Any, Any>,
  private val items: List<Any>,
) : Lambda<Any>(1), Function1<Int, Any> {
  /**
   * An index outside items throws.
   */
  override fun invoke(i: Int): Any = key(items[i])
}
