/*
 * Shows a two-tab screen: videos found on the device plus remote recommendations, and a
 * watch-history list. T2VideoScreen keeps every list in remembered Compose state. One effect
 * fetches recommendations once. A second effect reloads the device query or the history table
 * whenever the selected tab or the permission flag changes. That permission flag is written while
 * the LazyColumn is composed, from live permission checks, so a new grant re-keys the loading
 * effect and the list fills on the next pass. VideoItemView draws each row and records history
 * before it navigates to the single-play route. The small helpers render prompts, empty rows and
 * the cover placeholder.
 */
package com.norririx.skits.shortplay.ui.screen

import android.Manifest
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.Icon
import androidx.compose.material3.Tab
import androidx.compose.material3.TabRow
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.ContextCompat
import com.google.accompanist.permissions.ExperimentalPermissionsApi
import com.google.accompanist.permissions.MultiplePermissionsState
import com.google.accompanist.permissions.rememberMultiplePermissionsState
import com.norririx.skits.shortplay.R
import com.norririx.skits.shortplay.common.ext.queryVideos
import com.norririx.skits.shortplay.mobmg.StpMobEnum
import com.norririx.skits.shortplay.model.api.StpApiServer
import com.norririx.skits.shortplay.model.d.Media
import com.norririx.skits.shortplay.model.d.MediaHistoryData
import com.norririx.skits.shortplay.model.d.StpEpisodeRData
import com.norririx.skits.shortplay.model.d.StpTabData
import com.norririx.skits.shortplay.model.room.StpRoomHelp
import com.norririx.skits.shortplay.ui.nav.StpSinglePlayPage
import com.norririx.skits.shortplay.viewmodel.LocalMediaViewModel
import com.skydoves.landscapist.ImageOptions
import com.skydoves.landscapist.coil.CoilImage
import unnamed.AppConfig
import unnamed.ColorTokens
import unnamed.CryptoUtil
import com.blankj.utilcode.util.FileUtils
import unnamed.LocalVideoFolderPage
import unnamed.MorePage
import com.blankj.utilcode.util.UriUtils
import unnamed.DateUtils

/**
 * Only selectedTabIndex is rememberSaveable, so the chosen tab survives recreation. The lists and
 * flags are plain remember, so they start empty again and are refilled by the effects below.
 */
@OptIn(ExperimentalPermissionsApi::class)
@Composable
fun T2VideoScreen(
    mediaViewModel: LocalMediaViewModel,
    onNavigate: (String) -> Unit = {}
) {
    val context = LocalContext.current
    // Set to true only in the granted branch of the video tab and never reset here, so the folder
    // chip stays visible once it has appeared.
    val isFolderVisible = remember { mutableStateOf(false) }

    val selectedTabIndex = rememberSaveable {
        mutableIntStateOf(0)
    }

    // The request list depends on API level: on 34 and above it is READ_MEDIA_VIDEO plus
    // READ_MEDIA_VISUAL_USER_SELECTED, on 33 it is READ_MEDIA_VIDEO alone, and below that it is
    // READ_EXTERNAL_STORAGE.
    val permissionState = rememberMultiplePermissionsState(
        permissions = when {
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE -> listOf(
                Manifest.permission.READ_MEDIA_VIDEO,
                Manifest.permission.READ_MEDIA_VISUAL_USER_SELECTED
            )

            Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU -> listOf(Manifest.permission.READ_MEDIA_VIDEO)

            else -> listOf(Manifest.permission.READ_EXTERNAL_STORAGE)
        }
    )
    // Written during list composition, at the grant checks further down, and used as a key of the
    // loading effect, so a change in access reruns the device query.
    val isPermissionGranted = remember {
        mutableStateOf(false)
    }

    val mediaList = remember {
        mutableStateListOf<Media>()
    }

    // Holds each distinct parent directory of the queried videos. The contains check blocks
    // duplicates, and the list is never cleared, so folders from earlier queries remain.
    val folderList = remember {
        mutableStateListOf<String>()
    }
    // This is what the video tab renders. It is refilled from mediaList on each device query.
    val folderVideoList = remember {
        mutableStateListOf<Media>()
    }
    val recommendList = remember {
        mutableStateListOf<StpEpisodeRData>()
    }
    val historyList = remember {
        mutableStateListOf<MediaHistoryData>()
    }
    // Keyed on Unit, so it runs once each time the screen enters composition. The empty check
    // stops a second fetch appending duplicates while the remembered list is still alive.
    LaunchedEffect(Unit) {
        if (!AppConfig.isAdFree()) {
            if (recommendList.isEmpty()) {
                // Requests 8 episodes. The callback appends whatever list it receives to
                // recommendList.
                StpApiServer.getInstance().getEpisodes("DEF_VALUE", 8) {
                    recommendList.addAll(it)
                }
            }

        }

    }
    // Either key changing cancels the running pass and starts a new one. On the video tab with
    // permission false it returns at once and leaves the lists untouched.
    LaunchedEffect(key1 = selectedTabIndex.intValue, key2 = isPermissionGranted.value) {
        if (selectedTabIndex.intValue == 0) {
            if (!isPermissionGranted.value) {
                return@LaunchedEffect
            }
            val dataList = context.queryVideos()
            // Clearing before adding replaces the previous result, so rerunning the query does not
            // duplicate rows.
            mediaList.clear()
            mediaList.addAll(dataList)
            for (data in dataList) {
                if (!folderList.contains(data.parentDir)) {
                    folderList.add(data.parentDir)
                }
            }
            folderVideoList.clear()
            folderVideoList.addAll(mediaList)

        } else {
            // historyList is replaced only when the database returns rows. An empty result leaves
            // any entries from an earlier pass on screen.
            val dbList = StpRoomHelp.database.getVideoHistory()
            if (dbList.isNotEmpty()) {
                historyList.clear()

                for (data in dbList) {
                    // Remote entries are kept without any check. Local ones go through the
                    // permission and file-existence test below.
                    if (CryptoUtil.isRemoteUri(data.uri)) {
                        historyList.add(data)
                    } else {
                        // local entries are only listed while storage access is granted and the file is still there
                        if (isPermissionGranted.value) {
                            // An unparsable uri, or a failure converting it to a file, is caught
                            // and logged, and only that entry is dropped. The loop then goes on
                            // with the next one.
                            try {
                                val uri = Uri.parse(data.uri)
                                if (FileUtils.isFileExists(UriUtils.uri2File(uri))) {
                                    historyList.add(data)
                                }
                            } catch (e: Exception) {
                                e.printStackTrace()
                            }
                        }

                    }

                }
            }

        }
    }

    // Stacks the toolbar, the tabs, then the list (weight 1, so it takes the leftover height),
    // then the native ad at the bottom.
    Column(
        modifier = Modifier,
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        //tool bar
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(start = 20.dp, end = 20.dp, top = 10.dp, bottom = 10.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Start,
        ) {
            // Weight 1 makes the title take the free width, which pushes the folder chip and the
            // more icon to the end of the row.
            Text(
                text = androidx.compose.ui.res.stringResource(id = R.string.video),
                modifier = Modifier.weight(1f),
                color = Color.White,
                fontSize = 20.sp
            )
            if (isFolderVisible.value) {
                Row(
                    modifier = Modifier
                        .background(Color(0xFF58565D), RoundedCornerShape(50))
                        .padding(start = 16.dp, end = 16.dp, top = 5.dp, bottom = 5.dp)
                        .clickable {
                            // Navigation is requested before the analytics event is logged.
                            onNavigate(LocalVideoFolderPage.route)
                            AppConfig.logEvent("video_folder")
                        },
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.Start,
                ) {
                    Image(
                        painter = androidx.compose.ui.res.painterResource(id = R.drawable.icon_folder_normal),
                        contentDescription = null
                    )
                    Text(
                        text = androidx.compose.ui.res.stringResource(id = R.string.folder),
                        modifier = Modifier.padding(horizontal = 4.dp),
                        color = androidx.compose.ui.res.colorResource(id = R.color.yellow),
                        fontSize = 14.sp
                    )
                    Icon(
                        painter = androidx.compose.ui.res.painterResource(id = R.drawable.btn_next),
                        contentDescription = null,
                        tint = Color.White
                    )
                }
            }


            Image(
                painter = androidx.compose.ui.res.painterResource(id = R.drawable.icon_more),
                contentDescription = null,
                modifier = Modifier
                    .padding(start = 20.dp)
                    .clickable {
                        onNavigate(MorePage.route)
                    }
            )
        }

        //tabs rv
        val tabList = listOf(
            StpTabData(
                "Video",
                R.drawable.icon_t_video_normal,
                R.drawable.icon_t_video_select,
            ),
            StpTabData(
                "History",
                R.drawable.icon_t_hist_normal,
                R.drawable.icon_t_hist_select,
            )
        )

        // The indicator and divider are empty lambdas, so selection is shown only through the icon
        // swap and the content colours.
        TabRow(
            selectedTabIndex = selectedTabIndex.intValue,
            modifier = Modifier
                .fillMaxWidth()
                .padding(start = 20.dp, end = 20.dp),
            containerColor = Color.Transparent,
            indicator = {},
            divider = {}
        ) {
            // Each tab shows tabIconTRes when selected and tabIconFRes otherwise. Clicking a tab
            // writes the index, which re-keys the loading effect.
            tabList.forEachIndexed { index, data ->
                Tab(selected = index == selectedTabIndex.value,
                    onClick = { selectedTabIndex.value = index },
                    text = {
                        Text(text = data.tabName)
                    },
                    icon = {
                        Icon(
                            painter = androidx.compose.ui.res.painterResource(
                                id = if (index == selectedTabIndex.value) data.tabIconTRes else data.tabIconFRes
                            ),
                            contentDescription = null
                        )
                    },
                    selectedContentColor = ColorTokens.accent(),
                    unselectedContentColor = ColorTokens.secondaryText())
            }
        }


        //list view part
        LazyColumn(
            modifier = Modifier
                .weight(1f)
                .padding(start = 20.dp, end = 20.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp)
        ) {

            if (selectedTabIndex.intValue == 0) {
                // Access counts as granted when every requested permission is held, or when
                // READ_MEDIA_VIDEO is held on API 33 and above, or when the user-selected
                // permission is held. For example, on API 34 with only the user-selected grant,
                // allPermissionsGranted is false but the last check passes.
                if (permissionState.allPermissionsGranted || (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
                            ContextCompat.checkSelfPermission(
                                context, Manifest.permission.READ_MEDIA_VIDEO
                            ) == PackageManager.PERMISSION_GRANTED) || ContextCompat.checkSelfPermission(
                        context, Manifest.permission.READ_MEDIA_VISUAL_USER_SELECTED
                    ) == PackageManager.PERMISSION_GRANTED
                ) {
                    // This state write happens during composition. When the value changes, the
                    // effect keyed on it reruns and loads the device videos.
                    isPermissionGranted.value = true
                    // only partial (user selected) media access; full video access grants the
                    // user-selected permission too
                    if (ContextCompat.checkSelfPermission(
                            context, Manifest.permission.READ_MEDIA_VISUAL_USER_SELECTED
                        ) == PackageManager.PERMISSION_GRANTED && ContextCompat.checkSelfPermission(
                            context, Manifest.permission.READ_MEDIA_VIDEO
                        ) != PackageManager.PERMISSION_GRANTED
                    ) {
                        // Adds the partial-access banner as the first row, above recommendations
                        // and local videos.
                        item {
                            renderPartialAccessPrompt(
                                permissionState,
                            )
                        }
                    }
                    isFolderVisible.value = true


                } else {
                    // Clearing the flag keeps local rows hidden and shows the request prompt
                    // instead.
                    isPermissionGranted.value = false
                    item {
                        renderPermissionPrompt(
                            permissionState,
                        )
                    }
                    //device permission prompt
                }

                // Recommendations come after any prompt row and before local videos. They are
                // skipped entirely in ad-free mode.
                if (!AppConfig.isAdFree()) {
                    itemsIndexed(recommendList) { _, it ->
                        VideoItemView(
                            mediaViewModel,
                            it.episodeId,
                            it.coverUrl,
                            it.videoUrl,
                            it.title,
                            onNavigate = onNavigate
                        )
                    }
                }


                // The empty row appears only when both local videos and recommendations are empty.
                // With recommendations present and no local files, only the recommendations show.
                if (isPermissionGranted.value) {
                    //real data part
                    if (folderVideoList.isEmpty() && recommendList.isEmpty()) {
                        item {
                            renderEmptyItem()
                        }
                    } else {
                        // Arguments are positional: the id, no cover, the file's uri as the playable
                        // location and its name as the display label.
                        itemsIndexed(folderVideoList) { _, it ->
                            VideoItemView(
                                mediaViewModel,
                                it.id.toString(),
                                "",
                                it.fileLocation,
                                it.name,
                                it.time,
                                it.width,
                                it.height,
                                onNavigate = onNavigate
                            )
                        }
                    }
                }
            } else {
                //history data part
                if (historyList.isEmpty()) {
                    item {
                        renderHistoryEmptyItem()
                    }
                } else {
                    // History rows pass no name, cover, duration or size, so each row labels
                    // itself from the uri's file name and uses the uri as its cover source.
                    itemsIndexed(historyList) { _, it ->
                        VideoItemView(
                            mediaViewModel, it.historyId, "", it.uri, onNavigate = onNavigate
                        )
                    }
                }
            }
        }


        // Shown in a fixed slot under the weighted list, so it never scrolls with the rows.
        if (!AppConfig.isAdFree()) {
            StpNativeView(
                modifier = Modifier.padding(start = 10.dp, end = 10.dp, top = 15.dp, bottom = 15.dp),
                mobEnum = StpMobEnum.NT_VIDEO
            )
        }

    }

}

/**
 * One 84dp row. A click first saves a history entry with the id and location through the view
 * model, then navigates to the single-play route built from the same location. Every caller in
 * this screen passes a location.
 */
@Composable
fun VideoItemView(
    model: LocalMediaViewModel,
    id: String,
    coverUrl: String,
    location: String,
    name: String = "",
    duration: Long = 0, w: Int = 0, h: Int = 0, onNavigate: (String) -> Unit
) {

    Row(modifier = Modifier
        .fillMaxWidth()
        .height(84.dp)
        .clickable {
            model.saveVideoHistory(id, location)

            onNavigate(
                StpSinglePlayPage.buildRoute(
                    location
                )
            )
        }, verticalAlignment = Alignment.Top, horizontalArrangement = Arrangement.Start
    ) {
        // The cover card is 112dp wide and as tall as the row.
        Card(
            modifier = Modifier
                .fillMaxHeight()
                .width(112.dp), shape = RoundedCornerShape(16.dp)
        ) {

            // The cover prefers the cover url, then the playable location. A failed load shows the
            // placeholder, and an empty source leaves the card blank.
            var cover = coverUrl
            if (cover.isEmpty()) {
                cover = location
            }
            if (cover.isNotEmpty()) {
                CoilImage(
                    imageModel = { cover },
                    modifier = Modifier.fillMaxSize(),
                    imageOptions = ImageOptions(
                        contentScale = ContentScale.Crop
                    ),
                    failure = {
                        renderCoverPlaceholder()
                    }
                )
            }

        }

        Box(
            modifier = Modifier
                .fillMaxHeight()
                .weight(1f)
                .padding(start = 12.dp), contentAlignment = Alignment.TopStart
        ) {

            // Uses name when it is non-empty, else the file name taken from location. When both
            // are empty, no title text is drawn.
            var label = name

            if (name.isNotEmpty()) {
                label = name
            } else {
                label = CryptoUtil.fileNameOf(location)
            }
            if (label.isNotEmpty()) {
                Text(
                    text = label,
                    modifier = Modifier.align(Alignment.TopStart),
                    color = Color.White,
                    fontSize = 14.sp,
                    maxLines = 2
                )
            }

            // Duration text is drawn only when the duration is positive and the formatted string
            // is non-empty. Local videos pass their time; history and recommendations use the
            // default 0.
            if (duration > 0) {
                val dText = DateUtils.formatTime(duration)
                if (dText.isNotEmpty()) {
                    Text(
                        text = dText,
                        modifier = Modifier.align(Alignment.BottomStart),
                        color = ColorTokens.secondaryText(),
                        fontSize = 12.sp
                    )
                }

            }

            // Drawn only when both sizes are non-zero. For example, w = 1920 and h = 1080 prints
            // "1920*1080" at the bottom-end corner.
            if (w != 0 && h != 0) {
                Text(
                    text = "$w*$h",
                    modifier = Modifier.align(Alignment.BottomEnd),
                    color = ColorTokens.secondaryText(),
                    fontSize = 12.sp
                )
            }
        }
    }
}

/**
 * The callback given to PermissionPromptItem launches the system dialog for the full list chosen
 * by API level. The result is invoked with this item scope to draw the row.
 */
@OptIn(ExperimentalPermissionsApi::class)
@Composable
private fun LazyItemScope.renderPermissionPrompt(permissionState: MultiplePermissionsState) {
    PermissionPromptItem { permissionState.launchMultiplePermissionRequest() }(this)
}

/** The banner under a partial (user-selected) grant; Manage asks again for full access. */
@OptIn(ExperimentalPermissionsApi::class)
@Composable
private fun renderPartialAccessPrompt(permissionState: MultiplePermissionsState) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .background(ColorTokens.cardBackground(), RoundedCornerShape(16.dp))
            .padding(horizontal = 16.dp, vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text(
            text = "You've given access to a select number of videos.",
            modifier = Modifier.weight(1f),
            color = Color.White,
            fontSize = 12.sp
        )
        // Launches the request for the full permission list again, so the user can widen the
        // grant.
        Button(
            onClick = { permissionState.launchMultiplePermissionRequest() },
            content = T2VideoScreenLambdas.manageButtonContent
        )
    }
}

/**
 * Both empty-row helpers pass the current LazyItemScope to shared lambdas rather than building
 * their content here.
 */
@Composable
private fun LazyItemScope.renderEmptyItem() = T2VideoScreenLambdas.emptyVideoItem(this)

@Composable
private fun LazyItemScope.renderHistoryEmptyItem() = T2VideoScreenLambdas.emptyHistoryItem(this)

/**
 * Fills the card and scales the logo with Inside, so it is shown at full size or smaller, centred,
 * and never cropped.
 */
@Composable
private fun renderCoverPlaceholder() {
    Image(
        painter = androidx.compose.ui.res.painterResource(id = R.drawable.logo_video_p),
        contentDescription = null,
        modifier = Modifier.fillMaxSize(),
        contentScale = ContentScale.Inside
    )
}
