package com.norririx.skits.shortplay.ui.screen

import android.os.Looper
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.navigation.NavHostController
import androidx.navigation.compose.rememberNavController
import com.norririx.skits.shortplay.common.ext.TestMediaStore
import com.norririx.skits.shortplay.model.room.StpRoomHelp
import com.norririx.skits.shortplay.ui.nav.StpNavHost
import java.time.Duration
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.test.StandardTestDispatcher
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import unnamed.ShortPlayDao
import unnamed.ShortPlayDaoImpl

/**
 * The app's nav host in an activity over the test device's media store, an empty database, and a
 * screen tall enough to show the lists whole. Compose effects are dispatched, not run in place, so
 * work they start on Dispatchers.IO comes back to the main thread as on a device.
 */
@OptIn(ExperimentalTestApi::class)
@Config(qualifiers = "w360dp-h2400dp")
abstract class MediaTestBase {
    @get:Rule
    val compose = createEmptyComposeRule(effectContext = StandardTestDispatcher())

    lateinit var activity: ComponentActivity
    lateinit var nav: NavHostController

    @Before
    fun startApp() {
        runBlocking(Dispatchers.IO) { (StpRoomHelp.database as ShortPlayDaoImpl).__db.clearAllTables() }
        activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        TestMediaStore.install()
        activity.setContent {
            nav = rememberNavController()
            StpNavHost(navController = nav)
        }
    }

    // Compose's main dispatcher is one per process: what it has queued must run before the test ends
    @After
    fun idleMainLooper() = shadowOf(Looper.getMainLooper()).idle()

    fun <T> query(block: suspend ShortPlayDao.() -> T): T = runBlocking(Dispatchers.IO) { StpRoomHelp.database.block() }

    fun hasText(text: String) = compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()

    fun waitForText(text: String) = compose.waitUntil(10_000) { hasText(text) }

    fun route(): String? = nav.currentBackStackEntry?.destination?.route

    /**
     * Steps Robolectric's clock and the compose clock until [done]; the media store, the database
     * and the players work on their own threads meanwhile, so the bound is wall time.
     */
    fun advanceUntil(what: String, done: () -> Boolean) {
        val end = System.nanoTime() + 20_000_000_000
        while (!done()) {
            check(System.nanoTime() < end) { "timed out waiting for $what" }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
            compose.mainClock.advanceTimeByFrame()
            compose.waitForIdle()
        }
    }
}
