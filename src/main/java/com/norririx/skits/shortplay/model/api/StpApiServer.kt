/*
 * Singleton client for the EasyHttp library that supplies the request host and JSON body format,
 * and wraps the app's calls for albums, episodes, app settings, ad configuration and event
 * reporting. Each public method starts a coroutine on Dispatchers.IO and sends one request bound
 * to the application lifecycle. Results go back either through caller lambdas or by writing into
 * AppConfig and PrefStore, which hold the state these methods share. Failures are mostly
 * swallowed, so callers often get no signal at all when a request fails or returns nothing.
 */
package com.norririx.skits.shortplay.model.api

import com.hjq.http.EasyHttp
import com.hjq.http.config.IRequestBodyStrategy
import com.hjq.http.config.IRequestServer
import com.hjq.http.listener.OnHttpListener
import com.hjq.http.lifecycle.ApplicationLifecycle
import com.hjq.http.model.RequestBodyType
import com.norririx.skits.shortplay.common.StpApplication
import com.norririx.skits.shortplay.common.ext.getFirstInstallTime
import com.norririx.skits.shortplay.model.d.EventMobArgs
import com.norririx.skits.shortplay.model.d.ResponseAdBean
import com.norririx.skits.shortplay.model.d.ResponseAlbumsBean
import com.norririx.skits.shortplay.model.d.ResponseAppBean
import com.norririx.skits.shortplay.model.d.ResponseEpisodesBean
import com.norririx.skits.shortplay.model.d.ResponseEventBean
import com.norririx.skits.shortplay.model.d.StpAlbumsData
import com.norririx.skits.shortplay.model.d.StpAlbumsRData
import com.norririx.skits.shortplay.model.d.StpAppInfoData
import com.norririx.skits.shortplay.model.d.StpEpisodeRData
import com.norririx.skits.shortplay.model.d.StpEpisodesData
import com.norririx.skits.shortplay.model.d.StpEventData
import com.norririx.skits.shortplay.model.d.StpMobInfo
import com.norririx.skits.shortplay.model.d.StpMobData
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import unnamed.AppConfig
import unnamed.PrefStore
import kotlinx.coroutines.Dispatchers

class StpApiServer : IRequestServer {

    companion object {
        @Volatile private var instance: StpApiServer? = null
        /**
         * Double-checked locking: the field is read without the lock first, and re-checked inside
         * it, so threads that race on the first call still build only one instance.
         */
        fun getInstance(): StpApiServer = instance ?: synchronized(this) {
            instance ?: StpApiServer().also { instance = it }
        }
    }

    /**
     * Reads the host from the system property "stp.api.host" and uses the built-in default when
     * that property is unset.
     */
    override fun getHost(): String = System.getProperty("stp.api.host", "https://api.service.example")

    override fun getBodyType(): IRequestBodyStrategy {
        // Request bodies are serialized as JSON.
        return RequestBodyType.JSON
    }

    /**
     * errorListener fires only on HTTP failure, and listener only when the response holds a
     * non-empty album list. A null or empty response triggers neither callback.
     */
    fun initAlbums(
        errorListener: () -> Unit = { },
        listener: (albumDBs: ArrayList<StpAlbumsRData>) -> Unit
    ) {
        CoroutineScope(Dispatchers.IO).launch {
            EasyHttp.get(ApplicationLifecycle.getInstance())
                .api(StpAlbumsData())
                .request(object : OnHttpListener<ResponseAlbumsBean> {
                    override fun onHttpFail(throwable: Throwable?) {
                        errorListener()
                    }

                    override fun onHttpSuccess(result: ResponseAlbumsBean?) {
                        // Any null along the chain, or an empty list, ends here silently.
                        result?.cxvmufnl?.albums?.takeIf { it.isNotEmpty() }?.let {
                            // The mapping and the listener run in a new coroutine on the Dispatchers.IO
                            // dispatcher, not directly inside the HTTP callback.
                            CoroutineScope(Dispatchers.IO).launch {
                                val albumList = arrayListOf<StpAlbumsRData>()
                                // Albums keep the server's order, and a null tmsxjpfxho becomes
                                // "", while the other fields pass through unchanged.
                                it.forEach { album ->
                                    albumList.add(
                                        StpAlbumsRData(
                                            album.teflcvsn,
                                            album.pdkaxjmof,
                                            album.ffdbdrvkpva,
                                            album.qggtrt,
                                            album.tmsxjpfxho ?: "",
                                            album.fbxhxhtyvhrk
                                        )
                                    )
                                }
                                // listener runs on an IO worker thread, so UI work must be
                                // switched to the main thread by the caller.
                                listener(albumList)
                            }
                        }
                    }
                })
        }
    }

    /**
     * A "DEF_VALUE" albumId is sent to the server as "", but the original value is still stored in
     * every returned episode. For example, albumId "DEF_VALUE" sends "" and yields episodes whose
     * albumId is "DEF_VALUE".
     */
    fun getEpisodes(
        albumId: String,
        pageSize: Int,
        listener: (episodes: ArrayList<StpEpisodeRData>) -> Unit,
    ) {
        CoroutineScope(Dispatchers.IO).launch {
            EasyHttp.get(ApplicationLifecycle.getInstance())
                .api(StpEpisodesData(if (albumId== "DEF_VALUE") "" else albumId, pageSize))
                .request(object : OnHttpListener<ResponseEpisodesBean> {
                    override fun onHttpSuccess(result: ResponseEpisodesBean?) {
                        result?.qzhqrharwdovy?.episodes?.let {
                            CoroutineScope(Dispatchers.IO).launch {
                                // An empty page never calls listener, and neither does a failure
                                // (onHttpFail is empty). Callers therefore cannot tell an empty
                                // result from an error.
                                if (it.isNotEmpty()) {
                                    val episodes = arrayListOf<StpEpisodeRData>()
                                    it.forEach { episode ->
                                        // the seventh and tenth constructor parameters keep their defaults
                                        episodes.add(
                                            StpEpisodeRData(
                                                episode.id,
                                                episode.title,
                                                episode.description,
                                                episode.cover,
                                                episode.videoUrl,
                                                episode.episodeNumber,
                                                locking = episode.coins,
                                                albumId = albumId
                                            )
                                        )
                                    }
                                    // Invoked on an IO worker thread with the episodes in server
                                    // order.
                                    listener(episodes)
                                }
                            }
                        }
                    }

                    override fun onHttpFail(throwable: Throwable?) {}
                })
        }
    }

    /**
     * Has no callback: its only effect is updating AppConfig and PrefStore from the server's
     * settings.
     */
    fun fetchAppInfo() {
        CoroutineScope(Dispatchers.IO).launch {
            EasyHttp.get(ApplicationLifecycle.getInstance())
                .api(StpAppInfoData())
                .request(object : OnHttpListener<ResponseAppBean> {
                    override fun onHttpSuccess(result: ResponseAppBean?) {
                        result?.cxehdpxa?.let {
                            // The interval arrives in seconds and is stored in milliseconds, for
                            // example 30 becomes 30000. Values of 5 or less are ignored, so the
                            // earlier interval stays.
                            if (it.uidbccbi > 5) AppConfig.setIntervalMillis(it.uidbccbi * 1000L)
                            it.ionjtejuqah.forEach { kv ->
                                try {
                                    if (kv.uomzazw == "threshold") {
                                        // The threshold is scaled by 1,000,000 and truncated, so
                                        // "0.5" is stored as 500000.
                                        AppConfig.setThreshold((kv.leaxrrvk.toDouble() * 1000000) .toLong())
                                    } else if (kv.uomzazw == "adsTimeLimit") {
                                        // Hours are converted to milliseconds: "24" gives 24 ×
                                        // 3,600,000 = 86,400,000.
                                        val longVal = (kv.leaxrrvk.toDouble() * 60 * 60000).toLong()
                                        // The flag becomes true only when the limit is over 10
                                        // hours (36,000,000 ms) and more time than the limit has
                                        // passed since first install. With "24" and an install two
                                        // days old it is true, while "8" always gives false.
                                        if (( longVal > 60 * 10 * 60000) && System.currentTimeMillis() - getFirstInstallTime(StpApplication.getInstance()) > longVal) {
                                            PrefStore.getInstance().putBoolean("save_key_event_miss", true)
                                        } else {
                                            PrefStore.getInstance().putBoolean("save_key_event_miss", false)
                                        }
                                    }
                                } catch (e: Exception) { e.printStackTrace() }
                            }
                        }
                    }

                    // On failure, the previous AppConfig and PrefStore values stay in place.
                    override fun onHttpFail(throwable: Throwable?) {

                    }
                })
        }
    }

    /**
     * The install event is sent only while "sp_install_key" is unset. The key is stored only on a
     * successful response, so a failed attempt is sent again on the next call.
     */
    fun postEventInstall() {
        CoroutineScope(Dispatchers.IO).launch {
            if (!PrefStore.getInstance().getBoolean("sp_install_key", false)) {
                EasyHttp.post(ApplicationLifecycle.getInstance())
                    .api(StpEventData().setInstallEvent())
                    .request(object : OnHttpListener<ResponseEventBean> {
                        override fun onHttpSuccess(result: ResponseEventBean?) {
                            PrefStore.getInstance().putBoolean("sp_install_key", true)
                        }

                        override fun onHttpFail(throwable: Throwable?) {}
                    })
            }
        }
    }

    /**
     * Unlike the album and episode calls, listener runs directly in the HTTP callback, with no new
     * coroutine. A null mobInfos skips listener.
     */
    fun initMobConfig(
        listener: (mobs: ArrayList<StpMobInfo>) -> Unit,
    ) {
        CoroutineScope(Dispatchers.IO).launch {
            EasyHttp.get(ApplicationLifecycle.getInstance())
                .api(StpMobData())
                .request(object : OnHttpListener<ResponseAdBean> {
                    override fun onHttpSuccess(result: ResponseAdBean?) {
                        result?.mobInfos?.let {
                            listener(it)
                        }
                        // Readiness is set after listener returns, and is also set on failure, so
                        // it turns true once the request finishes either way.
                        AppConfig.setMobConfigReady(true)
                    }

                    override fun onHttpFail(throwable: Throwable?) {
                        AppConfig.setMobConfigReady(true)
                    }
                })
        }
    }

    /**
     * Fire-and-forget: the response and any failure are ignored, and the event is neither retried
     * nor saved.
     */
    fun postEventMob(mobEvent: EventMobArgs) {
        CoroutineScope(Dispatchers.IO).launch {
            EasyHttp.post(ApplicationLifecycle.getInstance())
                .api(StpEventData().setMobEvent(mobEvent))
                .request(object : OnHttpListener<ResponseEventBean> {
                    override fun onHttpSuccess(result: ResponseEventBean?) {

                    }

                    override fun onHttpFail(throwable: Throwable?) {

                    }
                })
        }
    }

}
