/*
 * Tests the coins page on top of PlayTestBase, using its setUser, navigate, query, waitFor,
 * waitForText, compose and activity helpers. After each tap, the user row is read back through
 * query to check the check-in streak, the share reward and the task reward. Tasks appear only once
 * StpMobInit's config sync has turned ConfigState's task flag on, so each test that needs the task
 * buttons syncs and waits first. Task progress is seeded through PrefStore counters.
 */
package com.norririx.skits.shortplay.ui.screen

import android.content.Intent
import android.content.pm.PackageInfo
import androidx.activity.compose.setContent
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import com.norririx.skits.shortplay.AppTestRunner
import com.norririx.skits.shortplay.mobmg.StpMobInit
import com.norririx.skits.shortplay.model.d.StpUserInfoRData
import com.norririx.skits.shortplay.viewmodel.StpUserViewModel
import java.util.concurrent.atomic.AtomicReference
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import unnamed.CoinsPage
import unnamed.ConfigState
import unnamed.PrefStore

@RunWith(AppTestRunner::class)
class CoinsScreenTest : PlayTestBase() {

    /**
     * One day in milliseconds, 86400000, used to place the last check-in one or two days back.
     */
    private val day = 24 * 60 * 60 * 1000L
    private val prefs get() = PrefStore.getInstance()

    /**
     * !! fails the test right here if there is no user row.
     */
    private fun user(): StpUserInfoRData = query { getUserInfo() }!!

    /** Tasks show once the ad config is in from the server, as at app start. */
    private fun openCoins() {
        StpMobInit.getInstance().syncConfig()
        waitFor("task config") { ConfigState.isTaskEnabled() }
        navigate(CoinsPage.route)
        waitForText("My Coins")
    }

    /**
     * Every clickable node described as "Go", in screen order; the tests use index 1 for the drama
     * task and index 2 for sharing.
     */
    private fun goButtons() = compose.onAllNodes(hasContentDescription("Go") and hasClickAction())

    // The claim animation: the one clickable with neither text nor description.
    private val claim = SemanticsMatcher("claim") {
        SemanticsActions.OnClick in it.config && SemanticsProperties.Text !in it.config &&
            SemanticsProperties.ContentDescription !in it.config
    }

    @Test
    fun coinsPageChecksInSharesAndOpensADrama() {
        setUser(coins = 5)
        openCoins()
        waitForText("5")
        compose.onNodeWithText("Check in").performClick()
        waitForText("Checked in today")
        // From 5 coins, a day-one check-in ends at 20 coins and one checked day, so day one is
        // worth 15.
        assertEquals(20 to 1, user().let { it.userCoins to it.checkedDays })

        // With that package installed, the share goes to it as an ACTION_SEND intent.
        shadowOf(activity.packageManager).installPackage(PackageInfo().apply { packageName = "com.facebook.katana" })
        goButtons()[2].performScrollTo().performClick()
        // The share reward takes the balance from 20 to 50, so sharing is worth 30.
        waitFor("share reward") { user().userCoins == 50 }
        val shared = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity
        assertEquals(Intent.ACTION_SEND to "com.facebook.katana", shared.action to shared.`package`)
        // A second share tap only shows the expected toast, and the balance stays at 50.
        goButtons()[2].performScrollTo().performClick()
        waitFor("toast") { ShadowToast.getTextOfLatestToast() == "Not find Tiktok" }
        waitForText("50")
    }

    // The screen alone: under the compose test dispatcher the albums callback would navigate from
    // the network thread, where the app's main dispatcher hands it to the main thread.
    @Test
    fun goOpensAServerDramaAtEpisodeOne() {
        val opened = AtomicReference<String>()
        StpMobInit.getInstance().syncConfig()
        waitFor("task config") { ConfigState.isTaskEnabled() }
        activity.setContent { CoinsScreen(onNavigate = { opened.set(it) }) }
        goButtons()[1].performScrollTo().performClick()
        waitFor("route") { opened.get() != null }
        // The route must match the whole pattern, with 1 in the episode position; group 1 is the
        // album id, checked against the server's ids.
        val album = Regex("stp_play/(\\w+)/.*/1/(\\d+)/0").matchEntire(opened.get())!!.groupValues
        assertTrue(album[1] in listOf("1001", "1002", "1003", "1004", "2001"))
    }

    @Test
    fun checkInGivesTodaysDayReward() {
        // Two days checked, the last one yesterday: today is day 3, worth 35 coins from 0.
        setUser(coins = 0, checkedDays = 2, lastCheckTime = System.currentTimeMillis() - day)
        openCoins()
        compose.onNodeWithText("Day3").performClick()
        waitFor("check-in") { user().checkedDays == 3 }
        assertEquals(35, user().userCoins)
    }

    @Test
    fun checkedInTodayGivesNothingMore() {
        // Already checked in today: tapping day tiles changes neither coins nor days.
        setUser(coins = 25, checkedDays = 2, lastCheckTime = System.currentTimeMillis())
        openCoins()
        waitForText("Checked in today")
        assertFalse(hasText("Check in"))
        compose.onNodeWithText("Day2").performClick()
        compose.onNodeWithText("Day3").performClick()
        compose.waitForIdle()
        assertEquals(25 to 2, user().let { it.userCoins to it.checkedDays })
    }

    @Test
    fun aMissedDayStartsAgainAtDayOne() {
        // A last check-in two days back breaks the streak: the banner shows 0 days, and the next
        // check-in is day 1, taking 100 to 115.
        setUser(coins = 100, checkedDays = 4, lastCheckTime = System.currentTimeMillis() - 2 * day)
        openCoins()
        waitForText("You have checked in 0 day(s) in a row")
        compose.onNodeWithText("Check in").performClick()
        waitFor("check-in") { user().checkedDays == 1 }
        assertEquals(115, user().userCoins)
    }

    @Test
    fun afterDaySevenTheStreakStartsAgain() {
        // Day 7 done yesterday wraps to day 1, giving 15 from 0.
        setUser(coins = 0, checkedDays = 7, lastCheckTime = System.currentTimeMillis() - day)
        openCoins()
        compose.onNodeWithText("Check in").performClick()
        waitFor("check-in") { user().checkedDays == 1 }
        assertEquals(15, user().userCoins)
    }

    @Test
    fun taskIsReadyAtItsGoalAndTheClaimOutlivesTheViewModel() {
        setUser(coins = 0)
        // The ad counter at 4 of 5 leaves that task open, while the chapter counter at its goal of
        // 5 makes that task claimable.
        prefs.putInt("sp_task_watch_ad_count", 4)
        prefs.putInt("sp_task_watch_chapter_count", 5)
        openCoins()
        assertTrue(hasText("Watch Ads(4/5)") && hasText("Watch Chapter(5/5)"))
        assertEquals(3, goButtons().fetchSemanticsNodes().size)
        // The claim gives 20 coins and removes the animation node.
        compose.onNode(claim).performScrollTo().performClick()
        waitFor("claim") { user().userCoins == 20 }
        assertEquals(0, compose.onAllNodes(claim).fetchSemanticsNodes().size)

        // A new view model reads the row again, showing that the 20 coins were stored rather than
        // kept only in the old model's state.
        val restarted = StpUserViewModel()
        restarted.getUserInfo()
        waitFor("reloaded balance") { restarted.userInfoFlow.value.userCoins == 20 }
        assertTrue(prefs.getBoolean("sp_task_watch_chapter_done", false))
    }
}
