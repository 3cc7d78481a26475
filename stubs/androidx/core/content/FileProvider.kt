/*
 * Stand-in for androidx.core.content.FileProvider (androidx.core is not served to these
 * machines): getUriForFile gives the content:// Uri of a file under the app's files or cache
 * folder, named by the given authority.
 */
package androidx.core.content

import android.content.Context
import android.net.Uri
import java.io.File

object FileProvider {
    @JvmStatic
    fun getUriForFile(context: Context, authority: String, file: File): Uri {
        val path = file.canonicalFile
        val root = listOf("files" to context.filesDir, "cache" to context.cacheDir)
            .firstOrNull { (_, dir) -> path.startsWith(dir.canonicalFile) }
            ?: throw IllegalArgumentException("Failed to find configured root that contains $path")
        return Uri.Builder().scheme("content").authority(authority)
            .appendPath(root.first)
            .appendEncodedPath(path.relativeTo(root.second.canonicalFile).invariantSeparatorsPath)
            .build()
    }
}
