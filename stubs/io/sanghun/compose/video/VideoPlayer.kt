// Replacement for compose-video (io.sanghun:compose-video) written for this project over media3.
package io.sanghun.compose.video

import android.view.View
import androidx.annotation.OptIn
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.viewinterop.AndroidView
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.media3.common.AudioAttributes
import androidx.media3.common.C
import androidx.media3.common.ForwardingPlayer
import androidx.media3.common.MediaItem
import androidx.media3.common.Player
import androidx.media3.common.util.RepeatModeUtil
import androidx.media3.common.util.UnstableApi
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.ui.PlayerView
import io.sanghun.compose.video.controller.VideoPlayerControllerConfig
import io.sanghun.compose.video.uri.VideoPlayerMediaItem
import kotlinx.coroutines.delay

/**
 * Plays [mediaItems] as one playlist in a PlayerView, from [startIndex]. The ExoPlayer is made
 * once, handed to [playerInstance], and released when the player leaves the composition.
 * Picture-in-picture ([enablePip]) and the fullscreen button are not offered: no caller asks for them.
 */
@OptIn(UnstableApi::class)
@Composable
fun VideoPlayer(
    modifier: Modifier,
    mediaItems: List<VideoPlayerMediaItem>,
    startIndex: Int = 0,
    handleLifecycle: Boolean,
    autoPlay: Boolean,
    usePlayerController: Boolean,
    controllerConfig: VideoPlayerControllerConfig,
    repeatMode: RepeatMode,
    resizeMode: ResizeMode,
    volume: Float,
    onCurrentTimeChanged: (Long) -> Unit,
    enablePip: Boolean,
    handleAudioFocus: Boolean,
    playerInstance: ExoPlayer.() -> Unit,
) {
    val context = LocalContext.current
    val player = remember {
        val audio = AudioAttributes.Builder()
            .setUsage(C.USAGE_MEDIA)
            .setContentType(C.AUDIO_CONTENT_TYPE_MOVIE)
            .build()
        ExoPlayer.Builder(context)
            .setAudioAttributes(audio, handleAudioFocus)
            .build()
            .apply { playWhenReady = autoPlay }
            .also(playerInstance)
    }

    // A new list (by content) replaces the playlist; an empty one waits for items.
    val items = mediaItems.toList()
    LaunchedEffect(items) {
        if (items.isEmpty()) return@LaunchedEffect
        val media = items.map {
            when (it) {
                is VideoPlayerMediaItem.NetworkMediaItem -> MediaItem.fromUri(it.url)
                is VideoPlayerMediaItem.StorageMediaItem -> MediaItem.fromUri(it.storageUri)
            }
        }
        player.setMediaItems(media, startIndex, 0L)
        player.prepare()
    }
    LaunchedEffect(repeatMode, volume) {
        player.repeatMode = repeatMode.value
        player.volume = volume
    }

    var isPlaying by remember { mutableStateOf(false) }
    DisposableEffect(player) {
        val listener = object : Player.Listener {
            override fun onIsPlayingChanged(playing: Boolean) {
                isPlaying = playing
            }
        }
        player.addListener(listener)
        onDispose {
            player.removeListener(listener)
            player.release()
        }
    }
    val currentTimeChanged by rememberUpdatedState(onCurrentTimeChanged)
    LaunchedEffect(isPlaying) {
        while (isPlaying) {
            currentTimeChanged(player.currentPosition)
            delay(1000L)
        }
    }

    if (handleLifecycle) {
        val lifecycleOwner = LocalLifecycleOwner.current
        DisposableEffect(lifecycleOwner, player) {
            var resume = false
            val observer = LifecycleEventObserver { _, event ->
                if (event == Lifecycle.Event.ON_PAUSE) {
                    resume = player.playWhenReady
                    player.pause()
                } else if (event == Lifecycle.Event.ON_RESUME && resume) {
                    resume = false
                    player.play()
                }
            }
            lifecycleOwner.lifecycle.addObserver(observer)
            onDispose { lifecycleOwner.lifecycle.removeObserver(observer) }
        }
    }

    // Without the speed overlay the controller is not offered the speed and pitch command.
    val viewPlayer = remember(player, controllerConfig.showSpeedAndPitchOverlay) {
        if (controllerConfig.showSpeedAndPitchOverlay) player else object : ForwardingPlayer(player) {
            override fun isCommandAvailable(command: Int) =
                command != Player.COMMAND_SET_SPEED_AND_PITCH && super.isCommandAvailable(command)

            override fun getAvailableCommands(): Player.Commands =
                super.getAvailableCommands().buildUpon().remove(Player.COMMAND_SET_SPEED_AND_PITCH).build()
        }
    }
    AndroidView(
        factory = { PlayerView(it) },
        modifier = modifier,
        update = { view ->
            view.player = viewPlayer
            view.useController = usePlayerController
            view.resizeMode = resizeMode.value
            controllerConfig.applyTo(view)
        },
    )
}

@OptIn(UnstableApi::class)
private fun VideoPlayerControllerConfig.applyTo(view: PlayerView) {
    view.setShowSubtitleButton(showSubtitleButton)
    view.setShowBuffering(
        if (showBufferingProgress) PlayerView.SHOW_BUFFERING_ALWAYS else PlayerView.SHOW_BUFFERING_NEVER
    )
    view.setShowFastForwardButton(showForwardIncrementButton)
    view.setShowRewindButton(showBackwardIncrementButton)
    view.setShowPreviousButton(showBackTrackButton)
    view.setShowNextButton(showNextTrackButton)
    view.setRepeatToggleModes(
        if (showRepeatModeButton) RepeatModeUtil.REPEAT_TOGGLE_MODE_ONE or RepeatModeUtil.REPEAT_TOGGLE_MODE_ALL
        else RepeatModeUtil.REPEAT_TOGGLE_MODE_NONE
    )
    view.controllerShowTimeoutMs = controllerShowTimeMilliSeconds
    view.controllerAutoShow = controllerAutoShow
    view.findViewById<View>(androidx.media3.ui.R.id.exo_time)?.visibility =
        if (showCurrentTimeAndTotalTime) View.VISIBLE else View.GONE
}
