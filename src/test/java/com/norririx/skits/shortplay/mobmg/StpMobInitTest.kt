/*
 * Runs the app's ad start-up under Robolectric. It covers the referrer read through the real
 * install-referrer client, the install event that carries that referrer, and ad revenue forwarded
 * to Facebook and AppsFlyer as purchases. playStoreAnswers fakes the store's bound service before
 * fetchReferrer is called, and each referrer test waits on PrefStore keys that the start-up itself
 * writes. Revenue tests count purchase lines in ShadowLog, which appear only because logAppEvents
 * turns on the SDKs' debug logs before each test. quietAppEvents turns those logs off again and
 * puts back the threshold this instance read when it was built.
 */
package com.norririx.skits.shortplay.mobmg

import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageInfo
import android.os.Bundle
import com.appsflyer.AppsFlyerLib
import com.facebook.FacebookSdk
import com.facebook.LoggingBehavior
import com.google.android.finsky.externalreferrer.IGetInstallReferrerService
import com.google.android.gms.ads.AdValue
import com.norririx.skits.shortplay.AppTestRunner
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import unnamed.AppConfig
import unnamed.PrefStore

@RunWith(AppTestRunner::class)
class StpMobInitTest : AdTestBase() {

    /**
     * A getter, so each access goes to the current PrefStore instance instead of one held from
     * construction.
     */
    private val prefs get() = PrefStore.getInstance()
    /**
     * Null or empty until a referrer has been stored.
     */
    private val referrer get() = prefs.getString("sp_key_referrer_url")

    /** The Play Store's referrer service, answered through the library's own AIDL stub (the client is the real library). */
    private fun playStoreAnswers(installReferrer: String) {
        val service = ComponentName("com.android.vending", "com.google.android.finsky.externalreferrer.GetInstallReferrerService")
        val action = "com.google.android.finsky.BIND_GET_INSTALL_REFERRER_SERVICE"
        // The client looks for the store package, its service and an intent filter for the bind
        // action, so all three are registered before the bind can succeed.
        shadowOf(app.packageManager).run {
            installPackage(PackageInfo().apply { packageName = service.packageName; longVersionCode = 83_000_000 })
            addServiceIfNotPresent(service)
            addIntentFilterForService(service, IntentFilter(action))
        }
        // Binding to the action with this component returns the stub, so the client talks to it as
        // it would to the store.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
            Intent(action).setComponent(service), service,
            object : IGetInstallReferrerService.Stub() {
                // Every request, whatever it holds, is answered with the given referrer under
                // install_referrer.
                override fun c(request: Bundle) = Bundle().apply { putString("install_referrer", installReferrer) }
            }
        )
    }

    @Test
    fun withoutTheReferrerServiceTheStartStillSyncsTheAdConfig() {
        // Robolectric has no Play Store: the client answers at once that the service is missing.
        // The base waited for the server's ad units; here no referrer was stored.
        assertTrue(referrer.isNullOrEmpty())
        assertEquals("stp-unit-it-home", unnamed.MobDataStore.getSaveData(StpMobEnum.IT_HOME, MobStpTypeEnum.STP_M_IT)?.aUnitId)
    }

    @Test
    fun theReferrerIsReadOnceStoredAndSentWithTheInstallEvent() {
        playStoreAnswers("utm_source=stp_test")
        // A first start whose install event has not gone out yet (this start's has, without a referrer).
        waitFor("install event of the start") { prefs.getBoolean("sp_install_key", false) }
        // Clearing the flag makes the next fetchReferrer treat this as a start whose install event
        // is still owed.
        prefs.putBoolean("sp_install_key", false)
        StpMobInit.getInstance().fetchReferrer(app)
        waitFor("referrer") { referrer == "utm_source=stp_test" }
        // The install event is the one whose nrwrd is 10003, and its wukmme field must hold the
        // referrer just read.
        waitFor("install event") { events().any { it["nrwrd"].asString == "10003" && it["wukmme"].asString == "utm_source=stp_test" } }

        // A second, different answer must not replace the first: once stored, the referrer stays
        // utm_source=stp_test.
        playStoreAnswers("utm_source=later")
        StpMobInit.getInstance().fetchReferrer(app)
        idle()
        assertEquals("utm_source=stp_test", referrer)
    }

    @Before
    fun logAppEvents() {
        FacebookSdk.setIsDebugEnabled(true)
        FacebookSdk.addLoggingBehavior(LoggingBehavior.APP_EVENTS)
        AppsFlyerLib.getInstance().setDebugLog(true)
    }

    /**
     * Read when JUnit builds the instance, which it does once per test, so each test restores the
     * value from before its own changes.
     */
    private val threshold = AppConfig.getMinRevenueMicros()

    @After
    fun quietAppEvents() {
        AppConfig.setThreshold(threshold)
        FacebookSdk.setIsDebugEnabled(false)
        FacebookSdk.removeLoggingBehavior(LoggingBehavior.APP_EVENTS)
        AppsFlyerLib.getInstance().setDebugLog(false)
    }

    /** The purchases logged so far: to Facebook and to AppsFlyer. */
    private fun purchases() = ShadowLog.getLogs().run {
        // Facebook lines are matched on the event name and AppsFlyer lines on its tracking
        // message; the pair reads (Facebook, AppsFlyer).
        count { it.msg.startsWith("Created app event") && it.msg.contains("\"fb_mobile_purchase\"") } to
            count { it.msg.contains("sendTrackingWithEvent: af_purchase") }
    }

    /** Waits until the app config of the start is applied, then sets the threshold and the event-miss flag. */
    private fun revenueRules(thresholdMicros: Long, eventMiss: Boolean) {
        // The two reads differ only in their default, so they agree only once save_key_event_miss
        // has been stored, which signals that the config of the start was applied.
        waitFor("app config") { prefs.getBoolean("save_key_event_miss", true) == prefs.getBoolean("save_key_event_miss", false) }
        // Set after the wait, so the applied config cannot overwrite the test's threshold.
        AppConfig.setThreshold(thresholdMicros)
        prefs.putBoolean("save_key_event_miss", eventMiss)
    }

    @Test
    fun revenueOfAShownAdAboveTheThresholdIsLoggedToFacebookAndAppsFlyer() {
        revenueRules(thresholdMicros = 5_000, eventMiss = false)
        val inter = StpMgInterMob.getInstance()
        inter.loadMob(activity, StpMobEnum.IT_HOME) {}
        idle()
        inter.checkShowMob(activity, StpMobEnum.IT_HOME)
        idle()
        // One show must give exactly one purchase on each side.
        waitFor("purchase logs") { purchases() == 1 to 1 }
    }

    @Test
    fun revenueAtTheThresholdOrWithTheEventMissFlagIsNotLogged() {
        val tenThousandthsOfADollar = AdValue("USD", 10_000)
        // 10_000 micros against a threshold of 10_000 is not logged, because the value must be
        // above the threshold.
        revenueRules(thresholdMicros = 10_000, eventMiss = false)
        StpMobInit.getInstance().trackAdRevenue(tenThousandthsOfADollar)
        // With the threshold at 9_999 the value is above it, but the event-miss flag set to true
        // holds it back. The wait inside returns at once because the config is already applied.
        revenueRules(thresholdMicros = 9_999, eventMiss = true)
        StpMobInit.getInstance().trackAdRevenue(tenThousandthsOfADollar)
        assertEquals(0 to 0, purchases())

        // Same threshold, flag cleared: now the 10_000 value gives one purchase per side.
        prefs.putBoolean("save_key_event_miss", false)
        StpMobInit.getInstance().trackAdRevenue(tenThousandthsOfADollar)
        waitFor("purchase logs") { purchases() == 1 to 1 }
    }
}
