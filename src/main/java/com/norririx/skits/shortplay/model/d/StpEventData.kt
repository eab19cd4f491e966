/*
 * Builds one analytics event that is posted without caching. The constructor fills the app and
 * device fields, then setInstallEvent or setMobEvent sets the event id, the time and the
 * event-specific fields. Both setters return the same instance, so a call chains straight into the
 * request. Without a setter, the event keeps the install id with a zero timestamp and an empty
 * time.
 */
package com.norririx.skits.shortplay.model.d

import android.os.Build
import com.blankj.utilcode.util.AppUtils
import com.hjq.gson.factory.GsonFactory
import com.hjq.http.annotation.HttpRename
import com.hjq.http.config.IRequestApi
import com.hjq.http.config.IRequestCache
import com.hjq.http.model.CacheMode
import com.norririx.skits.shortplay.common.StpApplication
import com.norririx.skits.shortplay.common.ext.getAndroidId
import com.norririx.skits.shortplay.common.ext.getFirstInstallTime
import unnamed.AppConfig
import unnamed.DateUtils
import unnamed.PrefStore

class StpEventData : IRequestApi, IRequestCache {

    override fun getApi(): String {
        return "/damrtp/lxsj/eucmgv/revision2/tphqv"
    }

    override fun getCacheMode(): CacheMode {
        return CacheMode.NO_CACHE
    }

    /**
     * Cache time is zero to match NO_CACHE, so each event goes to the server.
     */
    override fun getCacheTime(): Long {
        return 0
    }

    /** 事件时间戳 */
    @HttpRename("djwga")
    private var localTimestamp: Long = 0

    /**
     * 应用 ID
     */
    @HttpRename("daockm")
    private val appId: String

    @HttpRename("sponh")
    private val appName: String

    @HttpRename("cctak")
    private val deviceId: String

    @HttpRename("bij")
    private val appVersion: String

    @HttpRename("scji")
    private val deviceType: String?

    @HttpRename("lcaze")
    private val deviceOs: String

    @HttpRename("kilpk")
    private val sysVersion: String


    /**
     * Set to 10003 by init and setInstallEvent, and to 10001 by setMobEvent.
     */
    @HttpRename("nrwrd")
    private var eventId: String // 10001, 10003

    @HttpRename("wukmme")
    private var installReferrer: String = ""

    @HttpRename("qpso")
    private var localTime: String = ""

    @HttpRename("ahejr")
    private var args: String = ""

    @HttpRename("rglz")
    private var page: String = ""

    @HttpRename("eipoh")
    private var unitId: String = ""

    @HttpRename("rys")
    private var midPositionId: String = ""

    @HttpRename("myfk")
    private var source: String = "AdMob"

    /** 广告类型 */
    @HttpRename("emgki")
    private var format: String = MidMobFormat.INTERSTITIAL.formatName

    /** 事件类型, 默认 REQUEST */
    @HttpRename("lod")
    private var mobAction: String = "REQUEST"

    /** result value */
    @HttpRename("zzmw")
    private var mobValue: String = ""


    /** result currencyunit */
    @HttpRename("mvmt")
    private var mobCurrency: String = ""

    @HttpRename("ulrfcv")
    private var failCause: String = ""

    /**
     * The fixed identity fields come from the device and app at construction, so they stay the
     * same across setter calls.
     */
    init {
        this.appId = "YOUR_APP_ID"
        this.appName = "ShortPlay"
        this.deviceId = getAndroidId()
        this.appVersion = AppUtils.getAppVersionName()
        this.deviceType = Build.MANUFACTURER
        this.deviceOs = "Android"
        this.sysVersion = "Android " + Build.VERSION.RELEASE
        this.eventId = "10003"
    }

    /**
     * The referrer is the stored preference, or empty when it is absent. The timestamp is the
     * first install time, not now, so repeated sends report the same time.
     */
    fun setInstallEvent(): StpEventData {
        eventId = "10003"
        installReferrer = PrefStore.getInstance().getString("sp_key_referrer_url") ?: ""
        localTimestamp = getFirstInstallTime(StpApplication.getInstance())
        localTime = DateUtils.format(localTimestamp)
        return this
    }

    /**
     * Stamps the current time and page, copies the ad fields from mobEvent and also puts the whole
     * mobEvent as JSON into args.
     */
    fun setMobEvent(mobEvent: EventMobArgs): StpEventData {
        eventId = "10001"
        localTimestamp = System.currentTimeMillis()
        localTime = DateUtils.format(localTimestamp)
        page = AppConfig.getPage()
        this.unitId = mobEvent.unitId
        this.midPositionId = mobEvent.midPositionId
        this.format = mobEvent.format
        this.mobAction = mobEvent.mobAction
        this.mobValue = mobEvent.mobValue
        this.mobCurrency = mobEvent.mobCurrency
        this.failCause = mobEvent.failCause
        // If serialization throws, the trace is printed and args keeps its previous value, so the
        // event is still returned.
        try {
            this.args = GsonFactory.getSingletonGson().toJson(mobEvent).toString()
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return this
    }

}
