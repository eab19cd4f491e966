/*
 * Keeps one cached native ad and decides what a native ad slot should show. checkShow runs the
 * ad-free, foreground, interstitial, block and network checks in order, then either reports a
 * ready ad or calls startLoad. startLoad resolves an ad unit id, sends an AdLoader request, and
 * stores the loaded ad and its load time in shared fields. The isLoading flag stops overlapping
 * requests. After an impression the cache is cleared and a reload for showMobEnum follows 1.5 s
 * later.
 */
package com.norririx.skits.shortplay.mobmg

import android.content.Context
import com.blankj.utilcode.util.AppUtils
import com.blankj.utilcode.util.NetworkUtils
import com.google.android.gms.ads.nativead.NativeAd
import com.norririx.skits.shortplay.common.ext.logDebug
import com.norririx.skits.shortplay.model.api.StpApiServer
import com.norririx.skits.shortplay.model.d.EventMobArgs
import com.norririx.skits.shortplay.model.d.MidMobAction
import com.norririx.skits.shortplay.model.d.MidMobFormat
import java.math.BigDecimal
import java.util.Date
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdLoader
import com.google.android.gms.ads.AdRequest
import unnamed.AppConfig
import com.google.android.gms.ads.LoadAdError
import unnamed.MobDataStore
import com.google.android.gms.ads.nativead.NativeAdOptions

class StpMgNativeMob {

    private val logTag = "STF_DDA_Native"
    /**
     * Set in forNativeAd and cleared on impression; getNativeAd returns it even once isAdReady is
     * false.
     */
    private var loadedAd: NativeAd? = null
    /**
     * True from the start of a request until forNativeAd stores an ad or onAdFailedToLoad fires.
     */
    private var isLoading: Boolean = false
    /**
     * Epoch milliseconds of the last stored ad, 0 before any load.
     */
    private var loadTime: Long = 0L
    /**
     * Last resolved unit id: the fallback when MobDataStore has no saved data, and the id sent in
     * revenue events.
     */
    private var adUnitId: String = ""
    /**
     * Enum of the latest startLoad call, used only in log lines.
     */
    private var loadMobEnum = StpMobEnum.NT_VIDEO
    /**
     * Set by checkShow; startLoadCache reloads for it, and revenue events read its placement id
     * when they fire.
     */
    private var showMobEnum = StpMobEnum.NT_VIDEO

    /**
     * The callback can fire twice, SHOW_READY then WAIT_LOOP, unless the app is ad-free; a
     * LOAD_FAILURE from startLoad triggers no callback at all.
     */
    fun checkShow(context: Context, mobEnum: StpMobEnum, show: (NativeShowEnum) -> Unit) {
        // 是否显示原生广告
        if (mobEnum.isNativeHideEnabled() && AppConfig.isAdFree()) {
            show.invoke(NativeShowEnum.HIDE_VIEW)
            return
        }
        // 应用不在前台
        if (!AppUtils.isAppForeground()) {
            show.invoke(NativeShowEnum.BACKGROUND)
            return
        }
        // 如果插屏在显示中，直接显示兜底页
        if (StpMgInterMob.getInstance().isShowingAd()) {
            show.invoke(NativeShowEnum.BACKGROUND)
            return
        }
        //屏蔽广告页面
        if (AppConfig.isAdBlocked()) {
            show.invoke(NativeShowEnum.BACKGROUND)
            return
        }

        // 断网|展示兜底图
        if (!NetworkUtils.isConnected()) {
            show.invoke(NativeShowEnum.HIDE_VIEW)
            return
        }

        // 设置当前显示的广告枚举
        showMobEnum = mobEnum
        if (isAdReady()) {
            show.invoke(NativeShowEnum.SHOW_READY)
            // 是否显示原生广告
            if (!AppConfig.isAdFree()) {
                show.invoke(NativeShowEnum.WAIT_LOOP)
            }
        } else {
            // DIS_PLAY, LOAD_ING and a cached success arrive synchronously, while a new load
            // reports success later from onAdLoaded.
            startLoad(context, mobEnum) {
                when (it) {
                    StpMobSchedule.LOAD_SUCCESS -> {
                        show.invoke(NativeShowEnum.SHOW_READY)
                        if (!AppConfig.isAdFree()) {
                            show.invoke(NativeShowEnum.WAIT_LOOP)
                        }
                    }

                    StpMobSchedule.DIS_PLAY -> {
                        show.invoke(NativeShowEnum.HIDE_VIEW)
                    }

                    StpMobSchedule.LOAD_ING -> {
                        // Foreground is checked again because the app may have gone to the
                        // background since the first check.
                        when (AppUtils.isAppForeground()) {
                            true -> {
                                show.invoke(NativeShowEnum.WAIT_LOOP)
                            }

                            else -> {
                                show.invoke(NativeShowEnum.BACKGROUND)
                            }
                        }
                    }

                    else -> {

                    }
                }
            }
        }
    }

    fun getNativeAd(): NativeAd? {
        return loadedAd
    }

    fun isAdReady(): Boolean {
        // A cached ad counts only while MobDataStore.isWithinHours(loadTime, 1) holds, so an older
        // ad triggers a new request.
        return loadedAd != null && MobDataStore.isWithinHours(loadTime, 1)
    }

    fun startLoad(context: Context, mobEnum: StpMobEnum, schedule: (StpMobSchedule) -> Unit) {
        //是否有加载好的广告
        if (isAdReady()) {
            schedule.invoke(StpMobSchedule.LOAD_SUCCESS)
            return
        }
        if (isLoading) {
            schedule.invoke(StpMobSchedule.LOAD_ING)
            return
        }
        //是否有广告配置
        val unitId = MobDataStore.getSaveData(mobEnum, MobStpTypeEnum.STP_M_NT).let {
            // With no saved data the previous adUnitId is reused; if neither gives an id, unitId
            // is empty and DIS_PLAY is reported.
            it?.aUnitId ?: adUnitId
        }
        loadMobEnum = mobEnum
        //没有配置广告
        if (unitId.isEmpty()) {
            schedule.invoke(StpMobSchedule.DIS_PLAY)
            return
        }
        adUnitId = unitId
        // Set before the request is built, so calls made while it is pending get LOAD_ING.
        isLoading = true
        val adOptions = NativeAdOptions.Builder().build()
        val adLoader = AdLoader.Builder(context, unitId)
            .withAdListener(object : AdListener() {
                // Belongs to this load's listener, so recordClick runs at most once per request.
                private var isClicked = false

                override fun onAdLoaded() {
                    super.onAdLoaded()
                    logDebug("onAdLoaded -- show: ${showMobEnum.name} -- load: ${loadMobEnum.name}", logTag)
                    schedule.invoke(StpMobSchedule.LOAD_SUCCESS)
                }

                override fun onAdClicked() {
                    super.onAdClicked()
                    logDebug("onAdClicked -- show: ${showMobEnum.name} -- load: ${loadMobEnum.name}", logTag)
                    if (isClicked) return
                    isClicked = true
                    MobDataStore.recordClick(mobEnum, MobStpTypeEnum.STP_M_NT)
                }

                override fun onAdImpression() {
                    super.onAdImpression()
                    logDebug("onAdImpression -- show: ${showMobEnum.name} -- load: ${loadMobEnum.name}", logTag)
                    //清除数据
                    loadedAd = null
                    //记录播放时间
                    MobDataStore.recordShow(mobEnum, MobStpTypeEnum.STP_M_NT)
                    // Waits 1500 ms off the main thread, then reloads on Main, since startLoad
                    // builds the AdLoader with the context.
                    CoroutineScope(Dispatchers.IO).launch {
                        delay(1500)
                        withContext(Dispatchers.Main) {
                            startLoadCache(context)
                        }
                    }
                }

                override fun onAdClosed() {
                    super.onAdClosed()
                    logDebug("onAdClosed -- show: ${showMobEnum.name} -- load: ${loadMobEnum.name}", logTag)
                }

                override fun onAdFailedToLoad(p0: LoadAdError) {
                    logDebug("onAdFailedToLoad --load: ${loadMobEnum.name} ${p0.code} ${p0.message}", logTag)
                    // Clearing the flag lets the next call retry; any cached ad is left unchanged.
                    isLoading = false
                    schedule.invoke(StpMobSchedule.LOAD_FAILURE)

                }
            })
            .forNativeAd {
                logDebug("forNativeAd -- load: ${mobEnum.name}", logTag)
                it.setOnPaidEventListener { adValue ->
                    StpMobInit.getInstance().trackAdRevenue(adValue)
                    // Revenue is valueMicros divided by one million, for example 2500 micros gives
                    // 0.0025 in currencyCode; division by a power of ten always terminates, so
                    // divide needs no scale.
                    StpApiServer.getInstance().postEventMob(
                        EventMobArgs(
                            adUnitId,
                            showMobEnum.placementId().toString(),
                            null,
                            MidMobFormat.NATIVE.formatName,
                            MidMobAction.SHOW.actionName,
                            BigDecimal(adValue.valueMicros).divide(BigDecimal(1000000.0)).toString(),
                            adValue.currencyCode,
                            null,
                            null
                        )
                    )
                }
                //save loaddata
                loadedAd = it
                // The ad, loading state and time are stored together, so isAdReady becomes true as
                // this block ends.
                isLoading = false
                loadTime = Date().time
            }
            .withNativeAdOptions(adOptions)
            .build()
        val adRequest: AdRequest = AdRequest.Builder().build()
        adLoader.loadAd(adRequest)
    }

    /**
     * Preloads for the last shown enum and ignores every schedule result.
     */
    fun startLoadCache(context: Context) {
        startLoad(context, showMobEnum) {
        }
    }

    companion object {
        /**
         * A synchronized lazy singleton, so every caller shares the cached ad and loading state.
         */
        @get:JvmName("lazyInstance")
        private val instance: StpMgNativeMob by lazy(LazyThreadSafetyMode.SYNCHRONIZED) {
            StpMgNativeMob()
        }

        fun getInstance(): StpMgNativeMob {
            return instance
        }
    }
}
