/*
 * Gives typed reads and writes over the one private SharedPreferences file named stp_prefs. It
 * keeps a single cached store tied to the current application object.
 */
package unnamed

import android.content.Context
import android.content.SharedPreferences
import com.norririx.skits.shortplay.common.StpApplication

/** The app's key-value store over SharedPreferences. */
class PrefStore private constructor(
    private val app: Context,
    private val prefs: SharedPreferences
) {

    fun getBoolean(key: String, defValue: Boolean): Boolean = prefs.getBoolean(key, defValue)

    fun getInt(key: String, defValue: Int): Int = prefs.getInt(key, defValue)

    fun getLong(key: String, defValue: Long): Long = prefs.getLong(key, defValue)

    /**
     * defValue comes back only when the key is absent; a key stored with another type makes
     * SharedPreferences throw ClassCastException.
     */
    fun getString(key: String, defValue: String? = null): String? = prefs.getString(key, defValue)

    fun putString(key: String, value: String) {
        // apply() updates the in-memory map at once, so an immediate read sees the value, and it
        // writes to disk in the background.
        prefs.edit().putString(key, value).apply()
    }

    fun putBoolean(key: String, value: Boolean) {
        prefs.edit().putBoolean(key, value).apply()
    }

    fun putInt(key: String, value: Int) {
        prefs.edit().putInt(key, value).apply()
    }

    fun putLong(key: String, value: Long) {
        prefs.edit().putLong(key, value).apply()
    }

    companion object {
        @Volatile
        private var instance: PrefStore? = null

        /** One store per application object (a test's new application gets a new one). */
        @JvmStatic
        fun getInstance(): PrefStore {
            val app = StpApplication.getInstance()
            // A cached store made for another application object is passed over; a store built
            // over the current application replaces it in the cache.
            return instance?.takeIf { it.app === app } ?: synchronized(this) {
                PrefStore(app, app.getSharedPreferences("stp_prefs", Context.MODE_PRIVATE))
                    .also { instance = it }
            }
        }
    }
}
