/*
 * Shows the user's watch history as a list of resumable albums or, when the local history is
 * empty, an empty-state message followed by a row of recommended albums. History is read from the
 * Room database in a one-time effect, and only when that read yields nothing is the API asked for
 * albums, kept if tagged "Hot Drama". Both lists are snapshot state, so filling them after the
 * first frame recomposes the screen and can switch which branch is drawn. Tapping either kind of
 * card builds a play route, hands it to onPlay and logs an event whose name tells the two sources
 * apart.
 */
package com.norririx.skits.shortplay.ui.screen

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.norririx.skits.shortplay.model.api.StpApiServer
import com.norririx.skits.shortplay.model.d.StpAlbumsRData
import com.norririx.skits.shortplay.model.room.StpRoomHelp
import com.norririx.skits.shortplay.ui.nav.StpPlayPage
import com.skydoves.landscapist.coil.CoilImage
import kotlinx.coroutines.launch
import unnamed.ColorTokens
import com.norririx.skits.shortplay.R.drawable as DrawableIds
import unnamed.AppConfig
import com.skydoves.landscapist.ImageOptions
import com.norririx.skits.shortplay.R.string as StringIds

@Composable
fun HistoryScreen(onBack: () -> Unit = {}, onPlay: (String) -> Unit = {}) {
    // System back goes to the same onBack callback as the return icon in the header, so both exits
    // behave alike.
    BackHandler(onBack = onBack)
    Column(
        modifier = Modifier.fillMaxSize().navigationBarsPadding(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // statusBarsPadding comes after the 20dp padding, so the status bar inset is added inside
        // that padding rather than replacing it.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 20.dp, vertical = 20.dp)
                .statusBarsPadding(),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Image(painterResource(id = DrawableIds.btn_return), contentDescription = stringResource(id = StringIds.des_back), modifier = Modifier.clickable { onBack() })
            Spacer(modifier = Modifier.width(12.dp))
            Text(text = stringResource(id = StringIds.history), color = Color.White, fontSize = 20.sp, textAlign = TextAlign.Center)
        }

        // Snapshot state list: adding items after the first frame triggers recomposition, which is
        // how the loaded history reaches the screen.
        val albums = remember { mutableStateListOf<StpAlbumsRData>() }
        // Filled only when the history read comes back empty; otherwise it stays empty and is
        // never shown.
        val hotDramas = remember { mutableStateListOf<StpAlbumsRData>() }
        val scope = rememberCoroutineScope()
        // A constant key means the effect starts once when the screen enters composition and is
        // not restarted by recompositions caused by the lists changing.
        LaunchedEffect(key1 = 1) {
            val roomAlbums = StpRoomHelp.database.getAlbumsHistory()
            // addAll inserts the whole result in one change, so the screen switches from the empty
            // view to the list in a single recomposition.
            albums.addAll(roomAlbums)
            // No local history: load recommendations tagged as hot dramas instead
            if (albums.size == 0) {
                // Albums arrive through a callback rather than a return value, so hotDramas may
                // fill some time after the empty view is already on screen.
                StpApiServer.getInstance().initAlbums { albumsData ->
                    albumsData.forEach { albumData ->
                        if (albumData.tags.contains("Hot Drama")) {
                            hotDramas.add(albumData)
                        }
                    }
                }
            }
        }
        // Until the database read finishes, albums is empty, so the first frames render the
        // empty-view branch even when history exists.
        if (albums.size > 0) {
            LazyColumn(
                modifier = Modifier.fillMaxSize(),
                contentPadding = PaddingValues(horizontal = 20.dp, vertical = 8.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                // The native view heads the list.
                item(content = HistoryScreenLambdas.nativeAdItem)
                // The index here counts only albums, starting at 0, so the ad item placed before
                // it does not shift which album each row reads.
                items(albums.size) { index ->
                    val album = albums[index]
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .height(180.dp)
                            .background(Color(0xFF1D1C28), RoundedCornerShape(16.dp))
                            .padding(20.dp)
                            .clickable {
                                // The launch runs on the scope remembered for this screen, which
                                // is cancelled when the screen leaves composition.
                                scope.launch {
                                    // Resumes where the user stopped: the saved episode and seek
                                    // position go into the route along with the total episode
                                    // count.
                                    val route = StpPlayPage.buildRoute(
                                        albumId = album.albumId,
                                        title = album.title,
                                        coverUrl = album.coverUrl,
                                        episode = album.playEpisode,
                                        ttlEpisode = album.totalEpisode,
                                        seek = album.playSeek,
                                    )
                                    // The event is logged only after onPlay has been handed the
                                    // route.
                                    onPlay(route)
                                    AppConfig.logEvent("play_history")
                                }
                            },
                        horizontalArrangement = Arrangement.Start,
                        verticalAlignment = Alignment.Top
                    ) {
                        // With fillMaxHeight and aspectRatio(0.65f), the cover width follows the
                        // row height: 180dp minus 2 × 20dp padding leaves 140dp, so the cover is
                        // about 91dp wide.
                        CoilImage(
                            imageModel = { album.coverUrl }, modifier = Modifier
                                .fillMaxHeight()
                                .aspectRatio(0.65f)
                                .clip(RoundedCornerShape(10.dp)), imageOptions = ImageOptions(contentScale = ContentScale.Crop),
                            loading = { CircularProgressIndicator(modifier = Modifier.align(Alignment.Center)) }
                        )
                        Spacer(modifier = Modifier.width(16.dp))
                        Column(modifier = Modifier.fillMaxSize(), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                            Text(text = album.title, modifier = Modifier.fillMaxWidth(), color = Color.White, fontSize = 18.sp, maxLines = 2)
                            Spacer(modifier = Modifier.height(10.dp))
                            // The chapter text is formatted with playEpisode; weight(1f) lets it
                            // take all leftover height, which pushes the play icon to the bottom
                            // of the card.
                            Text(
                                text = stringResource(id = StringIds.the_chapter, album.playEpisode),
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .weight(1.0f),
                                color = ColorTokens.secondaryText(),
                                fontSize = 12.sp,
                                maxLines = 2
                            )
                            Spacer(modifier = Modifier.height(16.dp))
                            Image(painterResource(id = DrawableIds.btn_play_item), contentDescription = stringResource(id = StringIds.play))
                        }
                    }
                }
            }
        } else {
            // 显示空视图
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(vertical = 20.dp),
                verticalArrangement = Arrangement.Center,
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                Image(painterResource(id = DrawableIds.icon_empty_like), contentDescription = null)
                Spacer(modifier = Modifier.height(20.dp))
                Text(text = stringResource(id = StringIds.no_history), color = ColorTokens.secondaryText(), fontSize = 16.sp)
            }
            // Empty until the API callback adds matching albums; if none carry the tag, only the
            // empty view is shown.
            if (hotDramas.size > 0) {
                Column(modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 20.dp), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                    Image(painterResource(id = DrawableIds.text_guess_you_like), contentDescription = null, modifier = Modifier.padding(vertical = 8.dp))
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(vertical = 8.dp),
                        horizontalArrangement = Arrangement.spacedBy(12.dp),
                        verticalAlignment = Alignment.Top
                    ) {
                        // All recommended albums share one non-scrolling row and each gets an
                        // equal weighted width. With three items and 12dp spacing, each card is
                        // (row width − 24dp) / 3, so more items mean narrower cards.
                        hotDramas.forEach { hotDrama ->
                            Column(modifier = Modifier
                                .weight(1.0f)
                                .clickable {
                                    scope.launch {
                                        // A recommendation has no saved progress, so playback
                                        // starts at episode 1 with a seek of 0.
                                        val route = StpPlayPage.buildRoute(
                                            albumId = hotDrama.albumId,
                                            title = hotDrama.title,
                                            coverUrl = hotDrama.coverUrl,
                                            episode = 1,
                                            ttlEpisode = hotDrama.totalEpisode,
                                            seek = 0L,
                                        )
                                        onPlay(route)
                                        // A separate event name from the history rows keeps plays
                                        // started from recommendations apart in the logged events.
                                        AppConfig.logEvent("play_history_guess")
                                    }
                                }, verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                                // fillMaxWidth with aspectRatio(0.65f) makes the height follow the
                                // card's share of the row, for example a 100dp-wide card gets a
                                // cover about 154dp tall.
                                CoilImage(
                                    imageModel = { hotDrama.coverUrl }, modifier = Modifier
                                        .fillMaxWidth()
                                        .aspectRatio(0.65f)
                                        .clip(RoundedCornerShape(10.dp)), imageOptions = ImageOptions(contentScale = ContentScale.Crop),
                                    loading = { CircularProgressIndicator(modifier = Modifier.align(Alignment.Center)) }
                                )
                                Spacer(modifier = Modifier.height(8.dp))
                                Text(text = hotDrama.title, modifier = Modifier.fillMaxWidth(), color = Color.White, fontSize = 12.sp, maxLines = 2)
                            }
                        }
                    }
                    Spacer(modifier = Modifier.height(20.dp))
                }
            }
        }
    }
}
