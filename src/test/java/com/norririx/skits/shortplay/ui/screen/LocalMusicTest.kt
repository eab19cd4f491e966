package com.norririx.skits.shortplay.ui.screen

import android.Manifest
import android.content.ComponentName
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.provider.MediaStore
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText as textMatcher
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.media3.common.Player
import androidx.media3.session.IMediaController
import androidx.media3.session.IMediaSessionService
import androidx.media3.session.MediaSessionService
import androidx.navigation.compose.rememberNavController
import com.norririx.skits.shortplay.common.ext.TestMediaStore
import com.norririx.skits.shortplay.model.room.StpRoomHelp
import com.norririx.skits.shortplay.service.MusicPlayerService
import com.norririx.skits.shortplay.ui.LocalMusicPlayActivity
import com.norririx.skits.shortplay.ui.nav.StpNavHost
import java.io.File
import java.time.Duration
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.test.StandardTestDispatcher
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.annotation.Config
import unnamed.PrefStore
import unnamed.ShortPlayDaoImpl

@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h1000dp")
class LocalMusicTest {
    // effects resume on the main thread after their IO work, as on a device (MediaController needs it)
    @get:Rule
    val compose = createEmptyComposeRule(effectContext = StandardTestDispatcher())

    private lateinit var activity: ComponentActivity
    private lateinit var tracks: List<Uri>
    private var service: ServiceController<MusicPlayerService>? = null
    private val prefs get() = PrefStore.getInstance()

    @Before
    fun openMusicTab() {
        runBlocking(Dispatchers.IO) { (StpRoomHelp.database as ShortPlayDaoImpl).__db.clearAllTables() }
        activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        shadowOf(activity.application).grantPermissions(Manifest.permission.READ_MEDIA_AUDIO)
        TestMediaStore.install()
        val audios = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI
        // newest first: c, b, a in Album, then x in Other
        tracks = listOf("a.wav", "b.wav", "c.wav").map { TestMediaStore.add(activity, audios, "Album", it, 20_000) } +
            TestMediaStore.add(activity, audios, "Other", "x.wav", 20_000)
        activity.setContent { StpNavHost(navController = rememberNavController()) }
        compose.onNodeWithText("Music").performClick()
        waitForText("x.wav")
    }

    @After
    fun stopService() {
        service?.destroy()
    }

    private fun hasText(text: String) = compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()

    private fun waitForText(text: String) = compose.waitUntil(10_000) { hasText(text) }

    /** Steps Robolectric's clock until [done]; the player works on its own thread meanwhile. */
    private fun advanceUntil(what: String, done: () -> Boolean) {
        val end = System.nanoTime() + 20_000_000_000
        while (!done()) {
            check(System.nanoTime() < end) { "timed out waiting for $what" }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
            // runs the effects' queued work too
            compose.mainClock.advanceTimeByFrame()
            compose.waitForIdle()
        }
    }

    private fun audioHistory() = runBlocking(Dispatchers.IO) { StpRoomHelp.database.getAudioHistory() }.map { it.uri }

    /** Taps [track] of the Album folder on the folder page, then opens the player it asks for. */
    private fun playFromFolder(track: String): Player {
        compose.onNodeWithText("Folder").performClick()
        waitForText("Other")
        compose.onNodeWithText("Album").performClick()
        waitForText(track)
        compose.onNodeWithText(track).performClick()
        var intent: Intent? = null
        compose.waitUntil(10_000) { shadowOf(activity).nextStartedActivity?.also { intent = it } != null }
        assertEquals(LocalMusicPlayActivity::class.java.name, intent!!.component?.className)
        // only the player stays on screen
        compose.runOnUiThread { activity.setContent {} }

        // the service as the system binds it for the player's MediaController; its answer to the
        // controller comes a moment later, as it does across processes
        service = Robolectric.buildService(MusicPlayerService::class.java).create()
        val binder = IMediaSessionService.Stub.asInterface(service!!.get().onBind(Intent(MediaSessionService.SERVICE_INTERFACE))!!)
        shadowOf(activity.application).setComponentNameAndServiceForBindService(
            ComponentName(activity, MusicPlayerService::class.java),
            object : IMediaSessionService.Stub() {
                override fun connect(caller: IMediaController, request: Bundle) {
                    Handler(Looper.getMainLooper()).postDelayed({ binder.connect(caller, request) }, 100)
                }
            }
        )
        Robolectric.buildActivity(LocalMusicPlayActivity::class.java, intent).setup()
        advanceUntil("queue") { service!!.get().sessions.firstOrNull()?.player?.mediaItemCount == 3 }
        return service!!.get().sessions.first().player
    }

    /** Previous, play/pause and next, in that order. */
    private fun controls() = compose.onAllNodes(hasClickAction() and !hasContentDescription("Back"))

    @Test
    fun musicTabListsTracksAndAPlaylistPerFolderAndOpensThePlayerOnTheTappedTrack() {
        assertTrue(listOf("c.wav", "b.wav", "a.wav").all { hasText(it) })
        compose.onNodeWithText("Playlist").performClick()
        compose.waitUntil(10_000) { !hasText("b.wav") }
        assertTrue(hasText("x.wav") && hasText("c.wav") && !hasText("a.wav"))
        compose.onAllNodes(textMatcher("Music") and hasClickAction())[0].performClick()
        waitForText("b.wav")
        compose.onNodeWithText("b.wav").performClick()

        compose.waitUntil(10_000) { shadowOf(activity).peekNextStartedActivity() != null }
        assertEquals(LocalMusicPlayActivity::class.java.name, shadowOf(activity).nextStartedActivity.component?.className)
        assertEquals(File(activity.filesDir, "Album").path, prefs.getString("sp_music_play_album"))
        assertEquals(1, prefs.getInt("sp_music_play_index", -1))
    }

    @Test
    fun folderTrackPlaysInTheServiceSessionFromTheTappedTrack() {
        val player = playFromFolder("b.wav")
        assertEquals(listOf(2, 1, 0).map { tracks[it].lastPathSegment }, (0..2).map { player.getMediaItemAt(it).mediaId })
        advanceUntil("start at the tapped track") { player.currentMediaItemIndex == 1 && hasText("b.wav") }
        advanceUntil("playing") { player.isPlaying }
        assertTrue(shadowOf(service!!.get()).lastForegroundNotification != null)
        val session = shadowOf(service!!.get().sessions.first().sessionActivity).savedIntent
        assertEquals(LocalMusicPlayActivity::class.java.name, session.component?.className)

        controls()[1].performClick()
        advanceUntil("paused") { !player.playWhenReady && !player.isPlaying }
        advanceUntil("index kept") { prefs.getInt("sp_music_play_index", -1) == 1 }
        advanceUntil("audio history") { audioHistory() == listOf(tracks[1].toString()) }
        // swiped away while paused, the service stops
        service!!.get().onTaskRemoved(null)
        assertTrue(shadowOf(service!!.get()).isStoppedBySelf)
    }

    @Test
    fun previousAtTheFirstTrackGoesToTheLastAndNextAtTheLastToTheFirst() {
        val player = playFromFolder("c.wav")
        advanceUntil("first track") { player.currentMediaItemIndex == 0 && hasText("c.wav") }
        controls()[0].performClick()
        advanceUntil("last track") { player.currentMediaItemIndex == 2 && hasText("a.wav") }
        advanceUntil("index kept") { prefs.getInt("sp_music_play_index", -1) == 2 }
        controls()[2].performClick()
        advanceUntil("first track") { player.currentMediaItemIndex == 0 && hasText("c.wav") }
        advanceUntil("index kept") { prefs.getInt("sp_music_play_index", -1) == 0 }
        assertEquals(setOf(tracks[2].toString(), tracks[0].toString()), audioHistory().toSet())
    }
}
