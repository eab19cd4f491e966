package unnamed

import android.content.Context

object CacheCleaner {
    /** Deletes what the app keeps in its cache folders; true when all of it went. */
    fun clearCache(context: Context): Boolean {
        var ok = true
        for (dir in listOfNotNull(context.cacheDir, context.externalCacheDir)) {
            dir.listFiles()?.forEach { if (!it.deleteRecursively()) ok = false }
        }
        return ok
    }
}
