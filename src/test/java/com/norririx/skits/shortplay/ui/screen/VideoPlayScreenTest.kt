/*
 * Drives the video play screen through Compose UI tests: each test opens an album or an episode
 * route, acts through visible texts and content descriptions, and checks the effect in the
 * player's media URL, in rows read back through query, or in PrefStore counters and flags. Most
 * database checks go through waitFor with a predicate instead of an immediate assert, so a write
 * that lands after the click still passes. Two tests call checkEpisodeUnlockRequired and
 * RewardAdScheduleHandler directly, without the UI.
 */
package com.norririx.skits.shortplay.ui.screen

import android.content.Intent
import android.provider.MediaStore
import androidx.media3.common.MediaItem
import androidx.media3.common.Player
import com.norririx.skits.shortplay.common.ext.TestMediaStore
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.norririx.skits.shortplay.AppTestRunner
import com.norririx.skits.shortplay.mobmg.StpMobSchedule
import com.norririx.skits.shortplay.model.d.StpEpisodeRData
import com.norririx.skits.shortplay.ui.nav.StpPlayPage
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import unnamed.CoinsPage
import unnamed.MainPage
import unnamed.PrefStore

@RunWith(AppTestRunner::class)
class VideoPlayScreenTest : PlayTestBase() {

    @Test
    fun playerPlaysPicksCollectsSharesAndKeepsHistory() {
        // openAlbum(1) must start album 1002 at episode 1; the URL is also the assertion message,
        // so a failure shows what did play.
        openAlbum(1)
        assertTrue(playingUrl(), playingUrl().endsWith("/videos/1002/1.mp4"))

        // Picking 4 in the episode sheet has to switch both the title and the media URL.
        compose.onNodeWithText("Episodes").performClick()
        compose.onNodeWithText("4").performClick()
        waitForText("Episode 4")
        assertTrue(playingUrl().endsWith("/videos/1002/4.mp4"))
        // The history row is polled first, then must name album 1002 with 10 episodes in total.
        waitFor("history row") { query { getAlbumsHistory() }.firstOrNull()?.playEpisode == 4 }
        assertEquals("1002" to 10, query { getAlbumsHistory() }.first().let { it.albumId to it.totalEpisode })

        // Collect toggles: the first tap stores a liked row keyed by album and two-digit episode,
        // so episode 4 of 1002 is "1002-04", and the second tap removes it.
        compose.onNodeWithText("Collect").performClick()
        waitFor("liked") { query { findLikedEpisode("1002-04") } != null }
        compose.onNodeWithText("Collect").performClick()
        waitFor("unliked") { query { findLikedEpisode("1002-04") } == null }

        compose.onNodeWithText("Share").performClick()
        // Robolectric's shadow application records the started activity, so the share intent can
        // be read back without any app handling it.
        val shared = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW to activity.getString(com.norririx.skits.shortplay.R.string.gp_play_link),
            shared.action to shared.dataString)

        // Twenty seconds of test clock on one episode must bump the watched-chapter task counter
        // to exactly 1.
        compose.mainClock.advanceTimeBy(20_000)
        compose.waitForIdle()
        assertEquals(1, PrefStore.getInstance().getInt("sp_task_watch_chapter_count", 0))
    }

    @Test
    fun historyEntryResumesAtItsSeekAndStoresThePlayedPosition() {
        // A history entry reopens episode 3 with a seek of 21_000 ms, which the player must land
        // on once it reports ready.
        navigate(StpPlayPage.buildRoute("1002", "Second Chance", "", 3, 10, seek = 21_000))
        waitForText("Episode 3")
        // STATE_READY is reported to the player's analytics listeners by hand on the UI thread,
        // and the position is asserted right after.
        compose.runOnUiThread { player().analyticsCollector.onPlaybackStateChanged(Player.STATE_READY) }
        assertEquals(21_000L, player().currentPosition)
        TestMediaStore.install()
        // A local audio entry gives the player real media to play; 60_000 is passed as its length.
        val wav = TestMediaStore.add(activity, MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, "f", "a.wav", 60_000)
        // The host plays far faster than real time: a message holds the playback thread at 0:31 so
        // that the wav does not end (and move on to the next episode) before a position is reported.
        val hold = CountDownLatch(1)
        compose.runOnUiThread {
            player().run {
                // Playback starts at 30_000 ms, so any position stored from here on is at least 30
                // s.
                setMediaItem(MediaItem.fromUri(wav), 30_000)
                prepare()
                // The message fires at 31_000 ms on the playback thread and blocks it until the
                // latch opens, or for at most 10 s.
                createMessage { _, _ -> hold.await(10, TimeUnit.SECONDS) }.setPosition(31_000).send()
            }
        }
        // Passes once the stored playSeek has reached the 30–31 s window the held playback stays
        // in.
        waitFor("played position stored") { query { getAlbumsHistory() }.first().playSeek >= 30_000 }
        // Frees the playback thread; without it the held message would still return after its 10 s
        // timeout.
        hold.countDown()
    }

    @Test
    fun lockedEpisodesUnlockByRewardAds() {
        // With reward ads loaded, the end of episode 5 shows an "Ad starting in" countdown; 5 s
        // later episode 6 plays and "1002-06" is stored as unlocked.
        loadRewardAds()
        openAlbum(5)
        endEpisode()
        waitForText("Ad starting in")
        compose.mainClock.advanceTimeBy(5_000)
        waitForText("Episode 6")
        waitFor("stored unlock") { "1002-06" in query { getUnlockedEpisodeIds("1002") } }

        compose.onNodeWithText("Episodes").performClick()
        compose.onNodeWithText("8").performClick()
        // Episode 8 is unlocked through a second ad, so the ad-watch counter must read 2: one for
        // episode 6 and one for episode 8.
        compose.onNodeWithText("Watch an ad to unlock for free").performClick()
        waitForText("Episode 8")
        assertEquals(2, PrefStore.getInstance().getInt("sp_task_watch_ad_count", 0))
    }

    @Test
    fun lockRuleFreeUpToFiveThenLockedUntilUnlocked() {
        val unlocked = mutableStateListOf("e6")
        // Sort 5 is free, sort 7 is locked, and sort 6 is free only because its id "e6" is in the
        // unlocked list; the match is by id, not by sort.
        assertFalse(checkEpisodeUnlockRequired(StpEpisodeRData("e5", sort = 5), unlocked))
        assertTrue(checkEpisodeUnlockRequired(StpEpisodeRData("e7", sort = 7), unlocked))
        assertFalse(checkEpisodeUnlockRequired(StpEpisodeRData("e6", sort = 6), unlocked))
    }

    @Test
    fun rewardUnlocksOnlyWhenEarnedBeforeTheClose() {
        val episode = StpEpisodeRData("1002-07", sort = 7, albumId = "1002")
        val unlocked = mutableStateListOf<String>()
        val sort = mutableIntStateOf(3)
        val locked = mutableStateOf<StpEpisodeRData?>(episode)
        // The Unconfined scope runs whatever the handler launches at once on the calling thread;
        // sort starts at 3 and the other int state holds 7.
        val handler = RewardAdScheduleHandler(
            CoroutineScope(Dispatchers.Unconfined), unlocked, episode, activity,
            mutableIntStateOf(7), sort, locked
        )
        // A CLOSE with no reward earned clears the locked episode but keeps sort at 3 and unlocks
        // nothing.
        handler(StpMobSchedule.CLOSE)
        assertEquals(3 to null, sort.intValue to locked.value)
        assertTrue(unlocked.isEmpty())

        locked.value = episode
        // Reward earned, then CLOSE: sort takes 7, the lock clears, and exactly "1002-07" is
        // stored.
        handler(StpMobSchedule.EARNED_REWARD)
        handler(StpMobSchedule.CLOSE)
        assertEquals(7 to null, sort.intValue to locked.value)
        waitFor("stored unlock") { query { getUnlockedEpisodeIds("1002") } == listOf("1002-07") }
    }

    @Test
    fun coinUnlockWithEnoughCoinsAndTooFewKeptOnTheNextVisit() {
        setUser(coins = 30)
        openAlbum(1)
        // With 30 coins, unlocking episode 7 must leave 10 stored, so the unlock costs 20.
        unlockWithCoins(7)
        waitForText("Episode 7")
        waitFor("balance stored") { query { getUserInfo() }?.userCoins == 10 }

        unlockWithCoins(8)
        waitForText("Sorry")
        // With 10 coins episode 8 cannot be bought; the second clickable node inside the "Sorry"
        // dialog has to lead to the coins page, which shows the balance 10.
        compose.onAllNodes(hasClickAction() and hasAnyAncestor(isDialog()))[1].performClick()
        waitFor("coins page") { route() == CoinsPage.route }
        waitForText("10")

        // On a new visit episode 7 plays without an "Unlock now" offer and the balance is still
        // 10, so the stored unlock is reused and not charged again.
        openAlbum(1)
        compose.onNodeWithText("Episodes").performClick()
        compose.onNodeWithText("7").performClick()
        waitForText("Episode 7")
        assertFalse(hasText("Unlock now"))
        assertEquals(10, query { getUserInfo() }?.userCoins)
    }

    @Test
    fun endOfPlaybackAdvancesAgainAndAgain() {
        openAlbum(1)
        endEpisode()
        waitForText("Episode 2")
        // A second end must advance again, 2 to 3, so auto-advance keeps working after its first
        // use.
        endEpisode()
        waitForText("Episode 3")
        assertTrue(playingUrl().endsWith("/videos/1002/3.mp4"))
    }

    @Test
    fun firstBackRecommendsAServerAlbumAtEpisodeOne() {
        openAlbum(1)
        back()
        // With the first-back flag at its default true, back shows a recommendation dialog whose
        // Play button is polled for.
        waitFor("recommendation") { compose.onAllNodesWithContentDescription("Play").fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithContentDescription("Play").performClick()
        // The dialog closes as it hands its route to the nav host.
        waitFor("recommended album") { compose.onAllNodesWithContentDescription("Close").fetchSemanticsNodes().isEmpty() }
        // The new route's arguments are read from the nav back stack: episode must be 1, and the
        // album may be any of five ids rather than one fixed id.
        val args = nav.currentBackStackEntry!!.arguments!!
        assertEquals(StpPlayPage.routePattern to 1, route() to args.getInt("play_episode"))
        assertTrue(args.getString("play_album_id") in listOf("1001", "1002", "1003", "1004", "2001"))
        // The flag is cleared after use, so only the first back recommends.
        assertFalse(PrefStore.getInstance().getBoolean("sp_first_back_play", true))
    }

    @Test
    fun laterBacksLeaveWithoutRecommendation() {
        // With the flag already false, back goes straight to the main page and no dialog with a
        // Close node appears.
        PrefStore.getInstance().putBoolean("sp_first_back_play", false)
        openAlbum(1)
        back()
        waitFor("main page") { route() == MainPage.route }
        assertTrue(compose.onAllNodesWithContentDescription("Close").fetchSemanticsNodes().isEmpty())
    }

    private fun unlockWithCoins(sort: Int) {
        compose.onNodeWithText("Episodes").performClick()
        compose.onNodeWithText("$sort").performClick()
        // Waits for the unlock sheet to show the stored balance, so with 30 coins it waits for "30
        // coins" before tapping Unlock now.
        waitForText("${query { getUserInfo() }?.userCoins} coins")
        compose.onNodeWithText("Unlock now").performClick()
        compose.waitForIdle()
    }

    private fun back() {
        // Back is dispatched on the UI thread through the activity's dispatcher, and the test then
        // idles so every registered callback has run.
        compose.runOnUiThread { activity.onBackPressedDispatcher.onBackPressed() }
        compose.waitForIdle()
    }
}
