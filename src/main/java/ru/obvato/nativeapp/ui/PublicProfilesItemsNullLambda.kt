/*
 * Returns null for every item, so all items share one content type.
 */
package ru.obvato.nativeapp.ui

import kotlin.jvm.internal.Lambda

// Default content type for list items: always null.
object PublicProfilesItemsNullLambda : Lambda<Nothing?>(1),
    Function1<Any, Nothing?> {
  override fun invoke(_it: Any): Nothing? = null
}
