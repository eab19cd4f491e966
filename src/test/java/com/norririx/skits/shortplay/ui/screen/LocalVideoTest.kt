package com.norririx.skits.shortplay.ui.screen

import android.Manifest
import android.content.pm.PackageManager
import android.net.Uri
import android.provider.MediaStore
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasText as textMatcher
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performSemanticsAction
import androidx.core.view.children
import androidx.media3.common.ForwardingPlayer
import androidx.media3.common.Player
import androidx.media3.ui.PlayerView
import com.norririx.skits.shortplay.common.ext.TestMediaStore
import com.norririx.skits.shortplay.ui.nav.StpSinglePlayPage
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import unnamed.LocalVideoPlayPage

@RunWith(RobolectricTestRunner::class)
class LocalVideoTest : PlayTestBase() {
    private val videos = MediaStore.Video.Media.EXTERNAL_CONTENT_URI
    private lateinit var beach: Uri
    private lateinit var hike: Uri
    private lateinit var cat: Uri

    @Before
    fun deviceMedia() {
        TestMediaStore.install()
        beach = TestMediaStore.add(activity, videos, "Trips", "beach.mp4", 2000, 320, 240)
        hike = TestMediaStore.add(activity, videos, "Trips", "hike.mp4", 3000, 640, 480)
        cat = TestMediaStore.add(activity, videos, "Pets", "cat.mp4", 1000, 320, 240)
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
}
