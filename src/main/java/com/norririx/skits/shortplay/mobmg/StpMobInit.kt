/*
 * Starts the ad and attribution setup for the app process and decides what happens when the app
 * returns to the foreground. init reads the install referrer, which leads to an install event and
 * a server ad-config sync. It also registers this object for activity and process lifecycle
 * events. Activity callbacks keep track of the last started activity. On a process ON_START, that
 * activity plus the ad managers' showing flags decide whether HotScreenActivity is launched.
 * trackAdRevenue forwards paid ad values to the Facebook and AppsFlyer loggers.
 */
package com.norririx.skits.shortplay.mobmg

import android.app.Activity
import android.app.Application
import android.content.Context
import android.os.Bundle
import android.os.RemoteException
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.ProcessLifecycleOwner
import com.android.installreferrer.api.InstallReferrerClient
import com.android.installreferrer.api.InstallReferrerStateListener
import com.appsflyer.AppsFlyerLib
import com.blankj.utilcode.util.NetworkUtils
import com.facebook.appevents.AppEventsLogger
import com.google.android.gms.ads.AdActivity
import com.norririx.skits.shortplay.common.StpApplication
import com.norririx.skits.shortplay.model.api.StpApiServer
import com.norririx.skits.shortplay.ui.HotScreenActivity
import com.norririx.skits.shortplay.ui.StartScreenActivity
import java.math.BigDecimal
import java.util.Currency
import com.blankj.utilcode.util.ActivityUtils
import unnamed.AppConfig
import unnamed.ConfigState
import unnamed.MobDataStore
import unnamed.PrefStore
import com.google.android.gms.ads.AdValue

/**
 * Used as a singleton through getInstance(), and it must get init() once with the Application for
 * its callbacks to fire.
 */
class StpMobInit: Application.ActivityLifecycleCallbacks, LifecycleEventObserver {
    private val logTag = "STF_DDA_MobInit"
    private var currentActivity: Activity? = null

    companion object {
        private val instance = lazy(LazyThreadSafetyMode.SYNCHRONIZED) { StpMobInit() }
        fun getInstance(): StpMobInit = instance.value
    }

    fun init(application: Application) {
        val context = application.applicationContext
        fetchReferrer(context)
        application.registerActivityLifecycleCallbacks(this)
        ProcessLifecycleOwner.get().lifecycle.addObserver(this)
    }

    /**
     * Skipped entirely while the "save_key_event_miss" preference is true.
     */
    fun trackAdRevenue(adValue: AdValue) {
        if (PrefStore.getInstance().getBoolean("save_key_event_miss", false)) {
            return
        }

        // Only values strictly above the configured minimum are logged. At the minimum or below,
        // nothing is sent to either logger.
        if (adValue.valueMicros > AppConfig.getMinRevenueMicros()) {
            val decimal = BigDecimal(adValue.valueMicros).divide(BigDecimal(1_000_000.0))
            AppEventsLogger
                .newLogger(StpApplication.getInstance().applicationContext)
                .logPurchase(decimal, Currency.getInstance(adValue.currencyCode))

            val params = HashMap<String?, Any?>()
            params["af_currency"] = adValue.currencyCode
            params["af_revenue"] = decimal
            AppsFlyerLib.getInstance().logEvent(StpApplication.getInstance().applicationContext,
                                                    "af_purchase", params)
        }
    }

    /**
     * Runs a sync only until a non-empty config has marked AppConfig as loaded.
     */
    fun syncConfigIfNeeded() {
        if (!AppConfig.isMobConfigLoaded()) {
            syncConfig()
        }
    }

    fun syncConfig() {
        // An empty result stores nothing and leaves the loaded and ready flags untouched, so
        // syncConfigIfNeeded will try again later.
        StpApiServer.getInstance().initMobConfig {
            if (it.size > 0) {
                for (mobInfo in it) {
                    MobDataStore.saveMobInfo(mobInfo)
                }
                // With fewer than 8 entries the config is marked partial; for example 5 entries
                // gives true and 8 gives false.
                AppConfig.setMobConfigPartial(it.size < 8)
                AppConfig.setMobConfigLoaded(true)
                ConfigState.setReady(true)
            }
        }
    }

    // Reads the install referrer once; later starts sync right away
    fun fetchReferrer(context: Context) {
        val referrerUrl = PrefStore.getInstance().getString("sp_key_referrer_url")
        if (referrerUrl.isNullOrEmpty()) {
            val client = InstallReferrerClient.newBuilder(context).build()
            // The listener ends the connection itself, so the client is passed along with this
            // instance.
            client.startConnection(ReferrerListener(client, this))
        } else {
            StpApiServer.getInstance().postEventInstall()
            syncConfig()
        }
    }

    class ReferrerListener(val client: InstallReferrerClient, val mobInit: StpMobInit): InstallReferrerStateListener {
        /**
         * The URL is stored only on OK. Any other code still ends the connection, posts the
         * install event and syncs, so the referrer is asked for again on the next launch.
         */
        override fun onInstallReferrerSetupFinished(responseCode: Int) {
            if (responseCode == InstallReferrerClient.InstallReferrerResponse.OK) {
                try {
                    val response = client.installReferrer
                    val url = response.installReferrer
                    PrefStore
                        .getInstance()
                        .putString("sp_key_referrer_url", url)
                } catch (e: RemoteException) {
                    e.printStackTrace()
                }
            }
            client.endConnection()
            StpApiServer.getInstance().postEventInstall()
            mobInit.syncConfig()
        }

        /**
         * A disconnect only syncs config and posts no install event.
         */
        override fun onInstallReferrerServiceDisconnected() {
            mobInit.syncConfig()
        }
    }


    /**
     * Every branch of ON_START ends by setting inBackground to false, and ON_STOP sets it to true,
     * so the flag tracks the whole process rather than a single activity.
     */
    override fun onStateChanged(source: LifecycleOwner, event: Lifecycle.Event) {
        if (event == Lifecycle.Event.ON_START) {
            val activity = currentActivity
            // currentActivity is null until some activity has started, or once the last started
            // one is destroyed, and in that case no hot-start screen is shown.
            if (activity != null) {
                // One skip request covers one return to the foreground, because it is cleared as
                // soon as it is used.
                if (AppConfig.isSkipHotStart()) {
                    AppConfig.setSkipHotStart(false)
                    AppConfig.setInBackground(false)
                    return
                }

                if (!NetworkUtils.isConnected()) {
                    AppConfig.setInBackground(false)
                    return
                }

                // Ad-free users never get the hot-start screen and only have the background flag
                // cleared.
                if (!AppConfig.isAdFree()) {
                    if (AppConfig.isAdActivityPending()) {
                        AppConfig.setAdActivityPending(false)
                        // Close an ad activity still left on the stack
                        val activities = ActivityUtils.getActivityList()
                        if (activities != null) {
                            for (stackActivity in activities) {
                                // Only the first AdActivity whose owner is showing is acted on. An
                                // open ad is just finished, while an interstitial has its flag
                                // reset and HotScreenActivity launched before the ad activity is
                                // finished.
                                if (stackActivity is AdActivity) {
                                    if (StpMgOpenMob.getInstance().isShowing) {
                                        stackActivity.finish()
                                        AppConfig.setInBackground(false)
                                        return
                                    }
                                    if (StpMgInterMob.getInstance().isShowingAd()) {
                                        StpMgInterMob.getInstance().resetShowing()
                                        ActivityUtils.startActivity(HotScreenActivity::class.java,0,0)
                                        stackActivity.finish()
                                        AppConfig.setInBackground(false)
                                        return
                                    }
                                }
                            }
                        }
                    }

                    // If any of the four ad managers still reports a show, the ad stays on screen
                    // and no hot-start screen is opened.
                    if (StpMgInterMob.getInstance().isShowingAd()
                        || StpMgOpenMob.getInstance().isShowing
                        || StpMgRwMob.getInstance().isShowing()
                        || StpMgRwInterMob.getInstance().isShowing) {

                        AppConfig.setInBackground(false)
                        return
                    }

                    // If a start or hot-start screen is already in the stack, a second one is not
                    // launched.
                    if (ActivityUtils.isActivityExistsInStack(StartScreenActivity::class.java)
                        || ActivityUtils.isActivityExistsInStack(HotScreenActivity::class.java)) {

                        AppConfig.setInBackground(false)
                        return
                    }

                    ActivityUtils.startActivity(HotScreenActivity::class.java,0,0)
                }
            }
            AppConfig.setInBackground(false)
        } else if (event == Lifecycle.Event.ON_STOP) {
            AppConfig.setInBackground(true)
        }
    }

    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}

    override fun onActivityStarted(activity: Activity) {
        // The field keeps the last started activity after it stops, until it is destroyed.
        currentActivity = activity
    }

    override fun onActivityResumed(activity: Activity) {}

    override fun onActivityPaused(activity: Activity) {}

    override fun onActivityStopped(activity: Activity) {}

    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}

    override fun onActivityDestroyed(activity: Activity) {
        // Compares by identity, so destroying any other activity leaves the field in place.
        if (currentActivity === activity) currentActivity = null
    }
}
