/*
 * Shows a full-screen first-run recommendation: when the dialog enters composition it asks the
 * album API for albums, picks one at random and only then draws its cover, title and buttons. The
 * cover card and the watch-now image both build the same play route, starting at episode 1, pass
 * it to onPlay and log an event. The API's first callback and the close image call onDismiss. A
 * tap outside the dialog does not close it.
 */
package com.norririx.skits.shortplay.ui.screen

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Card
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties

import com.norririx.skits.shortplay.model.api.StpApiServer
import com.norririx.skits.shortplay.model.d.StpAlbumsRData
import com.norririx.skits.shortplay.ui.nav.StpPlayPage
import com.skydoves.landscapist.coil.CoilImage

import kotlinx.coroutines.launch

import unnamed.ColorTokens
import com.norririx.skits.shortplay.R
import unnamed.AppConfig
import unnamed.PrefStore
import com.skydoves.landscapist.ImageOptions

@Composable
fun FirstRecommendDialog(
    onDismiss: () -> Unit = {},
    onPlay: (String) -> Unit = {}
) {
    // usePlatformDefaultWidth = false lets the Column below fill the whole screen instead of the
    // platform's dialog width; with outside taps disabled, only back or the close image dismiss
    // it.
    Dialog(onDismissRequest = onDismiss, properties = DialogProperties(dismissOnClickOutside = false, usePlatformDefaultWidth = false)) {
        val coroutineScope = rememberCoroutineScope()
        // Stays null until an album is picked, and the dialog draws nothing while it is null.
        var data by remember { mutableStateOf<StpAlbumsRData?>(null) }
        // The constant key runs this load once each time the dialog enters composition, not on
        // every recomposition.
        LaunchedEffect(1) {
            // showData must be non-empty, since random() throws on an empty collection.
            StpApiServer.getInstance().initAlbums({ onDismiss() }, { showData ->
                data = showData.random()
                // The flag is written only after an album is picked, so a load that ends in the
                // first callback leaves it unchanged.
                PrefStore.getInstance().putBoolean("sp_first_back_play", false)
            })
        }
        // Inside this block, it is the picked album; the later click lambdas capture that same
        // album.
        data?.let {
            Column(
                modifier = Modifier.fillMaxSize().background(ColorTokens.dialogBackground()),
                verticalArrangement = Arrangement.Center,
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                Image(painter = painterResource(R.drawable.text_you_may_like), contentDescription = null)
                Spacer(Modifier.height(30.dp))
                // The height is 45% of the Column's height and the width is 0.65 times that; an
                // 800dp-tall screen gives a card about 360dp by 234dp.
                Card(
                    onClick = {
                        coroutineScope.launch {
                            // The route is built from the album id, title, cover URL, episode 1
                            // and the total episode count.
                            onPlay(StpPlayPage.buildRoute(it.albumId, it.title, it.coverUrl, 1, it.totalEpisode))
                            AppConfig.logEvent("play_first_recommend")
                        }
                    },
                    modifier = Modifier.fillMaxHeight(0.45f).aspectRatio(0.65f)
                ) {
                    Box(contentAlignment = Alignment.TopStart) {
                        // FillBounds stretches the cover to the card's exact shape, and the
                        // spinner stays centered while the image loads.
                        CoilImage(
                            imageModel = { it.coverUrl }, modifier = Modifier.fillMaxSize(),
                            imageOptions = ImageOptions(contentScale = ContentScale.FillBounds),
                            loading = {
                                CircularProgressIndicator(Modifier.align(Alignment.Center))
                            }
                        )
                    }
                }
                Text(
                    it.title,
                    Modifier.fillMaxWidth().padding(horizontal = 80.dp, vertical = 16.dp),
                    color = Color.White,
                    fontSize = 14.sp,
                    textAlign = TextAlign.Center
                )
                // This button does the same as a tap on the card: it builds the same route and
                // logs the same event.
                Image(painter = painterResource(R.drawable.btn_watch_now), contentDescription = stringResource(R.string.play), modifier = Modifier.clickable {
                    coroutineScope.launch {
                        onPlay(StpPlayPage.buildRoute(it.albumId, it.title, it.coverUrl, 1, it.totalEpisode))
                        AppConfig.logEvent("play_first_recommend")
                    }
                })
                Spacer(Modifier.height(16.dp))
                // This calls onDismiss directly and records no event.
                Image(painter = painterResource(R.drawable.btn_close), contentDescription = stringResource(R.string.close), modifier = Modifier.clickable { onDismiss() })
            }
        }
    }
}
