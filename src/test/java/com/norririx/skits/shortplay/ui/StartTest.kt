package com.norririx.skits.shortplay.ui

import android.content.Intent
import android.os.Looper
import android.telephony.TelephonyManager
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import com.google.android.ump.ConsentInformation
import com.google.android.ump.UserMessagingPlatform
import com.norririx.skits.shortplay.mobmg.MobStpTypeEnum
import com.norririx.skits.shortplay.mobmg.Stp68MobEnum
import com.norririx.skits.shortplay.model.d.StpMob5Info
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import unnamed.MobDataStore
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class StartTest {

    @get:Rule
    val compose = createEmptyComposeRule()

    @org.junit.Before fun dbg() { org.robolectric.shadows.ShadowLog.stream = System.out }

    @After
    fun tearDown() = ConsentInformation.setConsentRequired(false)

    @Test
    fun launcherShowsTheOpenAdThenTheMainPageWithItsThreeTabs() {
        configureUnit(Stp68MobEnum.OP_SCREEN, MobStpTypeEnum.STP_M_OP)
        val shownBefore = openAdShows()

        val splash = Robolectric.buildActivity(StartScreenActivity::class.java).setup()
        val next = advanceUntilStarted()
        assertEquals(MainActivity::class.java.name, next.component?.className)
        assertTrue(splash.get().isFinishing)
        assertEquals(shownBefore + 1, openAdShows())

        Robolectric.buildActivity(MainActivity::class.java, next).setup()
        compose.waitForIdle()
        listOf("Video", "Browser", "Music").forEach {
            assertTrue(it, compose.onAllNodesWithText(it).fetchSemanticsNodes().isNotEmpty())
        }
    }

    @Test
    fun whereConsentIsRequiredTheFormIsAnsweredBeforeTheSplashEnds() {
        ConsentInformation.setConsentRequired(true)
        val app = RuntimeEnvironment.getApplication()
        shadowOf(app.getSystemService(TelephonyManager::class.java)).setSimCountryIso("de")
        val consent = UserMessagingPlatform.getConsentInformation(app)
        assertFalse(consent.canRequestAds())

        Robolectric.buildActivity(StartScreenActivity::class.java).setup()
        assertEquals(MainActivity::class.java.name, advanceUntilStarted().component?.className)
        assertTrue(consent.canRequestAds())
    }

    companion object {
        fun configureUnit(mobEnum: Stp68MobEnum, type: MobStpTypeEnum) = MobDataStore.saveMobInfo(
            StpMob5Info(mobId = mobEnum.placementId().toLong(), unitId = "unit-$mobEnum", mobTypeName = type.name)
        )

        private fun openAdShows() =
            MobDataStore.getSaveData(Stp68MobEnum.OP_SCREEN, MobStpTypeEnum.STP_M_OP)?.showCount ?: 0

        // Steps Robolectric's clock (the progress delays follow the main looper) until an activity
        // is started.
        fun advanceUntilStarted(limit: Duration = Duration.ofSeconds(60)): Intent {
            val app = shadowOf(RuntimeEnvironment.getApplication())
            val looper = shadowOf(Looper.getMainLooper())
            var waited = Duration.ZERO
            while (waited < limit) {
                app.nextStartedActivity?.let { return it }
                looper.idleFor(Duration.ofMillis(100))
                waited += Duration.ofMillis(100)
            }
            throw AssertionError("no activity started within $limit")
        }
    }
}
