/*
 * Shows one video full screen with a back button over it and, unless the app is ad-free, a native
 * ad pinned to the bottom. The Box draws its children in order, so the player is at the back, then
 * the back row, then the ad on top. An empty url skips the player but still shows the back button
 * and the ad. The player gets a MediaItemTransitionListener attached through the playerInstance
 * hook.
 */
package com.norririx.skits.shortplay.ui.screen

import android.net.Uri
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
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.norririx.skits.shortplay.mobmg.StpMobEnum
import io.sanghun.compose.video.RepeatMode
import io.sanghun.compose.video.ResizeMode
import io.sanghun.compose.video.VideoPlayer
import com.norririx.skits.shortplay.R
import io.sanghun.compose.video.uri.VideoPlayerMediaItem
import io.sanghun.compose.video.controller.VideoPlayerControllerConfig
import unnamed.AppConfig

@Composable
fun SingleVideoPlayScreen(
    url: String,
    onBack: () -> Unit = {},
    onNavigate: (String) -> Unit = {},
) {

    // The system back gesture and the on-screen back image both call the same onBack.
    BackHandler(onBack = onBack)
    Box(
        modifier = Modifier.fillMaxSize(),
        contentAlignment = Alignment.TopStart
    ) {
        if (url.isNotEmpty()) {


            // Any url starting with "http" (so "https" too) is streamed as a network item;
            // anything else is parsed into a Uri and played as storage media.
            val mediaItemSpec = if (url.startsWith("http")) {
                VideoPlayerMediaItem.NetworkMediaItem(url)
            } else {
                VideoPlayerMediaItem.StorageMediaItem(Uri.parse(url))
            }
            // After the one-item list, the positional arguments are the start index 0 and three
            // flags; with a single item and RepeatMode.ONE the clip loops.
            VideoPlayer(
                Modifier
                    .fillMaxSize()
                    .align(Alignment.Center)
                    .navigationBarsPadding(),
                listOf(mediaItemSpec),
                0,
                true,
                true,
                false,
                // every controller element off, controller shown for 2000 ms
                VideoPlayerControllerConfig(
                    false, false, false, false, false,
                    false, false, false, false, false,
                    2000, false
                ),
                repeatMode = RepeatMode.ONE,
                resizeMode = ResizeMode.FIT,
                volume = 0.5f,
                onCurrentTimeChanged = {},
                enablePip = false,
                handleAudioFocus = true,
                playerInstance = {
                    addAnalyticsListener(MediaItemTransitionListener(this))
                }
            )
        }

        // Status bar padding keeps the back button below the status bar while the player fills the
        // screen behind it.
        Row(
            modifier = Modifier
                .padding(20.dp)
                .statusBarsPadding(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {

            Image(
                painter = painterResource(R.drawable.btn_return),
                contentDescription = stringResource(R.string.des_back),
                modifier = Modifier.clickable(onClick = onBack)
            )
        }

        // The native ad is left out entirely when AppConfig reports ad-free, and navigation bar
        // padding keeps it above the system navigation bar.
        if (!AppConfig.isAdFree()) {
            StpNativeView(
                Modifier
                    .align(Alignment.BottomCenter)
                    .navigationBarsPadding(),
                StpMobEnum.NT_VIDEO,
                R.layout.layout_native_b
            )
        }

    }

}
