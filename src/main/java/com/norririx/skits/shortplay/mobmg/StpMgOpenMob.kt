/*
 * Loads, shows and repeatedly retries a single app-open ad from the Google Mobile Ads SDK. One
 * shared instance keeps the cached AppOpenAd and its flags: load fills the cache, show consumes
 * it, and startLoopOpen with loopLoad keeps calling load until a final result, stopLoopOpen or the
 * retry cap. Outcomes reach the caller's lambdas as StpMobSchedule values, and most load results
 * are posted to the main looper after a delay. Paid events and load failures are sent to
 * StpApiServer, while clicks and shows are recorded in MobDataStore.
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
import unnamed.AppConfig
import unnamed.MobDataStore
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.appopen.AppOpenAd
import com.google.android.gms.ads.FullScreenContentCallback
import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.AdValue
import java.math.BigDecimal
import java.util.Date

class StpMgOpenMob() {
    private val tag = "STF_DDA_Open"
    private var appOpenAd: AppOpenAd? = null
    private var isLoading: Boolean = false
    var isShowing: Boolean = false
        private set
    /**
     * Epoch milliseconds when the cached ad finished loading; isAdAvailable treats the ad as
     * usable only while MobDataStore.isWithinHours(loadTime, 2) holds.
     */
    private var loadTime: Long = 0

    /**
     * Loop state: isLoopOpen lets loopLoad continue, and loopCount counts load attempts since the
     * last startLoopOpen.
     */
    private var isLoopOpen: Boolean = false
    private var loopCount: Int = 0

    fun canShow(): Boolean {
        return !isShowing && isAdAvailable()
    }

    fun isAdAvailable(): Boolean {
        return appOpenAd != null && MobDataStore.isWithinHours(loadTime, 2)
    }


    private fun onPaidEvent(mobEnum: StpMobEnum, adValue: AdValue) {
        StpMobInit.getInstance().trackAdRevenue(adValue)
        // Falls back to an empty id when no saved data exists, so the event is still posted.
        val configId = MobDataStore.getSaveData(mobEnum, MobStpTypeEnum.STP_M_OP)?.aUnitId ?: ""
        // Revenue is converted from micros to currency units, e.g. valueMicros 1500 gives
        // "0.0015".
        StpApiServer.getInstance().postEventMob(
            EventMobArgs(
                configId,
                mobEnum.placementId().toString(),
                null,
                MidMobFormat.APPOPEN.formatName,
                MidMobAction.SHOW.actionName,
                BigDecimal(adValue.valueMicros).divide(BigDecimal(1e6)).toString(),
                adValue.currencyCode,
                null,
                null
            )
        )
    }

    fun show(
        activity: Activity,
        mobEnum: StpMobEnum,
        showListener: (StpMobSchedule) -> Unit
    ) {
        // The ad-free setting skips only placements whose canBeSkipped is true.
        if (mobEnum.canBeSkipped() && AppConfig.isAdFree()) {
            showListener.invoke(StpMobSchedule.DIS_PLAY)
            return
        }
        if (isShowing) {
            showListener.invoke(StpMobSchedule.SHOW_ING)
            return
        }
        // Reports LOAD_ING without starting a load, so the caller must call load itself.
        if (!isAdAvailable()) {
            showListener.invoke(StpMobSchedule.LOAD_ING)
            return
        }
        // Both listeners are set again on every show, so they capture this call's mobEnum and
        // showListener.
        appOpenAd?.setOnPaidEventListener {
            onPaidEvent(mobEnum, it)
        }
        appOpenAd?.setFullScreenContentCallback(object : FullScreenContentCallback() {
            private var hasReport = false
            override fun onAdClicked() {
                super.onAdClicked()
                // Repeat clicks within one show are ignored, so the click is recorded
                // only once.
                if (hasReport) return
                hasReport = true
                AppConfig.setAdActivityPending(true)
                MobDataStore.recordClick(mobEnum, MobStpTypeEnum.STP_M_OP)
            }

            override fun onAdDismissedFullScreenContent() {
                isShowing = false
                showListener.invoke(StpMobSchedule.CLOSE)
            }

            override fun onAdFailedToShowFullScreenContent(adError: AdError) {
                // Error code 3 keeps the cached ad so a later show can try it again. Any other
                // code drops the ad.
                if (adError.code != 3) {
                    appOpenAd = null
                }
                isShowing = false
                showListener.invoke(StpMobSchedule.SHOW_FAILURE)
            }

            override fun onAdShowedFullScreenContent() {
                // The ad is single-use, so the cache is cleared at once. isShowing stays true
                // until dismissal.
                appOpenAd = null
                showListener.invoke(StpMobSchedule.SHOW_SUCCESS)
                MobDataStore.recordShow(mobEnum, MobStpTypeEnum.STP_M_OP)
            }
        })
        // Set only after the callbacks are attached and before show() runs, so a callback that clears
        // it during show() is not overwritten afterwards.
        isShowing = true
        appOpenAd?.show(activity)
    }

    fun load(
        context: Context,
        mobEnum: StpMobEnum,
        loadListener: (StpMobSchedule) -> Unit
    ) {
        // A fresh cached ad is reported as LOAD_SUCCESS after 1200 ms, without a reload.
        if (isAdAvailable()) {
            Handler(Looper.getMainLooper()).postDelayed({
                loadListener.invoke(StpMobSchedule.LOAD_SUCCESS)
            }, 1200)
            return
        }
        // A second caller during a load gets only LOAD_ING. It never receives that load's final
        // result.
        if (isLoading) {
            loadListener.invoke(StpMobSchedule.LOAD_ING)
            return
        }
        val realId = MobDataStore.getSaveData(mobEnum, MobStpTypeEnum.STP_M_OP)?.aUnitId
        // DIS_PLAY here means no ad unit id is saved yet, which loopLoad may retry.
        if (realId.isNullOrEmpty()) {
            loadListener.invoke(StpMobSchedule.DIS_PLAY)
            return
        }
        isLoading = true
        AppOpenAd.load(
            context,
            realId,
            AdRequest.Builder().build(),
            object : AppOpenAd.AppOpenAdLoadCallback() {
                override fun onAdFailedToLoad(loadAdError: LoadAdError) {
                    isLoading = false
                    // Failure is delivered after 500 ms, and an UNMATCHED event carrying the SDK
                    // error message is posted.
                    Handler(Looper.getMainLooper()).postDelayed({
                        loadListener.invoke(StpMobSchedule.LOAD_FAILURE)
                    }, 500)
                    StpApiServer.getInstance().postEventMob(
                        EventMobArgs(
                            realId,
                            mobEnum.placementId().toString(),
                            null,
                            MidMobFormat.APPOPEN.formatName,
                            MidMobAction.UNMATCHED.actionName,
                            null,
                            null,
                            loadAdError.message,
                            null
                        )
                    )
                }

                override fun onAdLoaded(ad: AppOpenAd) {
                    appOpenAd = ad
                    isLoading = false
                    // Starts the two-hour freshness window checked by isAdAvailable.
                    loadTime = Date().time
                    Handler(Looper.getMainLooper()).postDelayed({
                        loadListener.invoke(StpMobSchedule.LOAD_SUCCESS)
                    }, 500)
                }
            })
        return
    }

    fun startLoopOpen(context: Context, mobEnum: StpMobEnum, loadListener: (StpMobSchedule) -> Unit) {
        isLoopOpen = true
        // Each start resets the attempt budget.
        loopCount = 0
        loopLoad(context, mobEnum, loadListener)
    }

    fun loopLoad(context: Context, mobEnum: StpMobEnum, listener: (StpMobSchedule) -> Unit) {
        // loopCount is incremented before every load, so each startLoopOpen makes at most 10
        // loads. The 11th loopLoad reports DIS_PLAY.
        if (!isLoopOpen || loopCount >=  LOAD_RETRY_LIMIT) {
            listener.invoke(StpMobSchedule.DIS_PLAY)
            return
        }
        loopCount ++
        load(context, mobEnum) {
            when(it) {
                // A failed load is retried after 2000 ms and uses one attempt of the budget.
                StpMobSchedule.LOAD_FAILURE -> {
                    Handler(Looper.getMainLooper()).postDelayed({
                        loopLoad(context, mobEnum, listener)
                    }, 2000)
                }
                // The chain ends silently here, and this loop never calls listener.
                StpMobSchedule.LOAD_ING -> {
                    // a load is already in progress
                }
                // DIS_PLAY is passed on only once the ad config is ready. Until then the loop
                // retries after 3000 ms, because the unit id may not be saved yet.
                StpMobSchedule.DIS_PLAY -> {
                    if (AppConfig.isMobConfigReady()) {
                        listener.invoke(it)
                    } else {
                        Handler(Looper.getMainLooper()).postDelayed({
                            loopLoad(context, mobEnum, listener)
                        }, 3000)
                    }
                }
                else -> {
                    // LOAD_SUCCESS and any other result end the loop and are forwarded.
                    listener.invoke(it)
                }
            }
        }
    }

    fun stopLoopOpen() {
        // A load already in progress still reports its result. Only the next scheduled loopLoad
        // sees the flag, and it reports DIS_PLAY.
        isLoopOpen = false
    }

    companion object {

        private const val LOAD_RETRY_LIMIT = 10

        /**
         * Lazily created, process-wide instance, built under a lock on first access.
         */
        private val mInstance: StpMgOpenMob by lazy(LazyThreadSafetyMode.SYNCHRONIZED) {
            StpMgOpenMob()
        }

        fun getInstance(): StpMgOpenMob {
            return mInstance
        }
    }
}
