/*
 * Robolectric tests of the Music tab's device tracks, its playlist and folder pages, and playback
 * through MusicPlayerService's media session. Setup adds four 20-second WAV entries to the test
 * media store and grants only READ_MEDIA_AUDIO. It then waits for the list. Tests tap a track,
 * take the intent that starts LocalMusicPlayActivity, and start that activity against a service
 * built by hand, whose answer to the controller is delayed 100 ms. Results are read from the
 * session's player, from PrefStore keys and from the audio history. ClockedAudioTrack keeps the
 * audio output in step with Robolectric's clock. The service controller is kept so @After can
 * destroy it.
 */
package com.norririx.skits.shortplay.ui.screen

import android.Manifest
import android.content.ComponentName
import android.content.Intent
import android.content.pm.PackageManager.PERMISSION_DENIED
import android.content.pm.PackageManager.PERMISSION_GRANTED
import android.media.AudioTrack
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.provider.MediaStore
import androidx.activity.compose.setContent
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText as textMatcher
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performSemanticsAction
import androidx.media3.common.Player
import androidx.media3.session.IMediaController
import androidx.media3.session.IMediaSessionService
import androidx.media3.session.MediaSessionService
import com.norririx.skits.shortplay.AppTestRunner
import com.norririx.skits.shortplay.common.ext.TestMediaStore
import com.norririx.skits.shortplay.service.MusicPlayerService
import com.norririx.skits.shortplay.ui.LocalMusicPlayActivity
import java.io.File
import java.time.Duration
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.android.controller.ServiceController
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.ShadowAudioTrack
import unnamed.PrefStore

@RunWith(AppTestRunner::class)
@Config(shadows = [ClockedAudioTrack::class])
class LocalMusicTest : MediaTestBase() {
    /**
     * Store URIs in insertion order: 0 is a.wav, 1 is b.wav, 2 is c.wav, 3 is x.wav.
     */
    private lateinit var tracks: List<Uri>
    private var service: ServiceController<MusicPlayerService>? = null
    /**
     * A getter, so each read goes through PrefStore.getInstance().
     */
    private val prefs get() = PrefStore.getInstance()

    @Before
    fun openMusicTab() {
        val audios = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI
        // newest first: c, b, a in Album, then x in Other
        tracks = listOf("a.wav", "b.wav", "c.wav").map { TestMediaStore.add(activity, audios, "Album", it, 20_000) } +
            TestMediaStore.add(activity, audios, "Other", "x.wav", 20_000)
        // Opening the tab shows the permission card, since no audio permission has been granted
        // yet.
        compose.onNodeWithText("Music").performClick()
        // Allow, and the system grants audio access alone: the tracks show without leaving the tab
        waitForText("Allow")
        compose.onNodeWithText("Allow").performSemanticsAction(SemanticsActions.OnClick)
        // The request the activity made when Allow was tapped, with its request code and
        // permission list.
        val request = shadowOf(activity).lastRequestedPermission
        shadowOf(activity.application).grantPermissions(Manifest.permission.READ_MEDIA_AUDIO)
        // Each requested permission is answered as granted only if it is READ_MEDIA_AUDIO; for
        // example, a request for audio plus another permission yields GRANTED, DENIED.
        val results = request.requestedPermissions.map { if (it == Manifest.permission.READ_MEDIA_AUDIO) PERMISSION_GRANTED else PERMISSION_DENIED }
        // The result is delivered to the activity on the UI thread, as the system would after the
        // dialog closes.
        compose.runOnUiThread { activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results.toIntArray()) }
        // x.wav is listed last, so its appearance shows the whole list has loaded.
        waitForText("x.wav")
    }

    @After
    fun stopService() {
        // Null when the test never opened the player.
        service?.destroy()
    }

    /**
     * History URIs as strings, compared below against tracks[i].toString().
     */
    private fun audioHistory() = query { getAudioHistory() }.map { it.uri }

    /** The player activity the app started (a warm-start screen the app may start meanwhile is passed over). */
    private fun startedPlayer(): Intent {
        // Each poll drains the started-activity queue, since nextStartedActivity removes the
        // intent it returns and gives null once the queue is empty; that null ends the sequence.
        var intent: Intent? = null
        compose.waitUntil(10_000) {
            intent = generateSequence { shadowOf(activity).nextStartedActivity }
                .firstOrNull { it.component?.className == LocalMusicPlayActivity::class.java.name }
            intent != null
        }
        // waitUntil throws on timeout, so the intent is set by the time this line runs.
        return intent!!
    }

    /** Taps [track] of the Album folder on the folder page, then opens the player it asks for. */
    private fun playFromFolder(track: String): Player {
        // The folder page lists folders; seeing Other shows both folders have loaded.
        compose.onNodeWithText("Folder").performClick()
        waitForText("Other")
        compose.onNodeWithText("Album").performClick()
        waitForText(track)
        compose.onNodeWithText(track).performClick()
        // openPlayer builds the service, so the service!! calls after this point have something to
        // act on.
        openPlayer(startedPlayer())
        // The Album folder holds three tracks, so a queue of 3 shows the session loaded that
        // folder and not x.wav's.
        advanceUntil("queue") { service!!.get().sessions.firstOrNull()?.player?.mediaItemCount == 3 }
        return service!!.get().sessions.first().player
    }

    /** Starts the player activity on [intent], alone on screen, with the service it binds to. */
    private fun openPlayer(intent: Intent): ActivityController<LocalMusicPlayActivity> {
        // only the player stays on screen
        compose.runOnUiThread { activity.setContent {} }

        // the service as the system binds it for the player's MediaController; its answer to the
        // controller comes a moment later, as it does across processes
        service = Robolectric.buildService(MusicPlayerService::class.java).create()
        // The real session binder the service returns for the media session interface; the fake
        // stub below forwards to it.
        val binder = IMediaSessionService.Stub.asInterface(service!!.get().onBind(Intent(MediaSessionService.SERVICE_INTERFACE))!!)
        // Any bindService to MusicPlayerService now receives the fake stub instead of a real
        // connection.
        shadowOf(activity.application).setComponentNameAndServiceForBindService(
            ComponentName(activity, MusicPlayerService::class.java),
            object : IMediaSessionService.Stub() {
                override fun connect(caller: IMediaController, request: Bundle) {
                    // Posted on the main looper, so it runs only once Robolectric's clock has
                    // moved 100 ms, through idleFor or advanceUntil.
                    Handler(Looper.getMainLooper()).postDelayed({ binder.connect(caller, request) }, 100)
                }
            }
        )
        // setup() takes the activity through create, start and resume, which is where it binds for
        // its MediaController.
        return Robolectric.buildActivity(LocalMusicPlayActivity::class.java, intent).setup()
    }

    /** Previous, play/pause and next, in that order. */
    private fun controls() = compose.onAllNodes(hasClickAction() and !hasContentDescription("Back"))

    @Test
    fun musicTabListsTracksAndAPlaylistPerFolderAndOpensThePlayerOnTheTappedTrack() {
        // All three Album tracks are listed on the tab.
        assertTrue(listOf("c.wav", "b.wav", "a.wav").all { hasText(it) })
        compose.onNodeWithText("Playlist").performClick()
        // b.wav leaving the screen marks the switch from tracks to playlists.
        compose.waitUntil(10_000) { !hasText("b.wav") }
        // The test expects one row per folder showing that folder's newest track: c.wav for Album
        // and x.wav for Other, so a.wav is absent.
        assertTrue(hasText("x.wav") && hasText("c.wav") && !hasText("a.wav"))
        // The text can match more than one node, so the first clickable match is used to go back
        // to the tracks list.
        compose.onAllNodes(textMatcher("Music") and hasClickAction())[0].performClick()
        waitForText("b.wav")
        compose.onNodeWithText("b.wav").performClick()

        // Only the start matters here; the player itself is not opened.
        startedPlayer()
        // The tapped track's folder is saved as its path under filesDir, and its index 1 is b.wav
        // in the newest-first order c, b, a.
        assertEquals(File(activity.filesDir, "Album").path, prefs.getString("sp_music_play_album"))
        assertEquals(1, prefs.getInt("sp_music_play_index", -1))
    }

    @Test
    fun folderTrackPlaysInTheServiceSessionFromTheTappedTrack() {
        // b.wav sits at index 1 of the folder's queue.
        val player = playFromFolder("b.wav")
        // Media ids are the URIs' last path segments in the order c, b, a, which are tracks[2],
        // tracks[1], tracks[0].
        assertEquals(listOf(2, 1, 0).map { tracks[it].lastPathSegment }, (0..2).map { player.getMediaItemAt(it).mediaId })
        advanceUntil("start at the tapped track") { player.currentMediaItemIndex == 1 && hasText("b.wav") }
        advanceUntil("playing") { player.isPlaying }
        // A foreground notification shows that the service was promoted to the foreground while
        // playing.
        assertTrue(shadowOf(service!!.get()).lastForegroundNotification != null)
        // Tapping the notification is expected to reopen the player activity through the session
        // activity.
        val session = shadowOf(service!!.get().sessions.first().sessionActivity).savedIntent
        assertEquals(LocalMusicPlayActivity::class.java.name, session.component?.className)

        // Index 1 is play/pause.
        controls()[1].performClick()
        advanceUntil("paused") { !player.playWhenReady && !player.isPlaying }
        // The saved index stays at the paused track.
        advanceUntil("index kept") { prefs.getInt("sp_music_play_index", -1) == 1 }
        // Only b.wav has played, so it is the single history entry.
        advanceUntil("audio history") { audioHistory() == listOf(tracks[1].toString()) }
        // swiped away while paused, the service stops
        service!!.get().onTaskRemoved(null)
        // Stopped by itself means stopSelf was called, as expected for a paused player when the
        // task is removed.
        assertTrue(shadowOf(service!!.get()).isStoppedBySelf)
    }

    @Test
    fun previousAtTheFirstTrackGoesToTheLastAndNextAtTheLastToTheFirst() {
        // c.wav is index 0, the first of the queue.
        val player = playFromFolder("c.wav")
        advanceUntil("first track") { player.currentMediaItemIndex == 0 && hasText("c.wav") }
        // Previous at index 0 wraps to index 2, which is a.wav.
        controls()[0].performClick()
        advanceUntil("last track") { player.currentMediaItemIndex == 2 && hasText("a.wav") }
        advanceUntil("index kept") { prefs.getInt("sp_music_play_index", -1) == 2 }
        // Next at index 2 wraps back to index 0.
        controls()[2].performClick()
        advanceUntil("first track") { player.currentMediaItemIndex == 0 && hasText("c.wav") }
        advanceUntil("index kept") { prefs.getInt("sp_music_play_index", -1) == 0 }
        // Compared as sets, because only c.wav and a.wav were played and their order is not
        // checked.
        advanceUntil("both in history") { audioHistory().toSet() == setOf(tracks[2].toString(), tracks[0].toString()) }
    }

    @Test
    fun playerLeftBeforeTheServiceAnswersOrWithNoTracksToPlayStaysUp() {
        // No extras, so the activity falls back to what PrefStore has saved.
        val intent = Intent(activity, LocalMusicPlayActivity::class.java)
        // The activity is torn down before the delayed connect is delivered.
        openPlayer(intent).pause().stop().destroy()
        // gone before the service's answer, which is due 100 ms after the bind
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200))
        // The first service is destroyed before openPlayer builds a second one.
        service!!.destroy()
        // a saved album with no tracks on the device: an empty queue, and previous has none to go to
        prefs.putString("sp_music_play_album", "Gone")
        openPlayer(intent)
        // playWhenReady turning true shows the service handled the play request, even with nothing
        // queued.
        advanceUntil("queue set") { service!!.get().sessions.firstOrNull()?.player?.playWhenReady == true }
        val player = service!!.get().sessions.first().player
        // Previous with an empty queue.
        controls()[0].performClick()
        // Settles with zero items in STATE_ENDED.
        advanceUntil("settled") { player.mediaItemCount == 0 && player.playbackState == Player.STATE_ENDED }
    }
}

/** The test device's speaker: it plays what the player writes at the pace of Robolectric's clock. */
@Implements(AudioTrack::class)
class ClockedAudioTrack : ShadowAudioTrack() {
    /**
     * The AudioTrack this shadow stands behind; its sample rate converts elapsed time to frames.
     */
    @RealObject
    private lateinit var track: AudioTrack
    /**
     * Below zero until the first position query, which starts the clock.
     */
    private var startedAt = -1L

    @Implementation
    override fun getPlaybackHeadPosition(): Int {
        if (startedAt < 0) startedAt = SystemClock.uptimeMillis()
        val played = (SystemClock.uptimeMillis() - startedAt) * track.sampleRate / 1000
        return minOf(super.getPlaybackHeadPosition().toLong(), played).toInt()
    }
}
