/*
 * Loads, shows and reports one rewarded interstitial ad for the RI_UNLOCK placement through the
 * Google Mobile Ads SDK. Callers get the shared object from getInstance, call loadAd to fetch an
 * ad, check canShow, then call show, and they follow progress through StpMobSchedule listener
 * callbacks. The object holds at most one loaded ad together with its load time, a loading flag
 * and a showing flag. isReady accepts the ad only while MobDataStore.isWithinHours(lastLoadTime,
 * 1) holds. Showing an ad clears it and schedules a reload 1.5 seconds later, and request, fill,
 * no-fill, click and paid events are posted to StpApiServer.
 */
package com.norririx.skits.shortplay.mobmg

import android.app.Activity
import android.content.Context
import android.os.Handler
import android.os.Looper
import com.norririx.skits.shortplay.model.api.StpApiServer
import com.norririx.skits.shortplay.model.d.EventMobArgs
import com.norririx.skits.shortplay.model.d.MidMobAction
import com.norririx.skits.shortplay.model.d.MidMobFormat
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.AdRequest
import unnamed.AppConfig
import com.google.android.gms.ads.FullScreenContentCallback
import com.google.android.gms.ads.LoadAdError
import unnamed.MobDataStore
import com.google.android.gms.ads.rewardedinterstitial.RewardedInterstitialAd
import com.google.android.gms.ads.rewardedinterstitial.RewardedInterstitialAdLoadCallback
import java.math.BigDecimal
import java.util.Date
import kotlin.LazyThreadSafetyMode

class StpMgRwInterMob {
    private val logTag = "STF_DDA_RwInter"

    private val placement: StpMobEnum = StpMobEnum.RI_UNLOCK

    /**
     * Cleared when the ad is shown and on most show failures, so a shown ad is never offered
     * again.
     */
    private var interstitialAd: RewardedInterstitialAd? = null
    /**
     * The last non-empty unit id passed to a load; it is the fallback when MobDataStore has no
     * cached data and when event reports cannot read the id from the ad.
     */
    private var adUnitId = ""
    private var isLoading = false

    /**
     * Epoch milliseconds of the last successful load; 0 until the first load succeeds.
     */
    private var lastLoadTime: Long = 0

    /**
     * True from just before show() until dismissal or a show failure; it blocks a second show
     * while the ad is on screen.
     */
    var isShowing = false
        private set

    companion object {
        /**
         * SYNCHRONIZED mode ensures only one instance is built, even when several threads touch it
         * first at once.
         */
        private val instance: Lazy<StpMgRwInterMob> =
            lazy(mode = LazyThreadSafetyMode.SYNCHRONIZED) { StpMgRwInterMob() }

        // 获取单例实例
        fun getInstance(): StpMgRwInterMob {
            return instance.value
        }
    }

    /**
     * Unlike show, this also requires saved MobDataStore data for this placement and format.
     */
    fun canShow(): Boolean {
        return when {
            MobDataStore.getSaveData(
                placement, MobStpTypeEnum.STP_M_RW
            ) == null -> false

            isShowing -> false

            !isReady() -> false

            else -> true
        }
    }

    fun show(
        activity: Activity, showListener: StpMobSchedule.() -> Unit
    ) {
        if (placement.isUnlock() && AppConfig.isAdFree()) { // 解锁位在免广告状态下直接关闭
            showListener(StpMobSchedule.CLOSE)
            return
        }
        showAd(activity, showListener)
    }

    fun isReady(): Boolean {
        return interstitialAd != null && // 确保广告对象不为空
                MobDataStore.isWithinHours(
                    lastLoadTime, 1
                )
    }

    private fun showAd(
        activity: Activity, showListener: StpMobSchedule.() -> Unit
    ) {
        if (isShowing) {
            return
        }
        // The load started here uses an empty listener, so the caller gets only LOAD_ING and must
        // call show again once loading finishes.
        if (!isReady()) {
            showListener(StpMobSchedule.LOAD_ING)
            loadAd(activity) {}
            return
        }
        // Converts micros to currency units, for example 2500000 micros becomes "2.5". Division by
        // 10^6 always terminates, so BigDecimal.divide without a scale does not throw. The ad
        // reference is cleared on show, so the unit id usually falls back to adUnitId.
        interstitialAd?.setOnPaidEventListener {
            StpMobInit.getInstance().trackAdRevenue(it)

            StpApiServer.getInstance().postEventMob(
                EventMobArgs(
                    unitId = interstitialAd?.adUnitId ?: this.adUnitId,
                    midPositionId = placement.placementId().toString(),
                    format = MidMobFormat.REWARDED_INTERSTITIAL.formatName,
                    mobAction = MidMobAction.SHOW.actionName,
                    mobValue = BigDecimal(it.valueMicros).divide(
                        BigDecimal(
                            1000000
                        )
                    ).toString(),
                    mobCurrency = it.currencyCode
                )
            )
        }
        interstitialAd?.fullScreenContentCallback =
            object : FullScreenContentCallback() {
                // Scoped to this callback object, so a click is recorded and reported once per
                // shown ad.
                private var handled = false

                override fun onAdClicked() {
                    super.onAdClicked()
                    if (handled) return
                    handled = true
                    MobDataStore.recordClick(
                        placement, MobStpTypeEnum.STP_M_RW
                    )

                    StpApiServer.getInstance().postEventMob(
                        EventMobArgs(
                            unitId = interstitialAd?.adUnitId ?: this@StpMgRwInterMob.adUnitId,
                            midPositionId = placement.placementId().toString(),
                            format = MidMobFormat.REWARDED_INTERSTITIAL.formatName,
                            mobAction = MidMobAction.CLICK.actionName,
                        )
                    )
                }

                override fun onAdDismissedFullScreenContent() {
                    isShowing = false
                    showListener(StpMobSchedule.CLOSE)
                }

                override fun onAdFailedToShowFullScreenContent(adError: AdError) {
                    // For error code 3 the ad is kept and can still pass isReady; any other code
                    // drops it.
                    if (adError.code != 3) {
                        interstitialAd = null
                    }
                    isShowing = false
                    showListener(StpMobSchedule.SHOW_FAILURE)
                }

                override fun onAdShowedFullScreenContent() {
                    // Clearing the ad also makes isReady false, so the delayed loadAd below sends
                    // a real request instead of returning LOAD_SUCCESS.
                    interstitialAd = null //显示即置空
                    showListener(StpMobSchedule.SHOW_SUCCESS)
                    MobDataStore.recordShow(
                        placement, MobStpTypeEnum.STP_M_RW
                    )

                    // 延迟后重新加载广告
                    CoroutineScope(Dispatchers.Default).launch {
                        delay(1500)
                        // The load is started on the main thread with the activity as its context.
                        withContext(Dispatchers.Main) {
                            loadAd(activity) {}
                        }
                    }

                }
            }

        // Set before show() so a repeated call during the show returns at the isShowing check.
        isShowing = true

        // 用户获得奖励的回调
        interstitialAd?.show(
            activity
        ) { rewardItem ->
            showListener(StpMobSchedule.EARNED_REWARD)
        }

    }

    fun loadAd(
        context: Context, loadListener: StpMobSchedule.() -> Unit
    ) {
        // In the ad-free unlock case the method returns without calling the listener.
        if (placement.isUnlock() && AppConfig.isAdFree()) return

        val stpCacheData =
            MobDataStore.getSaveData(
                placement, MobStpTypeEnum.STP_M_RW
            )
        // The cached unit id wins; otherwise the previous one is reused, and if both are empty the
        // placement reports DIS_PLAY.
        val unitId = stpCacheData?.aUnitId ?: adUnitId

        if (unitId.isEmpty()) {
            loadListener(StpMobSchedule.DIS_PLAY)
            return
        }

        adUnitId = unitId

        // Only one request runs at a time; later callers just get LOAD_ING and are not told when
        // that load ends.
        if (isLoading) {
            loadListener(StpMobSchedule.LOAD_ING)
            return
        }
        // An ad that is still valid is reported as loaded without sending a new request or a
        // REQUEST event.
        if (isReady()) {
            loadListener(StpMobSchedule.LOAD_SUCCESS)
            return
        }
        StpApiServer.getInstance().postEventMob(
            EventMobArgs(
                unitId = unitId,
                midPositionId = placement.placementId().toString(),
                format = MidMobFormat.REWARDED_INTERSTITIAL.formatName,
                mobAction = MidMobAction.REQUEST.actionName,
            )
        )

        // Cleared in both load callbacks, so a load that never calls back would block all later
        // loads.
        isLoading = true

        val adRequest = AdRequest.Builder().build()
        RewardedInterstitialAd.load(
            context, unitId, adRequest, object : RewardedInterstitialAdLoadCallback() {
                override fun onAdFailedToLoad(loadAdError: LoadAdError) {
                    super.onAdFailedToLoad(loadAdError)

                    isLoading = false
                    // The listener runs on the main thread 500 ms later, whatever thread delivered
                    // the callback.
                    Handler(Looper.getMainLooper()).postDelayed({
                        loadListener(StpMobSchedule.LOAD_FAILURE)
                    }, 500)

                    StpApiServer.getInstance().postEventMob(
                        EventMobArgs(
                            unitId = unitId,
                            midPositionId = placement.placementId().toString(),
                            format = MidMobFormat.REWARDED_INTERSTITIAL.formatName,
                            mobAction = MidMobAction.UNMATCHED.actionName,
                            failCause = loadAdError.message
                        )
                    )
                }

                override fun onAdLoaded(ad: RewardedInterstitialAd) {
                    super.onAdLoaded(ad)

                    // Replaces any previously held ad, and the new load time restarts the validity
                    // window.
                    interstitialAd = ad
                    isLoading = false
                    // Loaded ads expire relative to this time, as judged by
                    // MobDataStore.isWithinHours.
                    lastLoadTime = Date().time
                    Handler(Looper.getMainLooper()).postDelayed({
                        loadListener(StpMobSchedule.LOAD_SUCCESS)
                    }, 500)

                    StpApiServer.getInstance().postEventMob(
                        EventMobArgs(
                            unitId = unitId,
                            midPositionId = placement.placementId().toString(),
                            format = MidMobFormat.REWARDED_INTERSTITIAL.formatName,
                            mobAction = MidMobAction.MATCHED.actionName,
                        )
                    )
                }
            }
        )
    }
}
