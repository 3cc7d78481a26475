/*
 * Reads the bundled elteria-data.zip resource and returns its raw bytes.
 */
package app.elteria

import app.elteria.generated.resources.Res

internal class BundledDataBytesLoader {
    suspend operator fun invoke(): ByteArray =
        Res.readBytes("files/elteria-data.zip")
}
