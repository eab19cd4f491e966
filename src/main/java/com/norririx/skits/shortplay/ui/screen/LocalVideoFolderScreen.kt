/*
 * Shows the device's local videos grouped by parent folder. It starts as a three-column grid of
 * folders and, once one is picked, becomes a list of that folder's videos. A single state value,
 * selectedDir, switches between the two views, and both the on-screen back icon and the system
 * back gesture clear it before leaving the screen. One effect loads the videos once and derives
 * the distinct folder list; a second effect copies the matching videos into filteredList each time
 * the folder view enters composition. Tapping a video passes that list and the tapped position to
 * the view model, then asks the caller to navigate to the player route.
 */
package com.norririx.skits.shortplay.ui.screen

import android.content.Context
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.Image
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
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
import com.norririx.skits.shortplay.common.ext.queryVideos
import com.norririx.skits.shortplay.mobmg.StpMobEnum
import com.norririx.skits.shortplay.model.d.Media
import com.norririx.skits.shortplay.viewmodel.LocalMediaViewModel
import kotlinx.coroutines.launch
import unnamed.ColorTokens
import unnamed.DateUtils
import unnamed.LocalVideoPlayPage
import com.norririx.skits.shortplay.R.drawable as DrawableIds
import com.norririx.skits.shortplay.R.layout as LayoutIds
import com.norririx.skits.shortplay.R.string as StringIds

@Composable
fun LocalVideoFolderScreen(
    mediaViewModel: LocalMediaViewModel,
    onBack: () -> Unit = {},
    onNavigate: (String) -> Unit = {}
) {
    // Captured once so that the loading effect and each thumbnail lookup use the same Context.
    val context: Context = LocalContext.current
    // The scope is tied to this composable, so work launched from a row click is cancelled if the
    // screen leaves composition.
    val coroutineScope = rememberCoroutineScope()
    // Which of the two views is shown depends only on whether this is empty; it holds the full
    // parentDir of the chosen folder, which is what the filter compares against.
    var selectedDir by remember { mutableStateOf("") }
    // Holds every queried video for the screen's lifetime and is the source that each folder
    // selection is filtered from.
    val mediaList = remember { mutableStateListOf<Media>() }
    // Distinct parent folders, in the order they first appear in the query result.
    val dirList = remember { mutableStateListOf<String>() }
    // Refilled by the folder view's effect; it is also the list handed to the view model, so the
    // clicked index refers to positions in it.
    val filteredList = remember { mutableStateListOf<Media>() }

    // Leaves the open folder first, otherwise leaves the screen
    val backClick = {
        if (selectedDir.isEmpty()) {
            onBack()
        } else {
            selectedDir = ""
        }
    }
    Column(modifier = Modifier.fillMaxSize()) {
        // Registered while this screen is composed, so the system back gesture follows the same
        // two-step path as the on-screen back icon.
        BackHandler {
            backClick()
        }
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 20.dp, vertical = 20.dp)
                .statusBarsPadding(),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            Image(
                painterResource(id = DrawableIds.btn_return),
                contentDescription = stringResource(id = StringIds.des_back),
                modifier = Modifier.clickable {
                    backClick()
                })
            Spacer(modifier = Modifier.width(12.dp))
            Text(
                text = stringResource(id = StringIds.folder),
                color = Color.White,
                fontSize = 20.sp,
                textAlign = TextAlign.Center
            )
        }
        // Placed above both views, so it stays on screen whether the grid or the folder list is
        // showing.
        StpNativeView(
            modifier = Modifier.padding(horizontal = 10.dp, vertical = 15.dp),
            StpMobEnum.NT_MEDIA_FOLDER,
            layoutId = LayoutIds.layout_native_b
        )
        // Load all local videos and collect their distinct parent folders
        LaunchedEffect(Unit) {
            // Keyed on Unit and placed outside the branch, so the query runs once per entry to
            // this screen, not on every folder switch.
            val medias = context.queryVideos()
            mediaList.addAll(medias)
            // The contains check keeps each folder once; for example, three videos in one folder
            // and one in another give a dirList of two entries.
            medias.forEach { media ->
                if (!dirList.contains(media.parentDir)) {
                    dirList.add(media.parentDir)
                }
            }
        }
        if (selectedDir.isEmpty()) {
            LazyVerticalGrid(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(horizontal = 20.dp, vertical = 10.dp),
                verticalArrangement = Arrangement.spacedBy(20.dp),
                horizontalArrangement = Arrangement.spacedBy(20.dp),
                columns = GridCells.Fixed(3)
            ) {

                // While the query is still pending dirList is empty, so the empty view also shows
                // until loading completes.
                if (dirList.isEmpty()) {
                    // Spanning all three columns lets the empty view use the full width instead of
                    // one cell.
                    item(span = { GridItemSpan(3) }) {
                        ListEmptyView()
                    }
                } else items(dirList.size) {
                    // Read into a local so the click lambda captures this row's folder rather than
                    // the index.
                    val dir = dirList[it]
                    Column(
                        modifier = Modifier
                            .fillMaxWidth()
                            .clickable { selectedDir = dir },
                        verticalArrangement = Arrangement.Center,
                        horizontalAlignment = Alignment.CenterHorizontally
                    ) {
                        Image(painterResource(DrawableIds.ic_folder), contentDescription = null)
                        Text(
                            text = dir.substringAfterLast("/"),
                            color = Color.White,
                            fontSize = 14.sp
                        )
                    }
                }
            }
        } else {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 20.dp, vertical = 10.dp),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically
            ) {
                // Shows the full path here, unlike the grid, which shows only the last segment.
                Text(text = selectedDir, color = Color.White)
            }
            // Keep only the videos of the selected folder
            LaunchedEffect(Unit) {
                // Clearing first stops videos from a previously opened folder mixing into this
                // one.
                filteredList.clear()
                mediaList.forEach { media ->
                    if (media.parentDir == selectedDir) {
                        filteredList.add(media)
                    }
                }
            }
            LazyColumn(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(horizontal = 20.dp, vertical = 10.dp),
                verticalArrangement = Arrangement.spacedBy(16.dp)
            ) {
                // The empty view also appears if the folder has no matching videos left in
                // mediaList.
                if (filteredList.isEmpty()) {
                    item {
                        ListEmptyView()
                    }
                } else itemsIndexed(filteredList) { index, media ->
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .height(84.dp)
                            .clickable {
                                // The view model receives the list and index before navigation is
                                // requested, so that call finishes before onNavigate runs.
                                coroutineScope.launch {
                                    mediaViewModel.updateMediaList(filteredList, index)
                                    onNavigate(LocalVideoPlayPage.route)
                                }
                            },
                        horizontalArrangement = Arrangement.Start,
                        verticalAlignment = Alignment.Top
                    ) {
                        Card(
                            modifier = Modifier
                                .width(112.dp)
                                .fillMaxHeight(),
                            shape = RoundedCornerShape(16.dp)
                        ) {
                            // The thumbnail is fetched during composition for each visible row;
                            // when it yields null, the card stays blank instead of showing an
                            // image.
                            context.loadThumbnail(media.uri)?.let { bitmap ->
                                Image(
                                    bitmap = bitmap.asImageBitmap(),
                                    contentDescription = null,
                                    modifier = Modifier.fillMaxSize(),
                                    contentScale = ContentScale.Crop
                                )
                            }
                        }
                        // The weight takes the space left after the fixed 112.dp thumbnail, and
                        // the Box lets the texts below anchor to its top and bottom corners
                        // independently.
                        Box(
                            modifier = Modifier
                                .weight(1f)
                                .fillMaxHeight()
                                .padding(start = 12.dp),
                            contentAlignment = Alignment.TopStart
                        ) {
                            Column(
                                modifier = Modifier.align(Alignment.TopStart),
                                verticalArrangement = Arrangement.Top,
                                horizontalAlignment = Alignment.Start
                            ) {
                                // The two-line limit keeps long names from pushing the size text
                                // into the bottom-anchored date and resolution.
                                Text(text = media.name, color = Color.White, fontSize = 14.sp,maxLines = 2)
                                Text(
                                    text = DateUtils.formatSize(media.size),
                                    color = ColorTokens.secondaryText(),
                                    fontSize = 12.sp
                                )
                            }
                            // Aligned to the bottom start, so it sits on the same baseline as the
                            // resolution at the bottom end.
                            Text(
                                text = DateUtils.formatTime(media.time),
                                modifier = Modifier.align(Alignment.BottomStart),
                                color = ColorTokens.secondaryText(),
                                fontSize = 12.sp
                            )
                           Text(
                               text = "${media.width}*${media.height}",
                                modifier = Modifier.align(Alignment.BottomEnd),
                                color = ColorTokens.secondaryText(),
                                fontSize = 12.sp
                            )
                        }
                    }
                }
            }
        }
    }
}
