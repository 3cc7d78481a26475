/*
 * Res is the root that resource accessors hang from: its empty nested objects give extension
 * properties such as Res.drawable.app_icon a namespace. readBytes and getUri resolve a relative
 * path under the shared resource root.
 */
package app.elteria.generated.resources

import org.jetbrains.compose.resources.ExperimentalResourceApi
import org.jetbrains.compose.resources.InternalResourceApi
import org.jetbrains.compose.resources.getResourceUri
import org.jetbrains.compose.resources.readResourceBytes
import java.net.URISyntaxException

@OptIn(ExperimentalResourceApi::class, InternalResourceApi::class)
object Res {
  object array

  object drawable

  object font

  object plurals

  object string

  /**
   * The path is relative, so "drawable/app_icon.png" reads
   * composeResources/app.elteria.generated.resources/drawable/app_icon.png.
   */
  suspend fun readBytes(path: String): ByteArray =
    readResourceBytes("composeResources/app.elteria.generated.resources/" + path)

  /**
   * The root string here must match the MD prefix in the drawable file, or paths and declared
   * resources diverge.
   */
  @Throws(URISyntaxException::class)
  fun getUri(path: String): String =
    getResourceUri("composeResources/app.elteria.generated.resources/" + path)
}
