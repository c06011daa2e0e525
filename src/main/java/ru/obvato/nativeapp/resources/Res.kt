/*
 * Roots every raw read and URI lookup at this module's composeResources folder by prefixing the
 * relative path. The nested empty objects only serve as receivers for extension properties such as
 * Res.drawable.badge_plus.
 */
package ru.obvato.nativeapp.resources

import org.jetbrains.compose.resources.InternalResourceApi
import org.jetbrains.compose.resources.getResourceUri
import org.jetbrains.compose.resources.readResourceBytes

@OptIn(InternalResourceApi::class)
internal object Res {
  public suspend fun readBytes(path: String): ByteArray =
      readResourceBytes("composeResources/ru.obvato.nativeapp.resources/" + path)

  public  fun getUri(path: String): String =
      getResourceUri("composeResources/ru.obvato.nativeapp.resources/" + path)

  public object drawable

  public object string

  public object font

  public object plurals

  public object array
}
