/*
 * Exercises the ad managers in the activity from AdTestBase, using the units synced from the
 * server. It covers interstitials on navigation and back, the interval and caps that stop them,
 * rewarded and rewarded-interstitial flows, a load without network, an expired rewarded ad, and a
 * native slot. Assertions check manager state, MobDataStore counts, and the events the server
 * received during the test.
 */
package com.norririx.skits.shortplay.mobmg

import android.net.ConnectivityManager
import android.os.Looper
import android.widget.TextView
import androidx.activity.compose.setContent
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.ui.Modifier
import androidx.navigation.NavHostController
import androidx.navigation.compose.rememberNavController
import com.norririx.skits.shortplay.AppTestRunner
import com.norririx.skits.shortplay.model.d.StpMobInfo
import com.norririx.skits.shortplay.ui.nav.StpNavHost
import com.norririx.skits.shortplay.ui.nav.navigateSingleTopTo
import com.norririx.skits.shortplay.ui.nav.popToHomeWithAd
import com.norririx.skits.shortplay.ui.screen.StpNativeView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import java.time.Duration
import unnamed.AppConfig
import unnamed.MainPage
import unnamed.MobDataStore
import unnamed.MorePage
import com.norririx.skits.shortplay.mobmg.StpMobEnum.IT_BACK
import com.norririx.skits.shortplay.mobmg.StpMobEnum.IT_HOME
import com.norririx.skits.shortplay.mobmg.StpMobEnum.IT_PLAY
import com.norririx.skits.shortplay.mobmg.StpMobSchedule.CLOSE
import com.norririx.skits.shortplay.mobmg.StpMobSchedule.EARNED_REWARD
import com.norririx.skits.shortplay.mobmg.StpMobSchedule.LOAD_FAILURE
import com.norririx.skits.shortplay.mobmg.StpMobSchedule.LOAD_ING
import com.norririx.skits.shortplay.mobmg.StpMobSchedule.SHOW_SUCCESS

@RunWith(AppTestRunner::class)
class StpMgAdsTest : AdTestBase() {

    /**
     * Read through getInstance on each use; AdTestBase resets that singleton's fields between
     * tests rather than replacing the object.
     */
    private val inter get() = StpMgInterMob.getInstance()

    /** Has an interstitial loaded, asks for it, and tells whether it came on screen (tapped if asked). */
    private fun interShown(mobEnum: StpMobEnum, tap: Boolean = false, ask: () -> Unit = { inter.checkShowMob(activity, mobEnum) }): Boolean {
        // The empty callback ignores the load result; idle() runs the queued looper work before
        // ask().
        inter.loadMob(activity, mobEnum) {}
        idle()
        ask()
        // Read right after ask() and before the tap and idle, so it reports that the show started
        // even though the ad is closed afterwards.
        val shown = inter.isShowingAd()
        if (tap) tapAd()
        idle()
        return shown
    }

    @Test
    fun interstitialsShowOnNavigationAndBackWithTheServersUnit() {
        // lateinit lets the controller created inside composition be used after setContent.
        lateinit var nav: NavHostController
        activity.setContent {
            nav = rememberNavController()
            StpNavHost(navController = nav)
        }
        // waitFor keeps the looper running until the cached interstitial can be shown.
        inter.startLoadCache(activity)
        waitFor("interstitial") { inter.canShowMob() }

        // Navigating to MorePage is what brings up the interstitial here, so the IT_BACK show
        // count goes from 0 to 1.
        nav.navigateSingleTopTo(activity, MorePage.route)
        idle()
        assertEquals(1, shows(IT_BACK, MobStpTypeEnum.STP_M_IT))
        // The ad was loaded (as at the splash) with the server's unit of IT_HOME.
        waitFor("show event") { actionsAt(IT_BACK) == listOf("SHOW") }
        // Keeping only unit names that start with stp-unit-it shows that the one interstitial
        // event came from the IT_HOME unit, even though the ad showed at IT_BACK.
        assertEquals(listOf("stp-unit-it-home"), events().map { it["eipoh"].asString }.filter { it.startsWith("stp-unit-it") })

        // The next one is loaded 1.5 s after the show; back shows it once its 1 s interval is over.
        waitFor("next interstitial") { inter.canShowMob() }
        // Puts the last show 2 s in the past so the 1 s interval counts as over.
        ago(inter, "lastShowTime", 2_000)
        nav.popToHomeWithAd(activity)
        idle()
        assertEquals(2, shows(IT_BACK, MobStpTypeEnum.STP_M_IT))
        // popToHomeWithAd both shows the ad and returns to the main route.
        assertEquals(MainPage.route, nav.currentDestination?.route)
    }

    @Test
    fun afterFiveShowsAnInterstitialWaitsForItsInterval() {
        // Each call loads a new ad and asks at once. The first five shows pass, and the sixth is
        // refused because the 1 s interval since the fifth has not passed.
        repeat(5) { assertTrue(interShown(IT_HOME)) }
        assertFalse(interShown(IT_HOME))
        ago(inter, "lastShowTime", 2_000)
        // With the last show 2 s back, the 1 s interval is over and the sixth show goes through.
        assertTrue(interShown(IT_HOME))
        // After more than five shows the interval is 15 s, for the back ad too.
        ago(inter, "lastShowTime", 2_000)
        assertFalse(interShown(IT_HOME))
        assertFalse(interShown(IT_HOME) { inter.checkShowBackMob(activity) })
        // The last show is now 2 + 15 = 17 s back, past the 15 s interval, so the back ad shows.
        ago(inter, "lastShowTime", 15_000)
        assertTrue(interShown(IT_HOME) { inter.checkShowBackMob(activity) })
    }

    @Test
    fun showAndClickCapsOfAPlacementStopItsInterstitial() {
        // MobDataStore keys entries by placementId and type name, so ids 2 and 4 must be the
        // placement ids of IT_HOME and IT_PLAY for these caps to apply. saveMobInfo keeps the
        // stored counts and sets each cap to 1.
        MobDataStore.saveMobInfo(StpMobInfo(2, "stp-unit-it-home", "STP_M_IT", showLimitMax = 1))
        MobDataStore.saveMobInfo(StpMobInfo(4, "stp-unit-it-play", "STP_M_IT", clickLimitMax = 1))
        assertTrue(interShown(IT_HOME))
        // The first show fills showLimitMax 1, so getSaveData returns null and this request shows
        // nothing.
        assertFalse(interShown(IT_HOME))

        // The tap counts one click, which fills IT_PLAY's clickLimitMax of 1.
        assertTrue(interShown(IT_PLAY, tap = true))
        // The tap leaves the ad-activity flag set; backToDefaults clears it after the test.
        assertTrue(AppConfig.isAdActivityPending())
        waitFor("click event") { actionsAt(IT_PLAY) == listOf("CLICK", "SHOW") }
        // The click cap is reached, so IT_PLAY now refuses even though no show cap was set.
        assertFalse(interShown(IT_PLAY))
    }

    @Test
    fun rewardedAdGivesItsRewardAndPostsItsEvents() {
        val rewarded = StpMgRwMob.getInstance()
        rewarded.loadAd(activity) {}
        // waitFor keeps the looper running while the load finishes on the network threads.
        waitFor("rewarded ad") { rewarded.isLoaded() }
        val seen = mutableListOf<StpMobSchedule>()
        rewarded.show(activity) { seen += it }
        tapAd()
        idle()
        // The schedules arrive as show success, then the reward, then the close brought by the
        // tap.
        assertEquals(listOf(SHOW_SUCCESS, EARNED_REWARD, CLOSE), seen)
        // actions are sorted, so the expected list is alphabetical rather than in the order
        // posted.
        waitFor("events") { actions("stp-unit-rw-task") == listOf("CLICK", "MATCHED", "REQUEST", "SHOW") }
        val show = events("stp-unit-rw-task").single { it["lod"].asString == "SHOW" }
        assertEquals(listOf("0.01", "USD"), listOf("zzmw", "mvmt").map { show[it].asString })
        assertEquals("REWARDED", show["emgki"].asString)
    }

    @Test
    fun rewardedInterstitialGivesItsRewardThenLoadsTheNext() {
        val unlock = StpMgRwInterMob.getInstance()
        unlock.loadAd(activity) {}
        waitFor("rewarded interstitial") { unlock.isReady() }
        val seen = mutableListOf<StpMobSchedule>()
        // This callback is a receiver lambda, so the schedule is this, unlike the parameter that
        // rewarded.show passes.
        unlock.show(activity) { seen += this }
        idle()
        assertEquals(listOf(SHOW_SUCCESS, EARNED_REWARD, CLOSE), seen)
        // The shown ad is used up at the close; the manager then loads the next one without being
        // asked.
        assertFalse(unlock.isReady())
        waitFor("next one") { unlock.isReady() }
        // There are two REQUEST and two MATCHED entries: one pair for the first ad and one for the
        // reload after the show.
        waitFor("events") { actions("stp-unit-ri-unlock") == listOf("MATCHED", "MATCHED", "REQUEST", "REQUEST", "SHOW") }
    }

    @Test
    fun aLoadWithoutNetworkIsPostedAsUnmatched() {
        // With no active network the load reports LOAD_FAILURE, yet a REQUEST is still posted,
        // followed by UNMATCHED.
        shadowOf(app.getSystemService(ConnectivityManager::class.java)).setActiveNetworkInfo(null)
        val results = mutableListOf<StpMobSchedule>()
        StpMgRwInterMob.getInstance().loadAd(activity) { results += this }
        waitFor("load result") { results.isNotEmpty() }
        assertEquals(listOf(LOAD_FAILURE), results)
        waitFor("events") { actions("stp-unit-ri-unlock") == listOf("REQUEST", "UNMATCHED") }
        assertEquals("Network error", events("stp-unit-ri-unlock").single { it["lod"].asString == "UNMATCHED" }["ulrfcv"].asString)
    }

    @Test
    fun aRewardedAdPastItsHourIsLoadedAgainInsteadOfShown() {
        val rewarded = StpMgRwMob.getInstance()
        rewarded.loadAd(activity) {}
        waitFor("rewarded ad") { rewarded.isLoaded() }
        // Moving loadTime an hour back makes the loaded ad expired, so show starts a new load and
        // reports LOAD_ING instead of showing.
        ago(rewarded, "loadTime", 3_600_000)
        val seen = mutableListOf<StpMobSchedule>()
        rewarded.show(activity) { seen += it }
        assertEquals(listOf(LOAD_ING), seen)
        waitFor("new ad") { rewarded.isLoaded() }
        // No SHOW is posted: only the first and second loads, each with a request and a match.
        waitFor("events") { actions("stp-unit-rw-task") == listOf("MATCHED", "MATCHED", "REQUEST", "REQUEST") }
    }

    @Test
    fun nativeSlotShowsTheLoadedAdsLabelsAndCountsItsShowAndClick() {
        // This is the Compose StpNativeView from the ui.screen package.
        activity.setContent { StpNativeView(Modifier.fillMaxWidth(), StpMobEnum.NT_VIDEO) }
        fun texts() = views().filterIsInstance<TextView>().map { it.text.toString() }
        waitFor("native ad") { "Sponsored headline" in texts() }
        assertTrue(texts().containsAll(listOf("Advertiser", "Sponsored body text", "Open")))
        // Only one SHOW event is posted for the native unit.
        waitFor("show event") { actions("stp-unit-nt-video") == listOf("SHOW") }
        // the slot keeps its ad: no rebinding, so no further shows
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30))
        assertEquals(1, shows(StpMobEnum.NT_VIDEO, MobStpTypeEnum.STP_M_NT))

        // A click on the headline counts a click under NT_VIDEO's native entry.
        views().filterIsInstance<TextView>().first { it.text == "Sponsored headline" }.performClick()
        // getSaveData returns null once a cap is reached, so reading 1 here also requires both
        // caps to be above the counts.
        assertEquals(1, MobDataStore.getSaveData(StpMobEnum.NT_VIDEO, MobStpTypeEnum.STP_M_NT)?.clickCount)
    }
}
