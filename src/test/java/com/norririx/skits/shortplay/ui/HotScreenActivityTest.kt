/*
 * Checks the warm start. When the app comes back to the foreground, HotScreenActivity is started;
 * it shows the open ad if one can be had, otherwise asks for an interstitial, and then finishes.
 * Effects are measured as show counts in MobDataStore, read before and after each run. Every test
 * first resets the process lifecycle, turns the hot start back on and marks the ad config ready.
 */
package com.norririx.skits.shortplay.ui

import android.os.Looper
import com.norririx.skits.shortplay.AppTestRunner
import com.norririx.skits.shortplay.mobmg.MobStpTypeEnum
import com.norririx.skits.shortplay.mobmg.StpMobEnum
import com.norririx.skits.shortplay.mobmg.StpMgInterMob
import com.norririx.skits.shortplay.model.d.StpMobInfo
import com.norririx.skits.shortplay.ui.advanceUntil
import com.norririx.skits.shortplay.ui.configureUnit
import com.norririx.skits.shortplay.ui.resetProcessLifecycle
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import unnamed.AppConfig
import unnamed.MobDataStore
import java.time.Duration

@RunWith(AppTestRunner::class)
class HotScreenActivityTest {

    private val app get() = shadowOf(RuntimeEnvironment.getApplication())
    private val looper get() = shadowOf(Looper.getMainLooper())

    @Before
    fun setUp() {
        resetProcessLifecycle()
        AppConfig.setSkipHotStart(false)
        AppConfig.setMobConfigReady(true)
    }

    // Runs what is due, so no dispatch of the UI toolkit is left pending for the next test.
    @After
    fun tearDown() = looper.idle()

    /**
     * The showCount of the saved unit, or 0 when none is saved.
     */
    private fun shows(mobEnum: StpMobEnum, type: MobStpTypeEnum) =
        MobDataStore.getSaveData(mobEnum, type)?.showCount ?: 0

    /**
     * Summed over every placement, so an interstitial shown at any of them is counted.
     */
    private fun interstitialShows() = StpMobEnum.entries.sumOf { shows(it, MobStpTypeEnum.STP_M_IT) }

    private fun backgroundAndBack(activity: ActivityController<*>) {
        // A second passes in the background before the activity comes back, and that return is
        // what starts the hot screen.
        activity.pause().stop()
        looper.idleFor(Duration.ofSeconds(1))
        activity.start().resume()
        looper.idle()
    }

    private fun runHotScreen() {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup()
        // Launched without the splash, so its first start may already count as a warm start.
        while (app.nextStartedActivity != null) continue
        backgroundAndBack(main)
        // Read after the queue was drained, so this is the start caused by coming back.
        val intent = app.nextStartedActivity
        assertEquals(HotScreenActivity::class.java.name, intent?.component?.className)
        // Built from the very intent that was started, then run until it finishes on its own.
        val hot = Robolectric.buildActivity(HotScreenActivity::class.java, intent).setup()
        advanceUntil { hot.get().isFinishing }
        assertTrue(hot.get().isFinishing)
    }

    @Test
    fun comingBackToTheForegroundShowsTheOpenAdThenReturnsToTheMainPage() {
        configureUnit(StpMobEnum.OP_SCREEN, MobStpTypeEnum.STP_M_OP)
        val openShows = shows(StpMobEnum.OP_SCREEN, MobStpTypeEnum.STP_M_OP)
        val interShows = interstitialShows()

        runHotScreen()
        assertEquals(openShows + 1, shows(StpMobEnum.OP_SCREEN, MobStpTypeEnum.STP_M_OP))
        // The open ad was shown, so no interstitial follows, and MainActivity is still there.
        assertEquals(interShows, interstitialShows())
        // No activity is started after the hot screen closes.
        assertNull(app.nextStartedActivity)
    }

    @Test
    fun withoutAnOpenAdTheResultAsksForAnInterstitial() {
        // No open ad can be had (its cap is reached); every interstitial placement has a unit.
        MobDataStore.saveMobInfo(
            StpMobInfo(
                mobId = StpMobEnum.OP_SCREEN.placementId().toLong(),
                unitId = "unit-open", mobTypeName = MobStpTypeEnum.STP_M_OP.name, showLimitMax = 0
            )
        )
        StpMobEnum.entries.filter { it.name.startsWith("IT_") }
            .forEach { configureUnit(it, MobStpTypeEnum.STP_M_IT) }
        val interShows = interstitialShows()

        runHotScreen()
        // Exactly one interstitial is shown across all placements.
        assertEquals(interShows + 1, interstitialShows())
    }

    @Test
    fun hotScreenClosesAtOnceWhileAFullScreenAdShows() {
        configureUnit(StpMobEnum.IT_BACK, MobStpTypeEnum.STP_M_IT)
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        StpMgInterMob.getInstance().loadMob(main, StpMobEnum.IT_BACK) {}
        looper.idle()
        StpMgInterMob.getInstance().checkShowMob(main, StpMobEnum.IT_BACK)
        // An interstitial is on screen before the hot screen is created.
        assertTrue(StpMgInterMob.getInstance().isShowingAd())

        // Only created, not set up: it must already be finishing after onCreate.
        val hot = Robolectric.buildActivity(HotScreenActivity::class.java).create()
        assertTrue(hot.get().isFinishing)
        looper.idle()
        assertFalse(StpMgInterMob.getInstance().isShowingAd())
    }
}
