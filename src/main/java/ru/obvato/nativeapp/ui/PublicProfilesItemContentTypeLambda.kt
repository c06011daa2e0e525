/*
 * Turns a per-item content type function into a per-index one by reading items at that index.
 */
package ru.obvato.nativeapp.ui

import kotlin.jvm.internal.Lambda

// Maps an item index to the content type of the item at that index.
class PublicProfilesItemContentTypeLambda(
  private val contentType: Function1<Any, Any?>,
  private val items: List<Any>,
) : Lambda<Any?>(1), Function1<Int, Any?> {
  /**
   * An index outside items throws.
   */
  override fun invoke(i: Int): Any? = contentType(items[i])
}
