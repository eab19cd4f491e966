/*
 * Shows a full-screen player for the view model's list of local videos, starting at the view
 * model's stored position, with a back button on top. The view model's media list and position
 * flows feed both the player's playlist and the watch-history callback, so the playlist order must
 * match the media list order for indexes to point at the same item.
 */
package com.norririx.skits.shortplay.ui.screen

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.Image
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.media3.common.MediaItem
import androidx.media3.common.util.UnstableApi
import androidx.media3.exoplayer.analytics.AnalyticsListener
import com.norririx.skits.shortplay.common.ext.logDebug
import com.norririx.skits.shortplay.viewmodel.LocalMediaViewModel
import io.sanghun.compose.video.RepeatMode
import io.sanghun.compose.video.ResizeMode
import io.sanghun.compose.video.VideoPlayer
import com.norririx.skits.shortplay.R
import io.sanghun.compose.video.uri.VideoPlayerMediaItem
import io.sanghun.compose.video.controller.VideoPlayerControllerConfig

@OptIn(UnstableApi::class)
@Composable
fun LocalVideoPlayScreen(
    mediaViewModel: LocalMediaViewModel,
    onBack: () -> Unit = {},
    onNavigate: (String) -> Unit = {}
) {
    // Both flows are collected with the lifecycle, so their values are read only while the screen
    // is at least started.
    val mediaList = mediaViewModel.mediaList.collectAsStateWithLifecycle()
    val mediaPosition = mediaViewModel.mediaPosition.collectAsStateWithLifecycle()
    // Seeded from the stored position only on first composition; after that only the transition
    // listener updates it.
    val currentIndex = remember { mutableIntStateOf(mediaPosition.value) }
    val videoUrls = remember { mutableStateListOf<VideoPlayerMediaItem>() }

    // Routes the system back gesture to the same callback as the on-screen back image.
    BackHandler(onBack = onBack)

    // Runs once per entry into composition, so the playlist reflects the media list at that moment
    // and later list changes are not added.
    LaunchedEffect(Unit) {
        mediaList.value.forEach {
            videoUrls.add(VideoPlayerMediaItem.StorageMediaItem(it.uri))
        }
    }

    // Children are drawn in order, so the back row placed after the player sits above the video.
    Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
        // The player may first compose with an empty playlist, because the playlist is filled by
        // the effect above; since it is a state list, adding items recomposes the player.
        if (mediaList.value.isNotEmpty()) {
            // Playback begins at the view model's stored position within the playlist.
            VideoPlayer(
                Modifier
                    .fillMaxSize()
                    .align(Alignment.Center)
                    .navigationBarsPadding(),
                videoUrls,
                mediaPosition.value,
                true,
                true,
                true,
                VideoPlayerControllerConfig(true, false, true, false, true, true, true, true, true, false, 2000, false),
                repeatMode = RepeatMode.NONE,
                resizeMode = ResizeMode.FIT,
                volume = 0.5f,
                onCurrentTimeChanged = {},
                enablePip = false,
                handleAudioFocus = true
            ) {
                // Keep the current index in sync and record the item in the watch history
                addAnalyticsListener(object : AnalyticsListener {
                    override fun onMediaItemTransition(
                        eventTime: AnalyticsListener.EventTime,
                        mediaItem: MediaItem?,
                        reason: Int
                    ) {
                        super.onMediaItemTransition(eventTime, mediaItem, reason)
                        logDebug("onMediaItemTransition: ${this@VideoPlayer.currentMediaItemIndex}")
                        // The player's playlist index maps directly onto the media list. For
                        // example, with three videos, moving from the first to the second sets the
                        // index to 1 and saves the media list item at index 1 to history.
                        currentIndex.intValue = this@VideoPlayer.currentMediaItemIndex
                        mediaViewModel.saveVideoHistory(mediaList.value[currentIndex.intValue])
                    }
                })
            }
        }

        Row(
            modifier = Modifier
                .padding(20.dp)
                .statusBarsPadding(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Calls the same callback as the back handler.
            Image(
                painter = painterResource(R.drawable.btn_return),
                contentDescription = stringResource(R.string.des_back),
                modifier = Modifier
                    .clickable(onClick = onBack)
            )
        }

    }
}
