/*
 * Shows the device's audio files grouped by parent directory: first as a three-column grid of
 * folders, then, once one is picked, as a list of that folder's tracks. One effect queries all
 * audios into allMedia and derives the distinct folderPaths from them. folderPath is the only
 * state that switches views, with an empty string meaning the grid. Choosing a track writes the
 * folder, a false history flag and the track's index to PrefStore, then calls onPlay. Back,
 * whether the system gesture or the header icon, first leaves an open folder and calls onBack only
 * from the grid.
 */
package com.norririx.skits.shortplay.ui.screen

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.Image
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.norririx.skits.shortplay.common.ext.loadThumbnail
import com.norririx.skits.shortplay.common.ext.queryAudios
import com.norririx.skits.shortplay.mobmg.StpMobEnum
import com.norririx.skits.shortplay.model.d.Media
import kotlinx.coroutines.launch
import com.blankj.utilcode.util.ImageUtils
import unnamed.ColorTokens
import unnamed.DateUtils
import com.norririx.skits.shortplay.R.drawable as DrawableIds
import com.norririx.skits.shortplay.R.layout as LayoutRes
import unnamed.PrefStore
import com.norririx.skits.shortplay.R.string as StringIds

@Composable
fun LocalMusicFolderScreen(
    onBack: () -> Unit = {},
    onPlay: () -> Unit = {}
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // An empty string means no folder is open; any other value is a parentDir taken from
    // folderPaths and selects the track list.
    var folderPath by remember { mutableStateOf("") }
    // Keeps every queried audio across folder switches, so opening a folder filters this list in
    // memory rather than querying again.
    var allMedia = remember { mutableStateListOf<Media>() }
    var folderPaths = remember { mutableStateListOf<String>() }
    // Holds only the open folder's tracks, in allMedia order; its positions are the indices saved
    // when a track is played.
    var folderMedia = remember { mutableStateListOf<Media>() }
    Column(
        modifier = Modifier.Companion.fillMaxSize(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Companion.Start
    ) {
        // Shares the header icon's rule: from an open folder, back returns to the grid by clearing
        // folderPath, and only from the grid does it leave the screen.
        BackHandler {
            if (folderPath.isEmpty()) {
                onBack()
            } else {
                folderPath = ""
            }
        }
        Row(
            modifier = Modifier.Companion.fillMaxWidth().padding(horizontal = 20.dp, vertical = 20.dp)
                .statusBarsPadding(),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Companion.CenterVertically
        ) {
            Image(
                painter = painterResource(DrawableIds.btn_return),
                contentDescription =stringResource(StringIds.des_back),
                modifier = Modifier.Companion.clickable {
                    if (folderPath.isEmpty()) {
                        onBack()
                    } else {
                        folderPath = ""
                    }
                }
            )
            Spacer(modifier = Modifier.Companion.width(12.dp))
            Text(
                text = stringResource(StringIds.folder),
                color = Color.Companion.White,
                fontSize = 20.sp,
                textAlign = TextAlign.Companion.Center
            )
        }
        // Sits between the header and the content, so it stays visible above both the folder grid
        // and the track list.
        StpNativeView(
            modifier = Modifier.padding(horizontal = 10.dp, vertical = 15.dp),
            mobEnum = StpMobEnum.NT_MEDIA_FOLDER,
            layoutId = LayoutRes.layout_native_b
        )

        // Keyed on Unit and placed outside the folder branch, this runs once when the screen
        // enters composition, not on each folder switch.
        LaunchedEffect(Unit) {
            val audios = context.queryAudios()
            allMedia.addAll(audios)
            // Collect each distinct parent directory once
            audios.forEach {
                // Keeps first-seen order and skips repeats: audios in /a, /b, /a give folderPaths
                // [/a, /b].
                if (!folderPaths.contains(it.parentDir)) {
                    folderPaths.add(it.parentDir)
                }
            }
        }
        if (folderPath.isEmpty()) {
            LazyVerticalGrid(
                columns = GridCells.Fixed(3),
                horizontalArrangement = Arrangement.spacedBy(20.dp),
                verticalArrangement = Arrangement.spacedBy(20.dp),
                modifier = Modifier.fillMaxSize().padding(
                    horizontal = 20.dp,
                    vertical = 10.dp
                )
            ) {
                // Also true until the query above has filled folderPaths, so the empty view shows
                // while loading too.
                if (folderPaths.isEmpty()) {
                    // A span of 3 matches GridCells.Fixed(3), so the empty view takes a whole row.
                    item(span = { GridItemSpan(3) }) {
                        ListEmptyView()
                    }
                } else {
                    items(folderPaths.size) { index ->
                        val item = folderPaths[index]
                        Column(
                            modifier = Modifier.Companion.fillMaxWidth().clickable {
                                // Setting the path recomposes into the else branch, whose effect
                                // fills folderMedia.
                                folderPath = item
                            },
                            verticalArrangement = Arrangement.Center,
                            horizontalAlignment = Alignment.Companion.CenterHorizontally
                        ) {
                            Image(
                                painter = painterResource(DrawableIds.ic_folder),
                                contentDescription = null,
                            )
                            Text(
                                text = item.substringAfterLast("/"),
                                color = Color.Companion.White,
                                fontSize = 14.sp
                            )
                        }
                    }
                }
            }
        } else {
            // This branch leaves composition when folderPath is cleared, so opening another folder
            // starts the effect again; clear() first drops the previous folder's tracks from the
            // remembered list.
            LaunchedEffect(Unit) {
                folderMedia.clear()
                allMedia.forEach {
                    // This is an exact string match, so only tracks whose parentDir is this folder
                    // are listed, not those in its subfolders.
                    if (it.parentDir == folderPath) {
                        folderMedia.add(it)
                    }
                }
            }
            Row(
                modifier = Modifier.Companion.fillMaxWidth().padding(horizontal = 20.dp, vertical = 10.dp),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.Companion.CenterVertically
            ) {
                // Shows the full path, whereas the grid shows only the last segment.
                Text(text = folderPath, color = Color.Companion.White)
            }
            LazyColumn(
                modifier = Modifier.Companion.fillMaxSize().padding(horizontal = 20.dp, vertical = 10.dp),
                verticalArrangement = Arrangement.spacedBy(16.dp)
            ) {
                if (folderMedia.isEmpty()) {
                    item {
                        ListEmptyView()
                    }
                } else {
                    // index is the position within folderMedia, so it identifies a track only
                    // together with the album path saved beside it.
                    itemsIndexed(folderMedia) { index, item ->
                        Row(
                            modifier = Modifier.Companion.fillMaxWidth().height(64.dp).clickable {
                                scope.launch {
                                    // The three writes run before onPlay in the same coroutine, in
                                    // the order album, history flag, index.
                                    PrefStore.getInstance().putString("sp_music_play_album", folderPath)
                                    PrefStore.getInstance().putBoolean("sp_music_play_history", false)
                                    PrefStore.getInstance().putInt("sp_music_play_index", index)
                                    onPlay()
                                }
                            },
                            horizontalArrangement = Arrangement.Start,
                            verticalAlignment = Alignment.Companion.Top
                        ) {
                            // The 64 dp square matches the row height, so the thumbnail fills the
                            // row's left edge.
                            Card(
                                modifier = Modifier.Companion.size(64.0.dp),
                                shape = RoundedCornerShape(8.0.dp)
                            ) {
                                // Falls back to the bundled default image when no thumbnail loads.
                                Image(
                                    bitmap = (context.loadThumbnail(
                                        item.uri
                                    ) ?: ImageUtils.getBitmap(DrawableIds.ic_def_music)).asImageBitmap(),
                                    contentDescription = null,
                                    modifier = Modifier.Companion.fillMaxSize(),
                                    contentScale = ContentScale.Companion.Crop
                                )
                            }
                            // fillMaxSize inside the 64 dp row gives this box the row's height, so
                            // the alignments pin the name to the top and the size and time to the
                            // bottom corners.
                            Box(
                                modifier = Modifier.Companion.fillMaxSize()
                                    .padding(start = 12.dp, top = 8.dp, bottom = 8.dp),
                                contentAlignment = Alignment.Companion.TopStart
                            ) {
                                // maxLines = 1 keeps a long name from running into the size and
                                // time line below it.
                                Text(
                                    text = item.name,
                                    modifier = Modifier.Companion.align(alignment = Alignment.Companion.TopStart),
                                    fontSize = 14.sp,
                                    color = Color.Companion.White,
                                    maxLines = 1,
                                )
                                Text(
                                    text = DateUtils.formatSize(item.size),
                                    modifier = Modifier.Companion.align(alignment = Alignment.Companion.BottomStart),
                                    fontSize = 12.sp,
                                    color = ColorTokens.secondaryText()
                                )
                                Text(
                                    text = DateUtils.formatTime(item.time),
                                    modifier = Modifier.Companion.align(alignment = Alignment.Companion.BottomEnd),
                                    fontSize = 12.sp,
                                    color = ColorTokens.secondaryText()
                                )
                            }
                        }
                    }
                }
            }
        }
    }
}
