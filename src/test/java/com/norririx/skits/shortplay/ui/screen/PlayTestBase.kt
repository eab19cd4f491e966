/*
 * Shared base for playback tests. It starts ContentServer once per class from a JSON data file on
 * a free port and points the app at it through the stp.api.host system property. It also clears
 * the database and hosts StpNavHost in a bare ComponentActivity. startApp reads server.port, so it
 * relies on startServer having run first. Helpers let subclasses navigate, seed the user row, wait
 * while network and database threads work, load reward ads, and reach the ExoPlayer behind the
 * PlayerView.
 */
package com.norririx.skits.shortplay.ui.screen

import android.view.View
import android.view.ViewGroup
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.core.view.children
import androidx.media3.common.ForwardingPlayer
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.ui.PlayerView
import androidx.navigation.NavHostController
import androidx.navigation.compose.rememberNavController
import com.norririx.skits.shortplay.mobmg.MobStpTypeEnum
import com.norririx.skits.shortplay.mobmg.StpMobEnum
import com.norririx.skits.shortplay.mobmg.StpMgRwInterMob
import com.norririx.skits.shortplay.mobmg.StpMgRwMob
import com.norririx.skits.shortplay.mobmg.StpMobInit
import com.norririx.skits.shortplay.model.d.StpUserInfoRData
import com.norririx.skits.shortplay.model.room.StpRoomHelp
import com.norririx.skits.shortplay.ui.nav.StpNavHost
import com.norririx.skits.shortplay.ui.nav.StpPlayPage
import com.norririx.skits.shortplay.ui.nav.navigateSingleTopTo
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.AfterClass
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Rule
import org.robolectric.Robolectric
import server.ContentServer
import unnamed.MobDataStore
import unnamed.ShortPlayDao
import unnamed.ShortPlayDaoImpl

/** The app's nav host in an activity, the content server stand-in, and an empty database. */
abstract class PlayTestBase {

    /**
     * An empty compose rule: the activity is built in startApp and hosts the content itself.
     */
    @get:Rule
    val compose = createEmptyComposeRule()

    lateinit var activity: ComponentActivity
    lateinit var nav: NavHostController
    /**
     * A getter, so each use goes through StpRoomHelp.database.
     */
    val db: ShortPlayDao get() = StpRoomHelp.database

    @Before
    fun startApp() {
        // Set before the activity is built, so requests made while the app starts go to the local
        // server.
        System.setProperty("stp.api.host", "http://127.0.0.1:${server.port}")
        // Room refuses clearAllTables on the main thread, so it runs on Dispatchers.IO.
        runBlocking(Dispatchers.IO) { (StpRoomHelp.database as ShortPlayDaoImpl).__db.clearAllTables() }
        activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        activity.setContent {
            nav = rememberNavController()
            StpNavHost(navController = nav)
        }
        // Waits for the first composition, so nav is assigned before a test uses it.
        compose.waitForIdle()
    }

    @After
    fun backToDefaultHost() {
        // Cleared so later tests fall back to the app's default host.
        System.clearProperty("stp.api.host")
    }

    fun <T> query(block: suspend ShortPlayDao.() -> T): T = runBlocking(Dispatchers.IO) { db.block() }

    /**
     * Inserts a single user row with the given coins and check-in state.
     */
    fun setUser(coins: Int, checkedDays: Int = 0, lastCheckTime: Long = 0) = query {
        insertUserInfo(StpUserInfoRData(userCoins = coins, checkedDays = checkedDays, lastCheckTime = lastCheckTime))
    }

    fun navigate(route: String) {
        // Single-top navigation must run on the UI thread; waitForIdle then lets the new page
        // compose.
        compose.runOnUiThread { nav.navigateSingleTopTo(activity, route) }
        compose.waitForIdle()
    }

    fun route(): String? = nav.currentBackStackEntry?.destination?.route

    /** Opens album 1002 (10 episodes) of the stand-in server at the given episode. */
    fun openAlbum(episode: Int) {
        // An empty cover and a total of 10 episodes for album 1002.
        navigate(StpPlayPage.buildRoute("1002", "Second Chance", "", episode, 10))
        // The episode label showing means the play page has loaded that episode.
        waitForText("Episode $episode")
    }

    /** Runs the main looper and compose until done, while the network and database threads work. */
    fun waitFor(what: String = "condition", done: () -> Boolean) {
        // A 10-second wall-clock bound, since the work runs on real threads.
        val end = System.nanoTime() + 10_000_000_000L
        while (true) {
            // Compose settles before each check, so done() sees the latest UI.
            compose.waitForIdle()
            if (done()) return
            check(System.nanoTime() < end) { "timed out waiting for $what" }
            // A short sleep between checks gives the network and database threads time to
            // progress.
            Thread.sleep(10)
        }
    }

    fun waitForText(text: String) = waitFor(text) {
        compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()
    }

    fun hasText(text: String) = compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()

    /** Ad units from the server, then one rewarded interstitial and one rewarded ad loaded. */
    fun loadRewardAds() {
        StpMobInit.getInstance().syncConfig()
        // A saved reward unit shows the ad configuration has been synced.
        waitFor("ad units") { MobDataStore.getSaveData(StpMobEnum.RI_UNLOCK, MobStpTypeEnum.STP_M_RW) != null }
        // Both ads are loaded only after the config is in place; the callbacks are not used.
        StpMgRwInterMob.getInstance().loadAd(activity) {}
        StpMgRwMob.getInstance().loadAd(activity) {}
        waitFor("reward ads") { StpMgRwInterMob.getInstance().isReady() && StpMgRwMob.getInstance().isLoaded() }
    }

    /** The episode player's ExoPlayer, found through its PlayerView. */
    fun player(): ExoPlayer {
        fun find(view: View): PlayerView? =
            view as? PlayerView ?: (view as? ViewGroup)?.children?.firstNotNullOfOrNull { find(it) }
        // Throws if no PlayerView is on screen yet.
        val view = find(activity.window.decorView)!!
        // The cast expects a ForwardingPlayer that wraps an ExoPlayer, and throws
        // ClassCastException otherwise.
        return (view.player as ForwardingPlayer).wrappedPlayer as ExoPlayer
    }

    /**
     * The URI of the current item as a string; the string "null" when nothing is loaded.
     */
    fun playingUrl(): String = player().currentMediaItem?.localConfiguration?.uri.toString()

    /** The player reports the end of the current video, as ExoPlayer does at STATE_ENDED. */
    fun endEpisode() {
        // Calls the analytics collector's state listener directly, so the end is reported without
        // playing the video through.
        compose.runOnUiThread { player().analyticsCollector.onPlaybackStateChanged(Player.STATE_ENDED) }
        compose.waitForIdle()
    }

    companion object {
        private lateinit var server: ContentServer

        @BeforeClass
        @JvmStatic
        fun startServer() {
            // Port 0 lets the system pick a free port, which startApp then reads.
            server = ContentServer.start(0, File("stubs/server/data.json"))
        }

        @AfterClass
        @JvmStatic
        fun stopServer() {
            // Stopped once after the last test of the class.
            server.stop()
        }
    }
}
