/*
 * Describes the request that fetches the ad list. Its private fields are filled with device and
 * app details when an instance is built, and are sent under the names given by HttpRename. The
 * overridden methods give the request path and its cache rules.
 */
package com.norririx.skits.shortplay.model.d

import android.os.Build
import com.blankj.utilcode.util.AppUtils
import com.hjq.http.annotation.HttpRename
import com.hjq.http.config.IRequestApi
import com.hjq.http.config.IRequestCache
import com.hjq.http.model.CacheMode
import com.norririx.skits.shortplay.common.StpApplication
import com.norririx.skits.shortplay.common.ext.getAndroidId
import com.norririx.skits.shortplay.common.ext.getFirstInstallTime
import java.util.concurrent.TimeUnit

/**
 * Each field is read once, when the object is constructed. A new instance is needed to pick up
 * changed values.
 */
class StpMobData : IRequestApi, IRequestCache {

    /** 渠道id */
    @HttpRename("rabbctk")
    private val appId: String = "YOUR_APP_ID"

    /** 唯一id */
    @HttpRename("ayvgwqgxbk")
    private val deviceId: String = getAndroidId()

    /** apk安装的时间 */
    @HttpRename("psxmrtxbinhg")
    private val installTime: Long = getFirstInstallTime(StpApplication.getInstance())

    /** 厂商 */
    @HttpRename("rtzzfgyiwn")
    private val deviceType: String? = Build.MANUFACTURER

    /** app 版本 */
    @HttpRename("velpibb")
    private val appVersion: String = AppUtils.getAppVersionName()

    /** android 版本 */
    @HttpRename("mqyloxh")
    private val sysVersion: String = "Android ${Build.VERSION.RELEASE}"

    /** android sdk版本 */
    @HttpRename("ekbuvbaozgkr")
    private val sdkVersion: Int = Build.VERSION.SDK_INT

    /**
     * Relative path of the ad list request.
     */
    override fun getApi(): String {
        return "/centre/plat/pluging/v1-1/adsList"
    }

    override fun getCacheMode(): CacheMode {
        // If the network request fails, a cached response is used instead.
        return CacheMode.USE_CACHE_AFTER_FAILURE
    }

    override fun getCacheTime(): Long {
        // A cached response stays valid for one day: 24 × 60 × 60 × 1000 = 86,400,000 ms.
        return TimeUnit.DAYS.toMillis(1)
    }
}
