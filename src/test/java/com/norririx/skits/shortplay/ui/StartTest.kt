/*
 * Starts the app from its launcher activity, StartScreenActivity, which must show the open ad once
 * and then hand over to MainActivity, whose tabs read Video, Browser and Music. A second test
 * makes UMP require consent with a SIM country of de. It then checks that ads may be requested by
 * the time the splash hands over. tearDown clears the required-consent setting so it does not
 * carry into later tests.
 */
package com.norririx.skits.shortplay.ui

import android.os.Looper
import android.telephony.TelephonyManager
import com.google.android.ump.ConsentInformation
import com.google.android.ump.UserMessagingPlatform
import com.norririx.skits.shortplay.AppTestRunner
import com.norririx.skits.shortplay.mobmg.MobStpTypeEnum
import com.norririx.skits.shortplay.mobmg.StpMobEnum
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import unnamed.MobDataStore

@RunWith(AppTestRunner::class)
class StartTest {

    @After
    fun tearDown() {
        ConsentInformation.setConsentRequired(false)
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun launcherShowsTheOpenAdThenTheMainPageWithItsThreeTabs() {
        configureUnit(StpMobEnum.OP_SCREEN, MobStpTypeEnum.STP_M_OP)
        val shownBefore = openAdShows()

        val splash = Robolectric.buildActivity(StartScreenActivity::class.java).setup()
        // next is the activity the splash started once the looper was run.
        val next = advanceUntilStarted()
        assertEquals(MainActivity::class.java.name, next.component?.className)
        assertTrue(splash.get().isFinishing)
        assertEquals(shownBefore + 1, openAdShows())

        // MainActivity is built from that same intent.
        val main = Robolectric.buildActivity(MainActivity::class.java, next).setup().get()
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(visibleTexts(main).containsAll(listOf("Video", "Browser", "Music")))
    }

    @Test
    fun whereConsentIsRequiredTheFormIsAnsweredBeforeTheSplashEnds() {
        ConsentInformation.setConsentRequired(true)
        val app = RuntimeEnvironment.getApplication()
        shadowOf(app.getSystemService(TelephonyManager::class.java)).setSimCountryIso("de")
        val consent = UserMessagingPlatform.getConsentInformation(app)
        // Before the splash runs, ads may not be requested; afterwards they may, so the consent
        // form was answered before the hand-over.
        assertFalse(consent.canRequestAds())

        Robolectric.buildActivity(StartScreenActivity::class.java).setup()
        assertEquals(MainActivity::class.java.name, advanceUntilStarted().component?.className)
        assertTrue(consent.canRequestAds())
    }

    /**
     * 0 when no unit is saved for the open ad.
     */
    private fun openAdShows() =
        MobDataStore.getSaveData(StpMobEnum.OP_SCREEN, MobStpTypeEnum.STP_M_OP)?.showCount ?: 0
}
