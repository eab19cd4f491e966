/*
 * Returns the path of a named cache subfolder, creating the folder first if it is absent.
 */
package unnamed

import android.content.Context
import java.io.File

object CacheDirUtils {
    fun getCacheDirPath(context: Context, name: String): String =
        File(context.cacheDir, name).apply { mkdirs() }.path
}
