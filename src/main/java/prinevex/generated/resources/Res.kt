/*
 * Declares the Res namespace, with an empty nested object per resource kind, and two helpers that
 * prefix a relative path with the bundle's composeResources folder before reading it or resolving
 * it.
 */
@file:OptIn(InternalResourceApi::class)

package prinevex.generated.resources

import org.jetbrains.compose.resources.ExperimentalResourceApi
import org.jetbrains.compose.resources.InternalResourceApi
import org.jetbrains.compose.resources.readResourceBytes
import org.jetbrains.compose.resources.getResourceUri

public object Res {
  public object drawable

  public object string

  public object array

  public object plurals

  public object font

  /**
   * The path is appended with no separator, e.g. "files/a.bin" reads
   * "composeResources/prinevex.generated.resources/files/a.bin".
   */
  @ExperimentalResourceApi
  public suspend fun readBytes(path: String): ByteArray =
      readResourceBytes("composeResources/prinevex.generated.resources/" + path)

  /**
   * Uses the same prefixing as readBytes but returns the string from getResourceUri instead of the
   * bytes.
   */
  @ExperimentalResourceApi
  public fun getUri(path: String): String =
      getResourceUri("composeResources/prinevex.generated.resources/" + path)
}
