/*
 * Turns a per-item key function into a per-index one by reading items at that index.
 */
package ru.obvato.nativeapp.ui

// Maps an item index to the key of the item at that index.
class PublicProfilesItemKey(
  private val key: (Any) -> Any,
  private val items: List<Any>,
) : (Int) -> Any {
  /**
   * An index outside items throws.
   */
  override fun invoke(i: Int): Any = key(items[i])
}
