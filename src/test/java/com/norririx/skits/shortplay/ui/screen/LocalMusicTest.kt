package com.norririx.skits.shortplay.ui.screen

import android.Manifest
import android.app.Activity
import android.content.ComponentName
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.provider.MediaStore
import android.view.View
import android.view.ViewGroup
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.runtime.snapshots.Snapshot
import androidx.compose.ui.node.RootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.core.view.children
import androidx.media3.common.Player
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
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.annotation.Config
import unnamed.PrefStore
import unnamed.ShortPlayDaoImpl

/**
 * The music screens on the main looper as on a device (the player's MediaController must be used
 * there), read and tapped through their semantics as an accessibility service does.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h1000dp")
class LocalMusicTest {
    private lateinit var main: ComponentActivity
    private lateinit var tracks: List<Uri>
    private var service: ServiceController<MusicPlayerService>? = null
    private val prefs get() = PrefStore.getInstance()

    @Before
    fun openMusicTab() {
        runBlocking(Dispatchers.IO) { (StpRoomHelp.database as ShortPlayDaoImpl).__db.clearAllTables() }
        main = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        shadowOf(main.application).grantPermissions(Manifest.permission.READ_MEDIA_AUDIO)
        TestMediaStore.install()
        val audios = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI
        // newest first: c, b, a in Album, then x in Other
        tracks = listOf("a.wav", "b.wav", "c.wav").map { TestMediaStore.add(main, audios, "Album", it, 1000) } +
            TestMediaStore.add(main, audios, "Other", "x.wav", 1000)
        main.setContent { StpNavHost(navController = rememberNavController()) }
        // the main page settles on the Video tab (its audio-less permission card) first
        until("main page") { shows(main, "Allow") }
        tap(main, "Music")
        until("tracks") { shows(main, "x.wav") }
    }

    @After
    fun stopService() {
        service?.destroy()
    }

    /**
     * Runs the main looper while Robolectric's clock moves on until [done]; the media store queries
     * and the player thread run meanwhile, so the bound is wall time.
     */
    private fun until(what: String, done: () -> Boolean) {
        val end = System.nanoTime() + 20_000_000_000
        while (!done()) {
            check(System.nanoTime() < end) { "timed out waiting for $what" }
            // as the compose test rule does: state written outside a composition is applied
            Snapshot.sendApplyNotifications()
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
            Thread.yield()
        }
    }

    private fun nodes(activity: Activity): List<SemanticsNode> {
        fun roots(view: View): List<RootForTest> =
            listOfNotNull(view as? RootForTest) + ((view as? ViewGroup)?.children?.flatMap { roots(it) } ?: emptySequence())
        fun all(node: SemanticsNode): List<SemanticsNode> = listOf(node) + node.children.flatMap { all(it) }
        // as the compose test rule does, lay out pending changes before reading
        return roots(activity.window.decorView).flatMap { it.measureAndLayoutForTest(); all(it.semanticsOwner.rootSemanticsNode) }
    }

    private fun SemanticsNode.has(text: String) = config.getOrNull(SemanticsProperties.Text)?.any { it.text == text } == true

    private fun shows(activity: Activity, text: String) = nodes(activity).any { it.has(text) }

    private fun SemanticsNode.click() {
        config[SemanticsActions.OnClick].action!!()
    }

    private fun tap(activity: Activity, text: String, index: Int = 0) =
        nodes(activity).filter { it.has(text) && SemanticsActions.OnClick in it.config }[index].click()

    private fun audioHistory() = runBlocking(Dispatchers.IO) { StpRoomHelp.database.getAudioHistory() }.map { it.uri }

    /** Taps [track] of the Album folder on the folder page, then opens the player it asks for. */
    private fun playFromFolder(track: String): Pair<LocalMusicPlayActivity, Player> {
        tap(main, "Folder")
        until("folders") { shows(main, "Other") }
        tap(main, "Album")
        until("folder tracks") { shows(main, track) }
        tap(main, track)
        var intent: Intent? = null
        until("player started") { shadowOf(main).nextStartedActivity?.also { intent = it } != null }
        assertEquals(LocalMusicPlayActivity::class.java.name, intent!!.component?.className)

        // the service as the system binds it for the player's MediaController
        service = Robolectric.buildService(MusicPlayerService::class.java).create()
        shadowOf(main.application).setComponentNameAndServiceForBindService(
            ComponentName(main, MusicPlayerService::class.java),
            service!!.get().onBind(Intent(MediaSessionService.SERVICE_INTERFACE))
        )
        val player = Robolectric.buildActivity(LocalMusicPlayActivity::class.java, intent).setup().get()
        until("queue") { service!!.get().sessions.firstOrNull()?.player?.mediaItemCount == 3 }
        return player to service!!.get().sessions.first().player
    }

    /** Previous, play/pause and next, in that order. */
    private fun controls(activity: Activity) = nodes(activity).filter {
        SemanticsActions.OnClick in it.config && it.config.getOrNull(SemanticsProperties.ContentDescription) == null
    }

    @Test
    fun musicTabListsTracksAndAPlaylistPerFolderAndOpensThePlayerOnTheTappedTrack() {
        assertTrue(listOf("c.wav", "b.wav", "a.wav").all { shows(main, it) })
        tap(main, "Playlist")
        until("one track per folder") { !shows(main, "b.wav") }
        assertTrue(shows(main, "x.wav") && shows(main, "c.wav") && !shows(main, "a.wav"))
        tap(main, "Music")
        until("all tracks") { shows(main, "b.wav") }
        tap(main, "b.wav")

        until("player started") { shadowOf(main).peekNextStartedActivity() != null }
        assertEquals(LocalMusicPlayActivity::class.java.name, shadowOf(main).nextStartedActivity.component?.className)
        assertEquals(File(main.filesDir, "Album").path, prefs.getString("sp_music_play_album"))
        assertEquals(1, prefs.getInt("sp_music_play_index", -1))
    }

    @Test
    fun folderTrackPlaysInTheServiceSessionFromTheTappedTrack() {
        val (screen, player) = playFromFolder("b.wav")
        assertEquals(listOf(2, 1, 0).map { tracks[it].lastPathSegment }, (0..2).map { player.getMediaItemAt(it).mediaId })
        assertEquals(1, player.currentMediaItemIndex)
        until("playing") { player.isPlaying && shows(screen, "b.wav") }
        until("audio history") { audioHistory() == listOf(tracks[1].toString()) }
        assertEquals(1, prefs.getInt("sp_music_play_index", -1))
        assertTrue(shadowOf(service!!.get()).lastForegroundNotification != null)
        val session = shadowOf(service!!.get().sessions.first().sessionActivity).savedIntent
        assertEquals(LocalMusicPlayActivity::class.java.name, session.component?.className)

        controls(screen)[1].click()
        until("paused") { !player.playWhenReady && !player.isPlaying }
        // swiped away while paused, the service stops
        service!!.get().onTaskRemoved(null)
        assertTrue(shadowOf(service!!.get()).isStoppedBySelf)
    }

    @Test
    fun previousAtTheFirstTrackGoesToTheLastAndNextAtTheLastToTheFirst() {
        val (screen, player) = playFromFolder("c.wav")
        assertEquals(0, player.currentMediaItemIndex)
        until("first track shown") { shows(screen, "c.wav") }
        controls(screen)[0].click()
        until("last track") { player.currentMediaItemIndex == 2 && shows(screen, "a.wav") }
        until("index kept") { prefs.getInt("sp_music_play_index", -1) == 2 }
        controls(screen)[2].click()
        until("first track") { player.currentMediaItemIndex == 0 && shows(screen, "c.wav") }
        until("index kept") { prefs.getInt("sp_music_play_index", -1) == 0 }
        assertEquals(setOf(tracks[2].toString(), tracks[0].toString()), audioHistory().toSet())
    }
}
