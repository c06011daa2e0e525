/*
 * Returns null for every item, so all items share one content type.
 */
package ru.obvato.nativeapp.ui

// Default content type for list items: always null.
object PublicProfilesNullContentType : (Any) -> Nothing? {
  override fun invoke(item: Any): Nothing? = null
}
