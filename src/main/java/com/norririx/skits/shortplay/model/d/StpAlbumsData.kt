/*
 * Describes a request to the path returned by getApi; its fields are sent under their HttpRename
 * names, and the library is told to use a cached reply first.
 */
package com.norririx.skits.shortplay.model.d

import com.hjq.http.annotation.HttpRename
import com.hjq.http.config.IRequestApi
import com.hjq.http.config.IRequestCache
import com.hjq.http.model.CacheMode

class StpAlbumsData : IRequestApi, IRequestCache {
    override fun getApi(): String =
        "/zag/assembly/reone/storage/novel"

    @HttpRename("uenpymduoh")
    private var defaultNum = 0

    @HttpRename("lgwnftvymtm")
    private var defaultSize = 0

    /**
     * These two values are fixed at 1 and 10, so every instance sends them unchanged.
     */
    @HttpRename("rttuspzsthnl")
    private val pageNum = 1

    @HttpRename("xnwyhx")
    private val pageSize = 10

    @HttpRename("wugrbshoq")
    private val albumType: String = "video"
    override fun getCacheMode(): CacheMode {
        return CacheMode.USE_CACHE_FIRST
    }

    override fun getCacheTime(): Long {
        // With Long.MAX_VALUE, a cached reply does not expire by age.
        return Long.MAX_VALUE
    }
}
