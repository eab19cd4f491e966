/*
 * Describes an app-info request for the com.hjq.http client: endpoint path, fields sent under
 * renamed keys, and caching in the library's default mode.
 */
package com.norririx.skits.shortplay.model.d

import com.hjq.http.annotation.HttpRename
import com.hjq.http.config.IRequestApi
import com.hjq.http.config.IRequestCache
import com.hjq.http.model.CacheMode
import com.norririx.skits.shortplay.common.ext.getAndroidId

class StpAppInfoData : IRequestApi, IRequestCache {
    @HttpRename("qalzhfvhxltt")
    private val appId: String = "YOUR_APP_ID"

    /**
     * Read once, when this object is constructed.
     */
    @HttpRename("zbffzc")
    private val deviceId: String = getAndroidId()

    override fun getApi(): String {
        return "/secting/flat/apps/v1.1/scheme/gains"
    }

    override fun getCacheMode(): CacheMode {
        return CacheMode.DEFAULT
    }

    /**
     * The largest possible value, so cached responses are kept as long as possible.
     */
    override fun getCacheTime(): Long {
        return Long.MAX_VALUE
    }
}
