/*
 * Robolectric UI tests for HistoryScreen, set directly as MainActivity's content, with its onPlay
 * callback saving the requested play route into `route`. One test seeds two watched albums into
 * the Room history. It then checks that they are ordered by saveTime and that tapping one builds a
 * route from its saved episode, total and seek. The other test starts StubServer with an empty
 * history and expects the server's dramas to be offered from episode 1 at seek 0. The tables are
 * cleared before each test so rows from an earlier test cannot show up.
 */
package com.norririx.skits.shortplay.ui.screen

import androidx.activity.compose.setContent
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.norririx.skits.shortplay.AppTestRunner
import com.norririx.skits.shortplay.StubServer
import com.norririx.skits.shortplay.model.d.StpAlbumsRData
import com.norririx.skits.shortplay.model.room.StpRoomHelp
import com.norririx.skits.shortplay.ui.MainActivity
import com.norririx.skits.shortplay.ui.nav.StpPlayPage
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config
import unnamed.ShortPlayDaoImpl

@RunWith(AppTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class HistoryScreenTest {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()
    /**
     * Written by onPlay and polled by waitUntil; it stays empty until a tap has produced a route.
     */
    private var route = ""

    /**
     * Runs on Dispatchers.IO because Room's clearAllTables refuses to run on the main thread; the
     * cast reaches the generated implementation's database field.
     */
    @Before
    fun clear() = runBlocking(Dispatchers.IO) { (StpRoomHelp.database as ShortPlayDaoImpl).__db.clearAllTables() }

    /**
     * Replaces MainActivity's own content so only HistoryScreen is shown; setContent has to run on
     * the UI thread.
     */
    private fun show() = rule.runOnUiThread { rule.activity.setContent { HistoryScreen(onPlay = { route = it }) } }

    @Test
    fun watchedAlbumsAreNewestFirstAndResumeAtTheirEpisodeAndSeek() {
        runBlocking {
            // The older row is inserted first, with saveTime 1000 against 2000, so a list shown in
            // insertion order would fail the ordering check below.
            StpRoomHelp.database.insertAlbumsHistory(
                StpAlbumsRData("a1", "Older", coverUrl = "c1", totalEpisode = 30, playEpisode = 3, playSeek = 1500, saveTime = 1000),
                StpAlbumsRData("a2", "Newer", coverUrl = "c2", totalEpisode = 12, playEpisode = 7, playSeek = 42000, saveTime = 2000),
            )
        }
        show()
        // The rows come from the database asynchronously, so the test waits until the first title
        // is on screen.
        rule.waitUntil(5000) { rule.onAllNodesWithText("Older").fetchSemanticsNodes().isNotEmpty() }
        // Top edge in root coordinates; a smaller value means the row sits higher on screen.
        val top = { name: String -> rule.onNodeWithText(name).fetchSemanticsNode().boundsInRoot.top }
        assertTrue(top("Newer") < top("Older"))
        rule.onNodeWithText("Newer").performClick()
        rule.waitUntil(5000) { route.isNotEmpty() }
        // The route must resume a2 at its saved playEpisode 7 of 12 and at playSeek 42000, not
        // from the start.
        assertEquals(StpPlayPage.buildRoute("a2", "Newer", "c2", episode = 7, ttlEpisode = 12, seek = 42000), route)
    }

    @Test
    fun withNoHistoryTheServersHotDramasAreOfferedFromEpisodeOne() {
        // Stopped in finally, so a failed wait or assertion does not leave the server running into
        // the next test.
        val server = StubServer.start()
        try {
            show()
            rule.waitUntil(10000) { rule.onAllNodesWithText("Midnight Contract").fetchSemanticsNodes().isNotEmpty() }
            rule.onNodeWithText("The Heiress Returns").assertExists()
            // Not every title is offered: this one must be absent from what the screen lists.
            rule.onNodeWithText("Second Chance Summer").assertDoesNotExist()
            rule.onNodeWithText("Midnight Contract").performClick()
            rule.waitUntil(5000) { route.isNotEmpty() }
            // With no saved progress the route starts at episode 1 of 10 with seek 0.
            assertEquals(StpPlayPage.buildRoute("1002", "Midnight Contract", "https://media.service.example/covers/1002/cover.jpg", 1, 10, 0), route)
        } finally {
            StubServer.stop(server)
        }
    }
}
