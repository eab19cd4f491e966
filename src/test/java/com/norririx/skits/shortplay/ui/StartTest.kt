package com.norririx.skits.shortplay.ui

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.telephony.TelephonyManager
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import com.google.android.ump.ConsentInformation
import com.google.android.ump.UserMessagingPlatform
import com.norririx.skits.shortplay.mobmg.MobStpTypeEnum
import com.norririx.skits.shortplay.mobmg.Stp68MobEnum
import com.norririx.skits.shortplay.model.d.StpMob5Info
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import com.norririx.skits.shortplay.AppTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import unnamed.MobDataStore
import java.time.Duration

@RunWith(AppTestRunner::class)
class StartTest {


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
        assertFalse(consent.canRequestAds())

        Robolectric.buildActivity(StartScreenActivity::class.java).setup()
        assertEquals(MainActivity::class.java.name, advanceUntilStarted().component?.className)
        assertTrue(consent.canRequestAds())
    }

    companion object {
        // The texts of the activity's compose semantics tree.
        fun visibleTexts(activity: Activity): List<String> {
            val texts = mutableListOf<String>()
            fun walk(node: SemanticsNode) {
                node.config.getOrNull(SemanticsProperties.Text)?.forEach { texts += it.text }
                node.children.forEach(::walk)
            }
            fun find(view: View) {
                if (view is ViewRootForTest) walk(view.semanticsOwner.unmergedRootSemanticsNode)
                if (view is ViewGroup) (0 until view.childCount).forEach { find(view.getChildAt(it)) }
            }
            find(activity.window.decorView)
            return texts
        }

        fun configureUnit(mobEnum: Stp68MobEnum, type: MobStpTypeEnum) = MobDataStore.saveMobInfo(
            StpMob5Info(mobId = mobEnum.placementId().toLong(), unitId = "unit-$mobEnum", mobTypeName = type.name)
        )

        private fun openAdShows() =
            MobDataStore.getSaveData(Stp68MobEnum.OP_SCREEN, MobStpTypeEnum.STP_M_OP)?.showCount ?: 0

        // Steps Robolectric's clock until an activity is started.
        fun advanceUntilStarted(): Intent {
            val app = shadowOf(RuntimeEnvironment.getApplication())
            var next: Intent? = null
            advanceUntil { app.nextStartedActivity?.also { next = it } != null }
            return next ?: throw AssertionError("no activity started")
        }

        // The splash and hot-start progress loops run on Dispatchers.IO between their delays, which
        // follow the main looper's clock: each step lets those threads finish before it moves on.
        fun advanceUntil(limit: Duration = Duration.ofSeconds(60), done: () -> Boolean) {
            val looper = shadowOf(Looper.getMainLooper())
            var waited = Duration.ZERO
            while (!done() && waited < limit) {
                looper.idleFor(Duration.ofMillis(100))
                waited += Duration.ofMillis(100)
                while (ioWorkers().any { it.state == Thread.State.RUNNABLE }) Thread.onSpinWait()
            }
        }

        private fun ioWorkers(): List<Thread> {
            var group = Thread.currentThread().threadGroup
            while (group.parent != null) group = group.parent
            val threads = arrayOfNulls<Thread>(group.activeCount() + 8)
            val count = group.enumerate(threads, true)
            return threads.take(count).filterNotNull().filter { it.name.startsWith("DefaultDispatcher-worker") }
        }
    }
}
