package unnamed

import android.content.Context
import android.net.Uri
import okio.ByteString.Companion.encodeUtf8
import java.io.File

/**
 * Url helpers: a stable id for a page address (md5 hex, as the web cache names its files), the
 * cached favicon file of a site, and the http(s) / file-name checks of the video lists.
 */
object CryptoUtil {

    fun urlId(url: String): String = url.encodeUtf8().md5().hex()

    /** The favicon file the browser saved for the url's site, or null when none is stored. */
    fun iconPath(url: String, context: Context): String? {
        val file = iconFile(url, context)
        return if (file.isFile) file.path else null
    }

    /** Where the favicon of the url's site is kept (one file per host). */
    fun iconFile(url: String, context: Context): File =
        File(CacheDirUtils.getCacheDirPath(context, "web_icon"), urlId(Uri.parse(url).host ?: url))

    fun isRemoteUri(uri: String): Boolean = uri.startsWith("http://") || uri.startsWith("https://")

    fun fileNameOf(path: String): String = Uri.decode(path.trimEnd('/').substringAfterLast('/'))
}
