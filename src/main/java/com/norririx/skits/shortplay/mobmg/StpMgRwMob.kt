/*
 * Keeps one cached rewarded ad for the RW_TASK placement and reports each step to the caller as a
 * StpMobSchedule value. loadAd fetches an ad into rewardedAd and stamps loadTime; showAd attaches
 * callbacks, shows it and clears the cache once it appears, so the next show needs a fresh load.
 * The loading and showing flags stop overlapping loads and overlapping shows. Request, fill,
 * no-fill, click and paid events are posted to StpApiServer, and paid values also go to StpMobInit
 * for revenue tracking.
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
import java.math.BigDecimal
import java.util.Date
import unnamed.AppConfig
import unnamed.MobDataStore
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.FullScreenContentCallback
import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.rewarded.RewardItem
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.rewarded.RewardedAd
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback
import com.google.android.gms.ads.AdValue

/**
 * Used through getInstance(), so every caller shares the same cached ad and flags.
 */
class StpMgRwMob {
    private var rewardedAd: RewardedAd? = null
    private var loading = false
    private var showing = false
    private var loadTime = 0L // 广告缓存时间
    private val logTag = "STF_DDA_Rewarded"

    private val placement = StpMobEnum.RW_TASK
    /**
     * Holds the last non-empty unit id, used when MobDataStore has no saved entry or when the ad
     * object is already gone.
     */
    private var adUnitId = ""

    companion object {
        private val instance = lazy(LazyThreadSafetyMode.SYNCHRONIZED) { StpMgRwMob() }
        fun getInstance(): StpMgRwMob = instance.value
    }

    /**
     * Stays false whenever MobDataStore has no saved data for this placement, even if an ad is
     * cached.
     */
    fun canShowAd(): Boolean {
        val saveData = MobDataStore.getSaveData(placement, MobStpTypeEnum.STP_M_RW)
        return if (saveData == null) false else !showing && isLoaded()
    }

    fun isShowing(): Boolean = showing
    /**
     * For ad-free users on a skippable placement the caller gets CLOSE right away, and no ad is
     * loaded or shown.
     */
    fun show(activity: Activity, showListener: (StpMobSchedule) -> Unit) {
        if (placement.isAdFreeSkippable() && AppConfig.isAdFree()) {
            showListener(StpMobSchedule.CLOSE)
        } else {
            showAd(activity, showListener)
        }
    }

    /**
     * The cached ad counts only if MobDataStore.isWithinHours accepts loadTime with 1, so an old
     * ad is treated as absent without being cleared.
     */
    fun isLoaded(): Boolean =
        rewardedAd != null && MobDataStore.isWithinHours(loadTime, 1)

    fun showAd(activity: Activity, showListener: (StpMobSchedule) -> Unit) {
        // A second call while an ad is on screen does nothing and never calls the listener.
        if (showing) return

        if (!isLoaded()) {
            showListener(StpMobSchedule.LOAD_ING)
            // The load runs with an empty listener, so the caller only sees LOAD_ING and must call
            // again once it has loaded.
            loadAd(activity) { }
            return
        }

        rewardedAd?.setOnPaidEventListener { onPaidEvent(it) }
        rewardedAd?.setFullScreenContentCallback(object : FullScreenContentCallback() {
            private var clicked = false

            // Clicked: reported only once per shown ad
            override fun onAdClicked() {
                super.onAdClicked()
                if (clicked) return
                clicked = true
                MobDataStore.recordClick(placement, MobStpTypeEnum.STP_M_RW)
                StpApiServer
                    .getInstance()
                    .postEventMob(
                        EventMobArgs(unitId = rewardedAd?.adUnitId ?: adUnitId,
                            midPositionId = placement.placementId().toString(),
                            format = MidMobFormat.REWARDED.formatName,
                            mobAction = MidMobAction.CLICK.actionName,
                        )
                    )
            }

            // Dismissed
            override fun onAdDismissedFullScreenContent() {
                showing = false
                showListener(StpMobSchedule.CLOSE)
            }

            // Failed to show
            override fun onAdFailedToShowFullScreenContent(adError: AdError) {
                // An error with code 3 keeps the cached ad, while any other error drops it so the
                // next show has to load a new one.
                if (adError.code != 3) rewardedAd = null
                showing = false
                showListener(StpMobSchedule.SHOW_FAILURE)
            }

            // Shown
            override fun onAdShowedFullScreenContent() {
                // The ad is consumed at this point, but showing stays true until the dismiss
                // callback.
                rewardedAd = null
                showListener(StpMobSchedule.SHOW_SUCCESS)
                MobDataStore.recordShow(placement, MobStpTypeEnum.STP_M_RW)
            }
        })
        // The flag is set after the callbacks are attached and before show, so a repeated call
        // during show returns at the check above.
        showing = true
        rewardedAd?.show(activity) {
            onUserEarnedReward(showListener, it)
        }
    }

    private fun onUserEarnedReward(showListener: (StpMobSchedule) -> Unit, rewardItem: RewardItem) {
        showListener(StpMobSchedule.EARNED_REWARD)
    }

    private fun onPaidEvent(adValue: AdValue) {
        StpMobInit.getInstance().trackAdRevenue(adValue)
        // Worked value: 1_250_000 valueMicros is divided by 1_000_000 and sent as "1.25" with the
        // ad's currency code.
        StpApiServer.getInstance().postEventMob(EventMobArgs(
            unitId = rewardedAd?.adUnitId ?: adUnitId,
            midPositionId = placement.placementId().toString(),
            format = MidMobFormat.REWARDED.formatName,
            mobAction = MidMobAction.SHOW.actionName,
            mobValue = BigDecimal(adValue.valueMicros).divide(BigDecimal(1_000_000.0)).toString(),
            mobCurrency = adValue.currencyCode
        ))
    }

    /**
     * Checks run in a fixed order: ad-free, then a missing unit id (DIS_PLAY), then a load already
     * running (LOAD_ING), then an ad already cached (LOAD_SUCCESS). Only after those is a request
     * event posted and a new load started.
     */
    fun loadAd(context: Context, loadListener: (StpMobSchedule) -> Unit) {
        if (placement.isAdFreeSkippable() && AppConfig.isAdFree()) return
        val saveData = MobDataStore.getSaveData(placement, MobStpTypeEnum.STP_M_RW)
        val unitId = saveData?.aUnitId ?: adUnitId
        if (unitId.isEmpty()) {
            loadListener(StpMobSchedule.DIS_PLAY)
            return
        }
        // The id is stored before the loading check, so even a rejected call updates the fallback
        // id.
        adUnitId = unitId

        if (loading) {
            loadListener(StpMobSchedule.LOAD_ING)
            return
        }

        if (isLoaded()) {
            loadListener(StpMobSchedule.LOAD_SUCCESS)
            return
        }

        val eventMobArgs = EventMobArgs(
            unitId = adUnitId,
            midPositionId = placement.placementId().toString(),
            format = MidMobFormat.REWARDED.formatName,
            mobAction = MidMobAction.REQUEST.actionName
        )
        StpApiServer.getInstance().postEventMob(eventMobArgs)

        loading = true
        val adRequest = AdRequest.Builder().build()
        RewardedAd.load(context, adUnitId,
            adRequest, object : RewardedAdLoadCallback() {
                // Failed to load
                override fun onAdFailedToLoad(adError: LoadAdError) {
                    super.onAdFailedToLoad(adError)
                    loading = false
                    // The listener runs 500 ms later on the main looper, whichever thread the
                    // callback came on.
                    Handler(Looper.getMainLooper()).postDelayed({
                        loadListener(StpMobSchedule.LOAD_FAILURE)
                    }, 500)
                    val eventMob = EventMobArgs(
                        unitId = unitId,
                        midPositionId = placement.placementId().toString(),
                        format = MidMobFormat.REWARDED.formatName,
                        mobAction = MidMobAction.UNMATCHED.actionName,
                        failCause = adError.message)
                    StpApiServer.getInstance().postEventMob(eventMob)
                }

                // Loaded
                override fun onAdLoaded(ad: RewardedAd) {
                    super.onAdLoaded(ad)
                    rewardedAd = ad
                    loading = false
                    loadTime = Date().time
                    Handler(Looper.getMainLooper()).postDelayed({
                        loadListener(StpMobSchedule.LOAD_SUCCESS)
                    }, 500)
                    val eventMob = EventMobArgs(
                        unitId = unitId,
                        midPositionId = placement.placementId().toString(),
                        format = MidMobFormat.REWARDED.formatName,
                        mobAction = MidMobAction.MATCHED.actionName)
                    StpApiServer.getInstance().postEventMob(eventMob)
                }
            })
    }
}
