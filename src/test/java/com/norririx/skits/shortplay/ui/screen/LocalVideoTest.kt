/*
 * Robolectric tests of the Video tab over the test media store, which holds three videos in two
 * folders, with StubServer started once for the whole class. Each test first grants video access
 * through the permission card. It then checks the tab's list, the single-video route with one-item
 * repeat, the folder page's playlist, or the order of video history. The players are found by
 * walking the window's view tree to its PlayerView. Clocks are moved with advanceUntil from
 * MediaTestBase.
 */
package com.norririx.skits.shortplay.ui.screen

import android.Manifest
import android.content.pm.PackageManager
import android.net.Uri
import android.provider.MediaStore
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performSemanticsAction
import androidx.core.view.children
import androidx.media3.common.ForwardingPlayer
import androidx.media3.common.Player
import androidx.media3.ui.PlayerView
import com.norririx.skits.shortplay.AppTestRunner
import com.norririx.skits.shortplay.common.ext.TestMediaStore
import com.norririx.skits.shortplay.ui.nav.StpSinglePlayPage
import java.io.File
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import com.norririx.skits.shortplay.StubServer
import server.ContentServer
import unnamed.LocalVideoPlayPage

@RunWith(AppTestRunner::class)
class LocalVideoTest : MediaTestBase() {
    private val videos = MediaStore.Video.Media.EXTERNAL_CONTENT_URI
    private lateinit var beach: Uri
    private lateinit var hike: Uri

    @Before
    fun deviceMedia() {
        // Two Trips videos with durations 2000 and 3000 ms and their widths and heights; the
        // folder list below shows these as 0:02/320*240 and 0:03/640*480.
        beach = TestMediaStore.add(activity, videos, "Trips", "beach.mp4", 2000, 320, 240)
        hike = TestMediaStore.add(activity, videos, "Trips", "hike.mp4", 3000, 640, 480)
        // A video in a second folder, so the folder page can be checked for listing only its own
        // folder.
        TestMediaStore.add(activity, videos, "Pets", "cat.mp4", 1000, 320, 240)
    }

    /** Taps Allow on the permission card and answers the request as a user who grants it. */
    private fun allowVideoAccess() {
        waitForText("Allow")
        compose.onNodeWithText("Allow").performSemanticsAction(SemanticsActions.OnClick)
        val request = shadowOf(activity).lastRequestedPermission
        // Video access must be among the requested permissions; others may be asked for too.
        assertTrue(Manifest.permission.READ_MEDIA_VIDEO in request.requestedPermissions)
        // Every requested permission is granted, the full-access case checked in the first test.
        shadowOf(activity.application).grantPermissions(*request.requestedPermissions)
        compose.runOnUiThread {
            activity.onRequestPermissionsResult(
                request.requestCode, request.requestedPermissions,
                IntArray(request.requestedPermissions.size) { PackageManager.PERMISSION_GRANTED }
            )
        }
    }

    private fun back() {
        // Back goes through the dispatcher on the UI thread; waitForIdle lets the navigation
        // settle.
        compose.runOnUiThread { activity.onBackPressedDispatcher.onBackPressed() }
        compose.waitForIdle()
    }

    /**
     * History URIs as strings, in the order the query returns them.
     */
    private fun videoHistory() = query { getVideoHistory() }.map { it.uri }

    /** A device video's file, as the Video tab plays it and video history keeps it. */
    private fun file(folder: String, name: String) = Uri.fromFile(File(activity.filesDir, "$folder/$name"))

    /** The ExoPlayer of the shown VideoPlayer, once its PlayerView has one. */
    private fun videoPlayer(): Player {
        // Depth-first search that returns the first PlayerView in the tree.
        fun find(view: View): PlayerView? =
            view as? PlayerView ?: (view as? ViewGroup)?.children?.firstNotNullOfOrNull { find(it) }
        // The PlayerView may exist before it has a player attached, so both are waited for.
        advanceUntil("player view") { find(activity.window.decorView)?.player != null }
        val player = find(activity.window.decorView)!!.player!!
        // Unwraps a ForwardingPlayer, so the test reads the player it wraps.
        return (player as? ForwardingPlayer)?.wrappedPlayer ?: player
    }

    @Test
    fun videoTabAsksForAccessThenListsRecommendedAndDeviceVideos() {
        allowVideoAccess()
        // the server's recommendations first, by their titles, then the device's videos
        waitForText("The Heiress Returns EP1")
        // 640*480 is hike.mp4's size label.
        assertTrue(listOf("cat.mp4", "hike.mp4", "640*480", "beach.mp4").all { hasText(it) })
        // full access, which brings the user-selected grant along, is not a partial one
        assertFalse(hasText("You've given access to a select number of videos."))
    }

    @Test
    fun tappedVideoPlaysLoopingAndHistoryTabListsPlayedNewestFirst() {
        allowVideoAccess()
        waitForText("The Heiress Returns EP1")
        compose.onNodeWithText("hike.mp4").performClick()
        // A video tapped in the tab's list opens the single-video page.
        advanceUntil("single player") { route() == StpSinglePlayPage.routePattern }
        // The played item is a file URI under filesDir, not the media store's content URI.
        assertEquals(file("Trips", "hike.mp4"), videoPlayer().currentMediaItem?.localConfiguration?.uri)
        // REPEAT_MODE_ONE makes the single video loop.
        assertEquals(Player.REPEAT_MODE_ONE, videoPlayer().repeatMode)
        back()
        compose.onNodeWithText("cat.mp4").performClick()
        advanceUntil("cat playing") { videoPlayer().currentMediaItem?.localConfiguration?.uri == file("Pets", "cat.mp4") }
        // After cat.mp4 plays, history holds both videos with the newest first.
        advanceUntil("both in history, newest first") { videoHistory() == listOf(file("Pets", "cat.mp4").toString(), file("Trips", "hike.mp4").toString()) }
        back()

        // The History tab lists played videos.
        compose.onNodeWithText("History").performClick()
        // history rows are labelled by their file names, newest first
        waitForText("cat.mp4")
        val top = { name: String -> compose.onNodeWithText(name).fetchSemanticsNode().boundsInRoot.top }
        // A smaller top means the row sits higher on screen, so cat.mp4 is above hike.mp4.
        assertTrue(top("cat.mp4") < top("hike.mp4"))
    }

    @Test
    fun folderPagePlaysTheTappedFoldersVideosFromTheTappedOne() {
        allowVideoAccess()
        waitForText("Folder")
        // Folder appears only once access has been granted.
        compose.onNodeWithText("Folder").performClick()
        waitForText("Trips")
        assertTrue(hasText("Pets"))
        compose.onNodeWithText("Trips").performClick()
        // newest first: hike, then beach with its size, duration and size in pixels; Pets' cat is not listed
        waitForText("hike.mp4")
        // hike.mp4's 3000 ms is shown as 0:03.
        assertTrue(hasText("0:03") && hasText("640*480") && !hasText("cat.mp4"))
        assertTrue(hasText("beach.mp4") && hasText("0:02") && hasText("320*240") && hasText("31.3KB"))
        compose.onNodeWithText("beach.mp4").performClick()

        // A video tapped on the folder page opens LocalVideoPlayPage, not the single-video page.
        advanceUntil("video player") { route() == LocalVideoPlayPage.route }
        advanceUntil("playlist") { videoPlayer().mediaItemCount == 2 }
        // The playlist holds the folder's content URIs, newest first, and starts at index 1, the
        // tapped beach.mp4.
        assertEquals(listOf(hike, beach), (0..1).map { videoPlayer().getMediaItemAt(it).localConfiguration!!.uri })
        assertEquals(1, videoPlayer().currentMediaItemIndex)
        // History records the file URI of the item being played.
        advanceUntil("history of the start item") { videoHistory() == listOf(file("Trips", "beach.mp4").toString()) }
        // paused first: the host plays far faster than real time, and hike ending would move on to beach again
        compose.runOnUiThread { videoPlayer().run { pause(); seekTo(0, 0) } }
        // After the seek to item 0, hike.mp4 becomes the newest history entry.
        advanceUntil("history of the next item") { videoHistory() == listOf(file("Trips", "hike.mp4"), file("Trips", "beach.mp4")).map { it.toString() } }
    }

    companion object {
        /**
         * One server for every test in the class, started before the first test and stopped after
         * the last.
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
