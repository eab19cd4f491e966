/*
 * Keeps one interstitial ad shared across the app through a lazy singleton, and gates showing it
 * on ad-free mode, placement data, a show count and a minimum interval between shows. loadMob
 * requests an ad only when none is held and none is loading, and it falls back to the last unit id
 * used. showMob attaches the revenue and content callbacks and sets isShowing before calling
 * show(). When the ad is displayed, it drops the held ad, records the show and may schedule a
 * reload. Every caller shares showCount, lastShowTime, timeMillis and mobEnum.
 */
package com.norririx.skits.shortplay.mobmg

import android.app.Activity
import android.content.Context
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
import unnamed.AppConfig
import unnamed.MobDataStore
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.interstitial.InterstitialAd
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback
import com.google.android.gms.ads.FullScreenContentCallback
import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.LoadAdError
import kotlin.LazyThreadSafetyMode

class StpMgInterMob {

    /**
     * Holds at most one ad at a time; it is cleared once displayed and replaced by the next
     * successful load.
     */
    private var interstitialAd: InterstitialAd? = null
    /**
     * True from the load request until either load callback runs, so overlapping requests return
     * LOAD_ING instead.
     */
    private var isLoading: Boolean = false

    /**
     * Counts successful displays: checkShowMob skips the interval check while it is below 5, and
     * timeMillis grows once it passes 5.
     */
    private var showCount = 0

    private var loadTimeMillis: Long = 0L

    private val placementTag = "STF_DDA_Inter"

    /**
     * Used by the exit, back and cache paths; it changes only after checkShowMob receives
     * SHOW_SUCCESS.
     */
    private var mobEnum = StpMobEnum.IT_HOME

    /**
     * Last resolved unit id, used when the placement data has none; if it is still empty, loadMob
     * reports DIS_PLAY.
     */
    private var unitId = ""

    /**
     * 上次展示时间
     */
    private var lastShowTime = 0L

    /**
     * Minimum gap in milliseconds between shows: 1000 at first, 15000 once showCount exceeds 5.
     */
    private var timeMillis = 1000L

    /** 是否在展示状态 */
    private var isShowing = false

    /** 是否在展示状态 */
    fun isShowingAd(): Boolean {
        return isShowing
    }

    /**
     * Clears the flag without any callback, so showMob stops returning early on isShowing.
     */
    fun resetShowing() {
        isShowing = false
    }

    fun canShowMob(): Boolean {
        if (AppConfig.isAdFree()) return false
        return !isShowing && hasLoadedAd()
    }

    /**
     * Ignores both the interval and showCount, and uses the placement remembered from the last
     * successful checkShowMob.
     */
    fun checkShowExitMob(activity: Activity) {
        if (AppConfig.isAdFree()) return
        showMob(activity, mobEnum, false) {}
    }

    /**
     * For example, with timeMillis at 1000, a call 1001 ms after the last show passes the check
     * and one at 900 ms returns.
     */
    fun checkShowBackMob(activity: Activity) {
        if (AppConfig.isAdFree()) return
        // 超过展示间隔才展示
        if (System.currentTimeMillis() - lastShowTime > timeMillis) {
            showMob(activity, mobEnum, false) {}
        }
    }

    fun checkShowMob(
        activity: Activity, mobEnum: StpMobEnum, isAlways: Boolean = true,
        showSuccessListener: () -> Unit = {}
    ) {
        // 未配置mob pa, 不展示广告
        val data = MobDataStore.getSaveData(mobEnum, MobStpTypeEnum.STP_M_IT)
        if (data == null) return

        // 展示次数已满且未达到展示间隔，不展示
        if (!(showCount < 5 || System.currentTimeMillis() - lastShowTime > timeMillis)) {
            return
        }
        showMob(activity, mobEnum, isAlways) {
            // The placement is stored only on success, so later exit, back and cache loads use the
            // placement that last showed.
            if (StpMobSchedule.SHOW_SUCCESS == it) {
                this.mobEnum = mobEnum
                showSuccessListener.invoke()
            }
        }
    }

    /**
     * Check if ad exists and can be shown.
     */
    private fun hasLoadedAd(): Boolean {
        // An ad counts as usable only while MobDataStore.isWithinHours accepts its load time with
        // a limit of 1.
        return interstitialAd != null
                && MobDataStore.isWithinHours(loadTimeMillis, 1L)
    }

    private fun showMob(
        activity: Activity,
        mobEnum: StpMobEnum,
        showAlways: Boolean,
        listener: (StpMobSchedule) -> Unit
    ) {
        if (isShowing) return

        // If the ad is not loaded, show nothing.
        if (!hasLoadedAd()) {
            // With no usable ad, this starts a load and returns; the ad is not shown when the load
            // finishes, so the caller must call again.
            listener.invoke(StpMobSchedule.LOAD_ING)
            loadMob(activity, mobEnum) {}
            return
        }

        // Converts each paid event from micros, for example 250000 valueMicros becomes "0.25".
        // Once the ad is displayed the reference is null, so unitId is reported.
        interstitialAd?.setOnPaidEventListener {
            StpMobInit.getInstance().trackAdRevenue(it)
            StpApiServer.getInstance()
                .postEventMob(
                    EventMobArgs(
                        interstitialAd?.adUnitId ?: unitId,
                        mobEnum.placementId().toString(),
                        format = MidMobFormat.INTERSTITIAL.formatName,
                        mobAction = MidMobAction.SHOW.actionName,
                        mobValue = BigDecimal(it.valueMicros).divide(BigDecimal(1e6)).toString(),
                        mobCurrency = it.currencyCode
                    )
                )
        }

        interstitialAd?.setFullScreenContentCallback(object : FullScreenContentCallback() {

            private var clicked = false

            // ad shown
            override fun onAdShowedFullScreenContent() {
                // Dropping the reference makes hasLoadedAd false, so the next show needs a fresh
                // load.
                interstitialAd = null
                lastShowTime = System.currentTimeMillis()

                listener.invoke(StpMobSchedule.SHOW_SUCCESS) // 展示成功

                MobDataStore.recordShow(mobEnum, MobStpTypeEnum.STP_M_IT)

                // Reloads only when the caller asked for it and fewer than five shows have
                // happened, waiting 1.5 s and then loading on the main thread.
                if (showAlways && showCount < 5) {
                    // load cache
                    val coroutineScope = CoroutineScope(Dispatchers.IO)
                    coroutineScope.launch {
                        delay(1500L)
                        withContext(Dispatchers.Main) {
                            startLoadCache(activity)
                        }
                    }
                }

                showCount++

                if (showCount > 5) {
                    // After the sixth display showCount is 6, so the interval becomes 15 s for all
                    // later checks.
                    timeMillis = 15 * 1000L
                }
            }

            // ad dismissed
            override fun onAdDismissedFullScreenContent() {
                // Only dismissal or failure clears isShowing; until then showMob and canShowMob
                // treat the ad as busy.
                isShowing = false
                listener.invoke(StpMobSchedule.CLOSE) // 关闭
            }

            // ad failed to show
            override fun onAdFailedToShowFullScreenContent(adError: AdError) {
                // With error code 3 the held ad is kept and can be offered again; any other code
                // discards it.
                if (adError.code != 3) {
                    interstitialAd = null
                }
                isShowing = false
                listener.invoke(StpMobSchedule.SHOW_FAILURE)
            }

            // ad clicked
            override fun onAdClicked() {
                super.onAdClicked()
                // The flag lives in this callback object, which is new for each showMob call, so
                // only the first click per show is recorded and posted.
                if (clicked) return
                clicked = true
                AppConfig.setAdActivityPending(true)
                MobDataStore.recordClick(mobEnum, MobStpTypeEnum.STP_M_IT)
                StpApiServer.getInstance().postEventMob(
                    EventMobArgs(
                        interstitialAd?.adUnitId ?: unitId,
                        mobEnum.placementId().toString(),
                        format = MidMobFormat.INTERSTITIAL.formatName,
                        mobAction = MidMobAction.CLICK.actionName
                    )
                )
            }
        })

        // Set before show() so that repeated calls return early at the isShowing check while this
        // show is in progress.
        isShowing = true

        interstitialAd?.show(activity)
    }

    fun loadMob(context: Context, mobEnum: StpMobEnum, listener: (StpMobSchedule) -> Unit) {
        // Do not load ad if there is an unused ad or one is already loading.
        if (hasLoadedAd()) {
            listener.invoke(StpMobSchedule.LOAD_SUCCESS)
            return
        }
        if (isLoading) {
            listener.invoke(StpMobSchedule.LOAD_ING)
            return
        }

        // 优先使用mob配置单元，默认再用旧单元id
        val data = MobDataStore.getSaveData(mobEnum, MobStpTypeEnum.STP_M_IT)
        // Placement data takes priority over the previously stored unit id.
        val aUnitId = data?.aUnitId ?: unitId
        if (aUnitId.isEmpty()) {
            listener.invoke(StpMobSchedule.DIS_PLAY)
            return
        }
        // Saved so later loads without placement data fall back to it.
        unitId = aUnitId

        isLoading = true
        val request = AdRequest.Builder().build()
        // Captured so the failure event reports the id this request used, even if unitId changes
        // before the callback runs.
        val loadUnitId = unitId

        InterstitialAd.load(
            context,
            loadUnitId,
            request,
            object : InterstitialAdLoadCallback() {
                // ad loaded
                override fun onAdLoaded(ad: InterstitialAd) {
                    super.onAdLoaded(ad)

                    interstitialAd = ad
                    isLoading = false
                    // Start time for the age check in hasLoadedAd.
                    loadTimeMillis = Date().time

                    listener.invoke(StpMobSchedule.LOAD_SUCCESS)
                }

                // ad failed to load
                override fun onAdFailedToLoad(adError: LoadAdError) {
                    super.onAdFailedToLoad(adError)
                    isLoading = false
                    listener.invoke(StpMobSchedule.LOAD_FAILURE)
                    StpApiServer.getInstance()
                        .postEventMob(
                            EventMobArgs(
                                loadUnitId,
                                mobEnum.placementId().toString(),
                                format = MidMobFormat.INTERSTITIAL.formatName,
                                mobAction = MidMobAction.UNMATCHED.actionName,
                                failCause = adError.message
                            )
                        )
                }
            }
        )
    }

    fun startLoadCache(context: Context) {
        loadMob(context, mobEnum) {}
    }

    companion object {

        /**
         * Synchronized lazy creation, so every caller shares one instance and its counters.
         */
        private val instance: Lazy<StpMgInterMob> = lazy(LazyThreadSafetyMode.SYNCHRONIZED) {
            StpMgInterMob()
        }

        fun getInstance(): StpMgInterMob {
            return instance.value
        }
    }
}
