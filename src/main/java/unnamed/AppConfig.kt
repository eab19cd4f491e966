package unnamed

import android.util.Log

/**
 * The app's global runtime state: ad switches and ad config flags, the revenue threshold from the
 * server's app config, the hot-start flags and the screen name that events carry.
 */
object AppConfig {
    private const val TAG = "StpAppConfig"

    private var mobConfigLoaded = false
    private var mobConfigPartial = false
    private var mobConfigReady = false
    private var intervalMillis = 10_000L
    private var minRevenueMicros = 0L
    private var page = ""
    private var skipHotStart = false
    private var inBackground = false
    private var adActivityPending = false
    private var hotScreenShowing = false
    private var splashActive = false
    private var adPending = false

    /** Set while a hot start finishes early, so the open ad's close skips the closing animation. */
    var isPendingHot = false

    /** False while the app is in the background (StpMobInit keeps it). */
    val isActive: Boolean
        get() = !inBackground

    /** Local switches of the app's layouts; no server key sets them. */
    val settings = Settings()

    class Settings {
        fun isNewLayoutEnabled(): Boolean = true
    }

    /** No purchase in this app removes ads. */
    fun isAdFree(): Boolean = false

    fun isAdBlocked(): Boolean = false

    fun isBrowserHidden(): Boolean = false

    fun isSplashAdEnabled(): Boolean = false

    fun isPreloadEnabled(): Boolean = false

    fun isMobConfigReady(): Boolean = mobConfigReady

    fun setMobConfigReady(ready: Boolean) {
        mobConfigReady = ready
    }

    fun isMobConfigLoaded(): Boolean = mobConfigLoaded

    fun setMobConfigLoaded(loaded: Boolean) {
        mobConfigLoaded = loaded
    }

    fun setMobConfigPartial(partial: Boolean) {
        mobConfigPartial = partial
    }

    fun setIntervalMillis(millis: Long) {
        intervalMillis = millis
    }

    fun setThreshold(micros: Long) {
        minRevenueMicros = micros
    }

    fun getMinRevenueMicros(): Long = minRevenueMicros

    fun getPage(): String = page

    fun logScreen(name: String) {
        page = name
        Log.i(TAG, "screen $name")
    }

    fun logEvent(name: String, value: String = "") {
        Log.i(TAG, "event $name $value page=$page")
    }

    /** Set before the app opens an outside page on purpose, so coming back shows no hot start. */
    fun isSkipHotStart(): Boolean = skipHotStart

    fun setSkipHotStart(skip: Boolean) {
        skipHotStart = skip
    }

    fun setInBackground(background: Boolean) {
        inBackground = background
    }

    /** Set when a full-screen ad is clicked: its AdActivity may be left behind in the stack. */
    fun isAdActivityPending(): Boolean = adActivityPending

    fun setAdActivityPending(pending: Boolean) {
        adActivityPending = pending
    }

    fun setHotScreenShowing(showing: Boolean) {
        hotScreenShowing = showing
    }

    fun setSplashActive(active: Boolean) {
        splashActive = active
    }

    fun isAdPending(): Boolean = adPending

    fun setAdPending(pending: Boolean) {
        adPending = pending
    }
}
