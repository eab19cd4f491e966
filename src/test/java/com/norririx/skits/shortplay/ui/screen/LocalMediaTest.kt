package com.norririx.skits.shortplay.ui.screen

import android.Manifest
import android.content.ComponentName
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Looper
import android.provider.MediaStore
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasText as textMatcher
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.semantics.SemanticsActions
import android.view.View
import android.view.ViewGroup
import androidx.core.view.children
import androidx.media3.common.ForwardingPlayer
import androidx.media3.common.Player
import androidx.media3.ui.PlayerView
import androidx.media3.session.MediaSessionService
import com.norririx.skits.shortplay.common.ext.TestMediaStore
import com.norririx.skits.shortplay.service.MusicPlayerService
import com.norririx.skits.shortplay.ui.LocalMusicPlayActivity
import com.norririx.skits.shortplay.ui.nav.StpSinglePlayPage
import java.io.File
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import unnamed.LocalVideoPlayPage
import unnamed.PrefStore

@RunWith(RobolectricTestRunner::class)
class LocalMediaTest : PlayTestBase() {
    private val videos = MediaStore.Video.Media.EXTERNAL_CONTENT_URI
    private val audios = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI
    private lateinit var beach: Uri
    private lateinit var hike: Uri
    private lateinit var cat: Uri
    private lateinit var tracks: List<Uri>

    @Before
    fun deviceMedia() {
        TestMediaStore.install()
        beach = TestMediaStore.add(activity, videos, "Trips", "beach.mp4", 2000, 320, 240)
        hike = TestMediaStore.add(activity, videos, "Trips", "hike.mp4", 3000, 640, 480)
        cat = TestMediaStore.add(activity, videos, "Pets", "cat.mp4", 1000, 320, 240)
        // newest first: c, b, a in Album, x in Other
        tracks = listOf("a.wav", "b.wav", "c.wav").map { TestMediaStore.add(activity, audios, "Album", it, 1000) } +
            TestMediaStore.add(activity, audios, "Other", "x.wav", 1000)
    }

    /** Taps Allow on the permission card and answers the request as a user who grants it. */
    private fun allowVideoAccess() {
        waitForText("Allow")
        compose.onNodeWithText("Allow").performSemanticsAction(SemanticsActions.OnClick)
        val request = shadowOf(activity).lastRequestedPermission
        assertTrue(Manifest.permission.READ_MEDIA_VIDEO in request.requestedPermissions)
        shadowOf(activity.application).grantPermissions(*request.requestedPermissions)
        compose.runOnUiThread {
            activity.onRequestPermissionsResult(
                request.requestCode, request.requestedPermissions,
                IntArray(request.requestedPermissions.size) { PackageManager.PERMISSION_GRANTED }
            )
        }
    }

    /** Scrolls the list to [text] and taps it. */
    private fun tapListed(text: String) {
        compose.onNode(hasScrollAction()).performScrollToNode(textMatcher(text))
        compose.onNodeWithText(text).performClick()
    }

    private fun back() {
        compose.runOnUiThread { activity.onBackPressedDispatcher.onBackPressed() }
        compose.waitForIdle()
    }

    private fun videoHistory() = query { getVideoHistory() }.map { it.uri }

    /** The ExoPlayer of the shown VideoPlayer, once its PlayerView has one. */
    private fun videoPlayer(): Player {
        fun find(view: View): PlayerView? =
            view as? PlayerView ?: (view as? ViewGroup)?.children?.firstNotNullOfOrNull { find(it) }
        waitFor("player view") { find(activity.window.decorView)?.player != null }
        val player = find(activity.window.decorView)!!.player!!
        return (player as? ForwardingPlayer)?.wrappedPlayer ?: player
    }

    @Test
    fun videoTabAsksForAccessThenListsRecommendedAndDeviceVideos() {
        allowVideoAccess()
        // the server's recommendations first, by their file names, then the device's videos
        waitForText("1.mp4")
        listOf("cat.mp4", "hike.mp4", "640*480", "beach.mp4").forEach {
            compose.onNode(hasScrollAction()).performScrollToNode(textMatcher(it))
        }
    }

    @Test
    fun tappedVideoPlaysLoopingAndHistoryTabListsPlayedNewestFirst() {
        allowVideoAccess()
        waitForText("1.mp4")
        tapListed("hike.mp4")
        waitFor("single player") { route() == StpSinglePlayPage.routePattern }
        assertEquals(hike, videoPlayer().currentMediaItem?.localConfiguration?.uri)
        assertEquals(Player.REPEAT_MODE_ONE, videoPlayer().repeatMode)
        back()
        tapListed("cat.mp4")
        waitFor("cat playing") { videoPlayer().currentMediaItem?.localConfiguration?.uri == cat }
        assertEquals(listOf(cat.toString(), hike.toString()), videoHistory())
        back()

        compose.onNodeWithText("History").performClick()
        // history rows are labelled by their media id, newest first
        waitForText(cat.lastPathSegment!!)
        val top = { id: String -> compose.onNodeWithText(id).fetchSemanticsNode().boundsInRoot.top }
        assertTrue(top(cat.lastPathSegment!!) < top(hike.lastPathSegment!!))
    }

    @Test
    fun folderPagePlaysTheTappedFoldersVideosFromTheTappedOne() {
        allowVideoAccess()
        compose.onNodeWithText("Folder").performClick()
        waitForText("Trips")
        assertTrue(hasText("Pets"))
        compose.onNodeWithText("Trips").performClick()
        // newest first: hike, beach; Pets' cat is not listed
        waitForText("beach.mp4")
        assertTrue(hasText("hike.mp4") && !hasText("cat.mp4") && hasText("0:02") && hasText("320*240"))
        compose.onNodeWithText("beach.mp4").performClick()

        waitFor("video player") { route() == LocalVideoPlayPage.route }
        waitFor("playlist") { videoPlayer().mediaItemCount == 2 }
        assertEquals(listOf(hike, beach), (0..1).map { videoPlayer().getMediaItemAt(it).localConfiguration!!.uri })
        assertEquals(1, videoPlayer().currentMediaItemIndex)
        waitFor("history of the start item") { videoHistory() == listOf(beach.toString()) }
        compose.runOnUiThread { videoPlayer().seekTo(0, 0) }
        waitFor("history of the next item") { videoHistory() == listOf(hike.toString(), beach.toString()) }
    }

    private fun prefs() = PrefStore.getInstance()

    private fun openMusicTab() {
        shadowOf(activity.application).grantPermissions(Manifest.permission.READ_MEDIA_AUDIO)
        compose.onNodeWithText("Music").performClick()
        waitForText("x.wav")
    }

    /** Taps [track] of the Album folder on the music folder page, then opens the player it asks for. */
    private fun playFromFolder(track: String): Player {
        openMusicTab()
        compose.onNodeWithText("Folder").performClick()
        waitForText("Other")
        compose.onNodeWithText("Album").performClick()
        waitForText(track)
        compose.onNodeWithText(track).performClick()
        val intent = shadowOf(activity).nextStartedActivity
        assertEquals(LocalMusicPlayActivity::class.java.name, intent.component?.className)
        // only the player stays on screen
        compose.runOnUiThread { activity.setContent {} }

        // the service as the system binds it for the player's MediaController
        service = Robolectric.buildService(MusicPlayerService::class.java).create().get()
        shadowOf(activity.application).setComponentNameAndServiceForBindService(
            ComponentName(activity, MusicPlayerService::class.java),
            service.onBind(Intent(MediaSessionService.SERVICE_INTERFACE))
        )
        Robolectric.buildActivity(LocalMusicPlayActivity::class.java, intent).setup()
        waitFor("queue") { service.sessions.firstOrNull()?.player?.mediaItemCount == 3 }
        return service.sessions.first().player
    }

    private lateinit var service: MusicPlayerService

    /** Steps Robolectric's clock until the player thread has done [what]. */
    private fun advanceUntil(what: String, done: () -> Boolean) {
        repeat(500) {
            if (done()) return
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
            compose.waitForIdle()
        }
        throw AssertionError("timed out waiting for $what")
    }

    private fun controls() = compose.onAllNodes(hasClickAction() and !hasContentDescription("Back"))

    @Test
    fun musicTabListsTracksAndAPlaylistPerFolderAndOpensThePlayerOnTheTappedTrack() {
        openMusicTab()
        listOf("c.wav", "b.wav", "a.wav").forEach { compose.onNode(hasScrollAction()).performScrollToNode(textMatcher(it)) }
        compose.onNodeWithText("Playlist").performClick()
        waitFor("one track per folder") { !hasText("b.wav") }
        assertTrue(hasText("x.wav") && hasText("c.wav") && !hasText("a.wav"))
        compose.onNodeWithText("Music").performClick()
        tapListed("b.wav")

        assertEquals(LocalMusicPlayActivity::class.java.name, shadowOf(activity).nextStartedActivity.component?.className)
        assertEquals(File(activity.filesDir, "Album").path, prefs().getString("sp_music_play_album"))
        assertEquals(1, prefs().getInt("sp_music_play_index", -1))
    }

    @Test
    fun folderTrackPlaysInTheServiceSessionFromTheTappedTrack() {
        val player = playFromFolder("b.wav")
        // newest first: c, b, a
        assertEquals(listOf(tracks[2], tracks[1], tracks[0]).map { it.lastPathSegment }, (0..2).map { player.getMediaItemAt(it).mediaId })
        assertEquals(1, player.currentMediaItemIndex)
        waitForText("b.wav")
        waitFor("audio history") { query { getAudioHistory() }.map { it.uri } == listOf(tracks[1].toString()) }
        advanceUntil("playing") { player.isPlaying }
        assertEquals(1, prefs().getInt("sp_music_play_index", -1))
        assertTrue(shadowOf(service).lastForegroundNotification != null)
        val session = shadowOf(service.sessions.first().sessionActivity).savedIntent
        assertEquals(LocalMusicPlayActivity::class.java.name, session.component?.className)

        controls()[1].performClick()
        advanceUntil("paused") { !player.playWhenReady && !player.isPlaying }
        // swiped away while paused, the service stops
        service.onTaskRemoved(null)
        assertTrue(shadowOf(service).isStoppedBySelf)
    }

    @Test
    fun previousAtTheFirstTrackGoesToTheLastAndNextAtTheLastToTheFirst() {
        val player = playFromFolder("c.wav")
        assertEquals(0, player.currentMediaItemIndex)
        controls()[0].performClick()
        waitForText("a.wav")
        assertEquals(2, player.currentMediaItemIndex)
        waitFor("index kept") { prefs().getInt("sp_music_play_index", -1) == 2 }
        controls()[2].performClick()
        waitForText("c.wav")
        assertEquals(0, player.currentMediaItemIndex)
        waitFor("index kept") { prefs().getInt("sp_music_play_index", -1) == 0 }
        assertEquals(setOf(tracks[2], tracks[0]).map { it.toString() }.toSet(), query { getAudioHistory() }.map { it.uri }.toSet())
    }
}
