/*
 * Turns a per-item content type function into a per-index one by reading items at that index.
 */
package ru.obvato.nativeapp.ui

// Maps an item index to the content type of the item at that index.
class PublicProfilesItemContentType(
  private val contentType: (Any) -> Any?,
  private val items: List<Any>,
) : (Int) -> Any? {
  /**
   * An index outside items throws.
   */
  override fun invoke(i: Int): Any? = contentType(items[i])
}
