/*
 * Drives the StpApiServer singleton against a local stub content server that is started once for
 * the class. Before every test, the system property stp.api.host points the client at that server.
 * Results come back from network threads onto the main looper, so every test waits with waitFor,
 * which idles that looper until its condition holds. The tests check parsed albums and episodes,
 * the applied app config, an install event posted only once, the saved ad unit list with its ready
 * flags, the fields of an ad event, and what calls do when nothing listens on the host.
 */
package com.norririx.skits.shortplay.model.api

import android.os.Looper.getMainLooper
import com.norririx.skits.shortplay.common.StpApplication
import com.norririx.skits.shortplay.mobmg.MobStpTypeEnum
import com.norririx.skits.shortplay.mobmg.StpMobEnum
import com.norririx.skits.shortplay.mobmg.StpMobInit
import com.norririx.skits.shortplay.model.d.EventMobArgs
import com.norririx.skits.shortplay.model.d.MidMobAction
import com.norririx.skits.shortplay.model.d.MidMobFormat
import com.norririx.skits.shortplay.model.d.StpAlbumsRData
import com.norririx.skits.shortplay.model.d.StpEpisodeRData
import java.net.ServerSocket
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicReference
import org.junit.After
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import com.norririx.skits.shortplay.StubServer
import server.ContentServer
import unnamed.AppConfig
import unnamed.ConfigState
import unnamed.MobDataStore
import unnamed.PrefStore

@RunWith(RobolectricTestRunner::class)
class StpApiServerTest {

    /**
     * A getter, so each test gets the singleton as it is at that moment.
     */
    private val api get() = StpApiServer.getInstance()

    @Before
    fun pointAtStubServer() {
        System.setProperty("stp.api.host", "http://127.0.0.1:${server.port}")
    }

    /**
     * Restores the property because the server-down test points it at a closed port.
     */
    @After
    fun backToStubServer() = pointAtStubServer()

    @Test
    fun albumsAreListedWithIdsAndTitles() {
        val albums = AtomicReference<ArrayList<StpAlbumsRData>>()
        api.initAlbums { albums.set(it) }
        waitFor("albums") { albums.get() != null }
        assertEquals(listOf("1001", "1002", "1003", "1004"), albums.get().map { it.albumId })
        assertEquals("The Heiress Returns", albums.get()[0].title)
        assertEquals(12, albums.get()[0].totalEpisode)
        assertTrue(albums.get()[3].tags.contains("Hot Drama"))
    }

    @Test
    fun episodesOfOneAlbumCarryTheAlbumId() {
        val episodes = AtomicReference<ArrayList<StpEpisodeRData>>()
        api.getEpisodes("1002", 20) { episodes.set(it) }
        waitFor("episodes") { episodes.get() != null }
        // Episodes come back with sort 1 to 10 in order, so index 5 is sort 6, with id 1002-06.
        assertEquals((1..10).toList(), episodes.get().map { it.sort })
        assertTrue(episodes.get().all { it.albumId == "1002" })
        assertEquals("1002-06", episodes.get()[5].episodeId)
        assertEquals(20, episodes.get()[5].locking)
    }

    @Test
    fun appConfigIsApplied() {
        val app = StpApplication.getInstance()
        shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName).firstInstallTime =
            System.currentTimeMillis() - TimeUnit.DAYS.toMillis(2)
        // Zeroing the threshold first makes a nonzero value the sign that the fetched config has
        // been applied; the stub's config then gives 10_000 and sets the event-miss flag.
        AppConfig.setThreshold(0)
        api.fetchAppInfo()
        waitFor("app config") { AppConfig.getMinRevenueMicros() != 0L }
        assertEquals(10_000L, AppConfig.getMinRevenueMicros())
        assertTrue(PrefStore.getInstance().getBoolean("save_key_event_miss", false))
    }

    @Test
    fun installEventIsPostedOnceThenFlagged() {
        // the app's own start posts it once the referrer read is over
        waitFor("start-up install") { PrefStore.getInstance().getBoolean("sp_install_key", false) }
        // a server of its own, where start-up events of earlier tests still on their way don't land
        val own = StubServer.start()
        // Cleared so that postEventInstall has an install event to post to the own server.
        PrefStore.getInstance().putBoolean("sp_install_key", false)
        api.postEventInstall()
        // The flag is set again once the post is done, and exactly one event with nrwrd 10003 must
        // have reached the own server.
        waitFor("install flag") { PrefStore.getInstance().getBoolean("sp_install_key", false) }
        assertEquals(1, installEvents(own))
        val posted = own.events.last { it["nrwrd"]?.asString == "10003" }
        assertEquals("YOUR_APP_ID", posted["daockm"].asString)

        // With the flag now set, this second call must post nothing, so the count below stays at
        // 1.
        api.postEventInstall()
        // an ad event posted after it marks the moment the second call has had its chance
        api.postEventMob(EventMobArgs("barrier", "0", null, MidMobFormat.NATIVE.formatName, MidMobAction.REQUEST.actionName))
        waitFor("barrier event") { own.events.any { it["eipoh"]?.asString == "barrier" } }
        assertEquals(1, installEvents(own))
        own.stop()
    }

    @Test
    fun adUnitListIsSavedAndReadyFlagsSet() {
        // Runs start-up work still pending, so it cannot set the flags again after they are
        // cleared below.
        shadowOf(getMainLooper()).idle()
        AppConfig.setMobConfigReady(false)
        AppConfig.setMobConfigLoaded(false)
        ConfigState.setReady(false)
        StpMobInit.getInstance().syncConfig()
        waitFor("ad config") { AppConfig.isMobConfigLoaded() }
        assertTrue(AppConfig.isMobConfigReady())
        // Syncing the ad config also enables the task flag in ConfigState.
        assertTrue(ConfigState.isTaskEnabled())
        assertEquals("stp-unit-it-home", MobDataStore.getSaveData(StpMobEnum.IT_HOME, MobStpTypeEnum.STP_M_IT)?.aUnitId)
        assertEquals("stp-unit-ri-unlock", MobDataStore.getSaveData(StpMobEnum.RI_UNLOCK, MobStpTypeEnum.STP_M_RW)?.aUnitId)
        assertEquals(10, MobDataStore.getSaveData(StpMobEnum.OP_SCREEN, MobStpTypeEnum.STP_M_OP)?.showLimitMax)
    }

    @Test
    fun adEventIsPostedWithItsFields() {
        AppConfig.logScreen("VideoPlay")
        api.postEventMob(
            EventMobArgs(
                "stp-unit-it-play", StpMobEnum.IT_PLAY.placementId().toString(), null,
                MidMobFormat.INTERSTITIAL.formatName, MidMobAction.SHOW.actionName, "0.0025", "USD"
            )
        )
        waitFor("ad event") { server.events.any { it["eipoh"]?.asString == "stp-unit-it-play" } }
        // last picks the newest match, because the class-wide server may also hold events posted
        // by earlier tests.
        val event = server.events.last { it["eipoh"]?.asString == "stp-unit-it-play" }
        assertEquals("10001", event["nrwrd"].asString)
        assertEquals("4", event["rys"].asString)
        assertEquals("SHOW", event["lod"].asString)
        assertEquals("INTERSTITIAL", event["emgki"].asString)
        assertEquals("0.0025", event["zzmw"].asString)
        assertEquals("USD", event["mvmt"].asString)
        assertEquals("VideoPlay", event["rglz"].asString)
        // ahejr carries JSON text, and only its unitId entry is checked.
        assertTrue(event["ahejr"].asString.contains("\"unitId\":\"stp-unit-it-play\""))
    }

    @Test
    fun serverDownGivesAlbumErrorAndStillSetsAdConfigReady() {
        // Opens a socket on a free port and closes it at once, so nothing listens there and every
        // request to that port fails.
        val port = ServerSocket(0).use { it.localPort }
        System.setProperty("stp.api.host", "http://127.0.0.1:$port")
        shadowOf(getMainLooper()).idle()
        AppConfig.setMobConfigReady(false)
        val failed = AtomicBoolean(false)
        val listed = AtomicBoolean(false)
        // The first lambda is the error path of initAlbums; the second, the listing path, must
        // never run.
        api.initAlbums({ failed.set(true) }) { listed.set(true) }
        api.initMobConfig { listed.set(true) }
        // Even with the server down, initMobConfig ends with the ad config marked ready.
        waitFor("album error and ad config ready") { failed.get() && AppConfig.isMobConfigReady() }
        assertFalse(listed.get())
    }

    private fun installEvents(on: ContentServer) = on.events.count { it["nrwrd"]?.asString == "10003" }

    /** Runs the main looper until the network threads have delivered, for at most 10 s. */
    private fun waitFor(what: String, done: () -> Boolean) {
        // The deadline is 10 s from now. Between polls the loop sleeps 10 ms, and once the
        // deadline passes, check throws IllegalStateException naming what was awaited.
        val end = System.currentTimeMillis() + 10_000
        while (true) {
            // Idling first runs the callbacks that the network threads posted to the main looper,
            // so done sees their results.
            shadowOf(getMainLooper()).idle()
            if (done()) return
            check(System.currentTimeMillis() < end) { "timed out waiting for $what" }
            Thread.sleep(10)
        }
    }

    companion object {
        /**
         * Shared by every test of the class and set in startServer before any test runs.
         */
        private lateinit var server: ContentServer

        @BeforeClass
        @JvmStatic
        fun startServer() {
            server = StubServer.start()
        }

        @AfterClass
        @JvmStatic
        fun stopServer() {
            StubServer.stop(server)
        }
    }
}
