/*
 * Plays local music in a media session service, so playback can go on after the activity closes.
 * onCreate builds one ExoPlayer and one session, and onGetSession hands that same session to every
 * controller. onDestroy releases the player and then the session. onTaskRemoved stops the service
 * when nothing is set to keep playing. The only shared state is mediaSession, which is null before
 * onCreate and after onDestroy.
 */
package com.norririx.skits.shortplay.service

import android.app.PendingIntent
import android.content.Intent
import androidx.media3.common.AudioAttributes
import androidx.media3.common.Player
import androidx.media3.common.util.UnstableApi
import androidx.media3.exoplayer.DefaultRenderersFactory
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.session.MediaSession
import androidx.media3.session.MediaSessionService
import com.norririx.skits.shortplay.ui.LocalMusicPlayActivity

@UnstableApi
class MusicPlayerService : MediaSessionService() {

    private var mediaSession: MediaSession? = null

    override fun onCreate() {
        super.onCreate()

        val audioAttributes = AudioAttributes.DEFAULT

        val exoPlayer = ExoPlayer.Builder(applicationContext)
            .setAudioAttributes(audioAttributes, true)
            .setHandleAudioBecomingNoisy(true)
            .setRenderersFactory(
                DefaultRenderersFactory(this).apply {
                    // When an extension renderer and a built-in decoder can both play a format,
                    // the extension renderer is chosen.
                    setExtensionRendererMode(DefaultRenderersFactory.EXTENSION_RENDERER_MODE_PREFER)
                }
            )
            .build()


        // CLEAR_TOP returns to an existing LocalMusicPlayActivity rather than stacking a second
        // copy on top.
        val activityIntent = Intent(this@MusicPlayerService, LocalMusicPlayActivity::class.java).apply {
            addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
        }
        val pendingIntent = PendingIntent.getActivity(
            this@MusicPlayerService, 0, activityIntent,
            PendingIntent.FLAG_IMMUTABLE
        )

        val mediaSession = MediaSession.Builder(this, exoPlayer)
            .setSessionActivity(pendingIntent)
            .build()
        this.mediaSession = mediaSession
    }

    override fun onGetSession(controllerInfo: MediaSession.ControllerInfo): MediaSession? =
        mediaSession

    override fun onDestroy() {
        mediaSession?.run {
            // The player is released explicitly, because releasing the session alone does not
            // release it.
            player.release()
            release()
            mediaSession = null
        }
        super.onDestroy()
    }

    override fun onTaskRemoved(rootIntent: Intent?) {
        val player = mediaSession?.player ?: return

        // Example: the user pauses and swipes the app away, so playWhenReady is false and the
        // service stops. If music is still playing with items queued and not ended, all three
        // checks are false and the service keeps running.
        val shouldStopService = !player.playWhenReady
                || player.mediaItemCount == 0
                || player.playbackState == Player.STATE_ENDED

        if (shouldStopService) {
            stopSelf()
        }
    }
}
