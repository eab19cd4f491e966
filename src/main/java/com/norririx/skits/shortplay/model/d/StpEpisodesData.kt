/*
 * Describes the request for one album's episode list: the path, a cache-first policy kept for one
 * day, and the album id and paging fields sent under renamed keys.
 */
package com.norririx.skits.shortplay.model.d

import com.hjq.http.annotation.HttpRename
import com.hjq.http.config.IRequestApi
import com.hjq.http.config.IRequestCache
import com.hjq.http.model.CacheMode
import java.util.concurrent.TimeUnit

class StpEpisodesData(checkAlbumId: String, totalSize: Int = 20) : IRequestApi, IRequestCache {

    override fun getApi(): String {
        return "/ben/plug/pub1.0/content/text"
    }

    override fun getCacheMode(): CacheMode {
        return CacheMode.USE_CACHE_FIRST
    }

    override fun getCacheTime(): Long {
        return TimeUnit.DAYS.toMillis(1)
    }

    @HttpRename("fsarcexw")
    private val albumId: String

    /**
     * Page is always 1, so paging rests on pageSize, which is set from totalSize (default 20).
     */
    @HttpRename("ktpayznsuflm")
    private val pageNum: Int = 1

    @HttpRename("pageSize")
    private val pageSize: Int

    init {
        albumId = checkAlbumId
        this.pageSize = totalSize
    }

}
