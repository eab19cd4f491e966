/*
 * Builds the music tab screen in Compose: a header with a folder shortcut and a more button, a
 * two-tab row, a permission gate and a track list, with a native ad below unless the app is
 * ad-free. The tab index is held in saveable state and keys a LaunchedEffect that loads audio into
 * a remembered list once and refills the shown list from it, with either every track or one per
 * parent directory. Header buttons leave the screen only through onItemClick with a route object,
 * while a tap on a track goes straight to MediaUtils.startPlayer. StpT4MusicItem draws each row
 * and reports taps back through its two callbacks. The folder chip in the header appears only
 * after the list branch has been composed, because that branch sets isFolderRowShown.
 */
package com.norririx.skits.shortplay.ui.screen

import android.content.pm.PackageManager
import android.os.Build
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.Tab
import androidx.compose.material3.TabRow
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.material3.Card
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.TileMode
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.ContextCompat
import com.google.accompanist.permissions.ExperimentalPermissionsApi
import com.google.accompanist.permissions.rememberMultiplePermissionsState
import com.norririx.skits.shortplay.common.ext.loadThumbnail
import com.norririx.skits.shortplay.common.ext.queryAudios
import com.norririx.skits.shortplay.mobmg.StpMobEnum
import com.norririx.skits.shortplay.model.d.Media
import com.norririx.skits.shortplay.model.d.StpTabData
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import unnamed.AppConfig
import com.norririx.skits.shortplay.R.color as ColorIds
import unnamed.ColorTokens
import com.norririx.skits.shortplay.R.drawable as DrawableIds
import unnamed.LocalMusicFolderPage
import unnamed.DateUtils
import com.blankj.utilcode.util.ImageUtils
import unnamed.MorePage
import com.norririx.skits.shortplay.R.string as StringIds

/**
 * Hosts the whole screen. onItemClick receives LocalMusicFolderPage.route or MorePage.route and
 * defaults to a no-op, so a caller that passes nothing gets header buttons that do nothing.
 */
@OptIn(ExperimentalPermissionsApi::class)
@Composable
fun T4MusicScreen(onItemClick: (Any) -> Unit = {}) {
    // Plain remember, not rememberSaveable: after a configuration change it starts false again,
    // and the folder chip stays hidden until the list branch sets it back to true.
    var isFolderRowShown by remember {
        mutableStateOf(false)
    }
    // Saved across recreation, so the chosen tab survives rotation. Index 0 shows all tracks and
    // index 1 the per-folder list.
    var selectedTabIndex by rememberSaveable { mutableIntStateOf(0) }
    // Rebuilt on every recomposition. Its order fixes the indices, so entry 0 must stay the
    // all-tracks tab to match the index checks in the LaunchedEffect.
    val tabs = listOf(
        StpTabData("Music", DrawableIds.icon_t_music_normal, DrawableIds.icon_t_music_select),
        StpTabData(
            "Playlist",
            DrawableIds.icon_t_playlist_norml,
            DrawableIds.icon_t_playlist_select
        ),
    )
    // Used for the permission checks, the audio query and starting the player.
    val context = LocalContext.current
    // Permissions depend on the API level. API 33+ asks for READ_MEDIA_AUDIO only, so granting it
    // shows the list at once. Older releases ask for READ_EXTERNAL_STORAGE.
    val permissionList = when {
        Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU -> {
            listOf(android.Manifest.permission.READ_MEDIA_AUDIO)
        }

        else -> {
            listOf(android.Manifest.permission.READ_EXTERNAL_STORAGE)
        }
    }
    Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        // The header row: the title takes the free width through weight(1f), so the chip and the
        // more icon sit at the right edge.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 20.dp, vertical = 10.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Text(
                text = stringResource(id = StringIds.music),
                modifier = Modifier.weight(1f),
                color = Color.White,
                fontSize = 20.sp
            )
            // The chip is hidden until the list branch below has run at least once in this
            // composition.
            if (isFolderRowShown) {
                Row(
                    modifier = Modifier
                        .background(Color(0xFF58565D), RoundedCornerShape(50))
                        .padding(horizontal = 16.dp, vertical = 5.dp)
                        .clickable {
                            // Navigates to the folder page through the caller, then logs the
                            // "music_play" event.
                            onItemClick(LocalMusicFolderPage.route)
                            AppConfig.logEvent("music_play")
                        },
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Image(
                        painter = painterResource(id = DrawableIds.icon_folder_normal),
                        contentDescription = null
                    )
                    Text(
                        text = stringResource(id = StringIds.folder),
                        modifier = Modifier.padding(horizontal = 4.dp),
                        color = colorResource(id = ColorIds.yellow),
                        fontSize = 14.sp
                    )
                    Icon(
                        painter = painterResource(id = DrawableIds.btn_next),
                        contentDescription = null,
                        tint = Color.White
                    )
                }
            }
            // The more icon routes to MorePage.route through onItemClick and logs nothing.
            Image(painter = painterResource(id = DrawableIds.icon_more),
                contentDescription = null,
                modifier = Modifier
                    .padding(start = 20.dp)
                    .clickable {
                        onItemClick(MorePage.route)
                    })
        }
        // The empty indicator lambda removes the selection underline. The divider draws a 2dp line
        // whose gradient starts transparent at the left.
        TabRow(
            selectedTabIndex = selectedTabIndex,
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 20.dp),
            containerColor = Color.Transparent,
            indicator = { },
            divider = {
                Spacer(
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(2.dp)
                        .background(
                            Brush.horizontalGradient(
                                listOf(
                                    Color.Transparent,
                                    ColorTokens.gradientStart(),
                                    ColorTokens.gradientEnd()
                                )
                            )
                        )
                )
            }
        ) {
            // The selected tab draws its T icon, the others their F icon.
            tabs.forEachIndexed { index, info ->
                Tab(
                    selected = index == selectedTabIndex,
                    onClick = {
                        selectedTabIndex = index
                    },
                    text = {
                        Box(
                            modifier = Modifier
                                .background(
                                    brush = Brush.horizontalGradient(
                                        listOf(
                                            ColorTokens.gradientStart(),
                                            ColorTokens.gradientEnd()
                                        )
                                    ), shape = RoundedCornerShape(4.dp)
                                )
                                .padding(horizontal = 8.dp, vertical = 4.dp)
                        ) {
                            // The tab label is drawn white in a gradient pill, so
                            // selectedContentColor and unselectedContentColor do not change its
                            // colour.
                            Text(
                                text = info.tabName,
                                color = Color.White,
                                fontFamily = FontFamily.Default,
                                fontSize = 10.sp
                            )
                        }
                    },
                    icon = {
                        Image(
                            painter = painterResource(
                                id = if (index == selectedTabIndex) info.tabIconTRes else info.tabIconFRes
                            ), contentDescription = null
                        )
                    },
                    selectedContentColor = ColorTokens.tabSelected(),
                    unselectedContentColor = ColorTokens.tabUnselected()
                )
            }
        }

        //权限
        val multiplePermissionState = rememberMultiplePermissionsState(permissions = permissionList)
        // weight(1f) gives this box the height left between the tab row and the ad, so the list
        // scrolls inside it and does not push the ad off screen.
        Box(modifier = Modifier.weight(1f), contentAlignment = Alignment.TopStart) {
            // The prompt shows only when all three checks fail: the Accompanist state is not fully
            // granted, READ_MEDIA_AUDIO is not granted (tested only on API 33+), and
            // READ_MEDIA_VISUAL_USER_SELECTED is not granted. For example, on API 34 with only
            // partial access granted, the third check is false, so the list branch is taken.
            if (multiplePermissionState.allPermissionsGranted.not() &&
                (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU ||
                        ContextCompat.checkSelfPermission(
                            context, android.Manifest.permission.READ_MEDIA_AUDIO
                        ) != PackageManager.PERMISSION_GRANTED) &&
                ContextCompat.checkSelfPermission(
                    context, android.Manifest.permission.READ_MEDIA_VISUAL_USER_SELECTED
                ) != PackageManager.PERMISSION_GRANTED
            ) {
                // The permission card: logo, explanation text and an Allow button, inset 20dp from
                // the box and padded inside.
                Column(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(20.dp)
                        .background(Color(0xFF302E3A), RoundedCornerShape(16.dp))
                        .padding(horizontal = 40.dp, vertical = 20.dp),
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    Image(
                        painterResource(id = DrawableIds.logo_video_p),
                        null
                    )
                    Text(
                        text = stringResource(id = StringIds.permissions_tips),
                        modifier = Modifier.padding(vertical = 16.dp),
                        color = Color.White,
                        fontSize = 14.sp
                    )
                    // The Allow button requests permissionList through the launcher. The result
                    // updates multiplePermissionState, which recomposes this box and can switch it
                    // to the list.
                    Box(
                        modifier = Modifier
                            .fillMaxWidth()
                            .background(
                                brush = Brush.Companion.horizontalGradient(
                                    listOf(ColorTokens.gradientStart(), ColorTokens.gradientEnd()),
                                    tileMode = TileMode.Clamp
                                ),
                                shape = RoundedCornerShape(50)
                            )
                            .padding(10.dp)
                            .clickable { multiplePermissionState.launchMultiplePermissionRequest() },
                        contentAlignment = Alignment.Center
                    ) {
                        Text(
                            text = stringResource(id = StringIds.allow),
                            color = Color.White,
                            fontSize = 20.sp
                        )
                    }
                }
            } else {
                // The partial-access banner needs API 34+ and a granted
                // READ_MEDIA_VISUAL_USER_SELECTED. Its button requests the same permission list
                // again.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE && ContextCompat.checkSelfPermission(
                        context,
                        android.Manifest.permission.READ_MEDIA_VISUAL_USER_SELECTED
                    ) == PackageManager.PERMISSION_GRANTED
                ) {
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(horizontal = 20.dp, vertical = 10.dp)
                            .background(
                                ColorTokens.cardBackground(),
                                RoundedCornerShape(16.dp)
                            )
                            .padding(horizontal = 16.dp, vertical = 12.dp),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        Text(
                            text = "You've given access to a select number of audio.",
                            modifier = Modifier.weight(1f),
                            color = Color.White,
                            fontSize = 12.sp
                        )
                        Button(onClick = { multiplePermissionState.launchMultiplePermissionRequest() }) {
                            Text(text = "Share more audio")
                        }
                    }
                }
                // Written during composition of the list branch. Nothing here sets it back to
                // false.
                isFolderRowShown = true
                // allMusics keeps the whole query result across tab changes, so the query runs
                // only while the list is empty. An empty result therefore repeats the query on the
                // next tab change.
                val allMusics = remember { mutableStateListOf<Media>() }
                // folders collects each distinct parentDir in first-seen order. For directories A,
                // A, B it ends as [A, B].
                val folders = remember { mutableStateListOf<String>() }
                // showMusics is what the LazyColumn draws. Each run of the effect clears it and
                // fills it again.
                val showMusics = remember { mutableStateListOf<Media>() }
                // Keyed on selectedTabIndex, so it runs on first composition and again on each tab
                // change, cancelling any run still in progress.
                LaunchedEffect(selectedTabIndex) {
                    if (allMusics.isEmpty()) {
                        val list = context.queryAudios()
                        allMusics.addAll(list)
                        list.forEach {
                            // contains is a linear scan, so this dedupe costs time in proportion
                            // to tracks times folders.
                            if (folders.contains(it.parentDir).not()) {
                                folders.add(it.parentDir)
                            }
                        }
                    }
                    // For tab 0 the clear and refill happen with no suspension between them. For
                    // tab 1 the withContext call suspends, so a frame can show No Data before the
                    // folder list arrives.
                    showMusics.clear()
                    if (selectedTabIndex == 0) {
                        showMusics.addAll(allMusics)
                    } else {
                        // The folder tab keeps the first track met for each parentDir. For tracks
                        // in folders A, A, B, A it shows the first A track and the B track. The
                        // scan runs in this effect, so a tab change cancels it, and its result is
                        // added on the main thread.
                        showMusics.addAll(withContext(Dispatchers.IO) { allMusics.distinctBy { it.parentDir } })
                    }
                }
                LazyColumn(
                    modifier = Modifier
                        .fillMaxSize()
                        .padding(horizontal = 20.dp, vertical = 10.dp),
                    verticalArrangement = Arrangement.spacedBy(16.dp),
                ) {
                    // Also shown before the first query finishes and while the folder scan for tab
                    // 1 is still running.
                    if (showMusics.isEmpty()) {
                        item {
                            Text(text = "No Data", color = Color.White)
                        }
                    } else {
                        // A tap opens the player on the tapped item, with that item's folder as the
                        // queue (the player rebuilds it from the media store). indexOf
                        // returns the first equal element, so equal entries start at the first
                        // match. The option menu only sets isEdit on the item and logs an event.
                        itemsIndexed(showMusics) { _, media ->
                            StpT4MusicItem(
                                source = media,
                                onClick = { info ->
                                    MediaUtils.startPlayer(
                                        context,
                                        MediaUtils.getAudiosList(showMusics),
                                        showMusics.indexOf(info)
                                    )
                                    AppConfig.logEvent("music_click")
                                },
                                onOptionClick = { data, _ ->
                                    data.isEdit = true
                                    AppConfig.logEvent("music_operate_menu")
                                }
                            )
                        }
                    }
                }
            }
        }
        // The ad slot sits below the content. It is skipped entirely when the app reports ad-free.
        if (AppConfig.isAdFree().not()) {
            StpNativeView(
                Modifier.padding(horizontal = 10.dp, vertical = 15.dp),
                StpMobEnum.NT_MUSIC
            )
        }
    }
}

/** One track row: album art (or the default cover), name, size, duration and an option button. */
@Composable
fun StpT4MusicItem(source: Media, onClick: (Media) -> Unit, onOptionClick: (Media, Int) -> Unit) {
    // Used by loadThumbnail on every composition of the row.
    val context = LocalContext.current
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(64.dp)
            .clickable { onClick(source) },
        verticalAlignment = Alignment.CenterVertically
    ) {
        // A 64dp square art card. ContentScale.Crop fills it and trims the longer side of the
        // bitmap.
        Card(modifier = Modifier.size(64.dp), shape = RoundedCornerShape(8.dp)) {
            // loadThumbnail runs during composition each time the row recomposes. A null result
            // falls back to the bundled ic_def_music bitmap.
            Image(
                bitmap = (context.loadThumbnail(source.uri)
                    ?: ImageUtils.getBitmap(DrawableIds.ic_def_music)).asImageBitmap(),
                contentDescription = null,
                modifier = Modifier.fillMaxSize(),
                contentScale = ContentScale.Crop
            )
        }
        // weight(1f) gives the text block all the width left between the 64dp art and the option
        // icon. The 8dp top and bottom padding leaves 48dp for the name above and the size and
        // duration below.
        Box(
            modifier = Modifier
                .weight(1f)
                .height(64.dp)
                .padding(start = 12.dp, top = 8.dp, bottom = 8.dp)
        ) {
            Text(
                text = source.name,
                modifier = Modifier.align(Alignment.TopStart),
                color = Color.White,
                fontSize = 14.sp,
                maxLines = 1
            )
            // The formatted file size sits at the bottom left, under the name.
            Text(
                text = DateUtils.formatSize(source.size),
                modifier = Modifier.align(Alignment.BottomStart),
                color = ColorTokens.secondaryText(),
                fontSize = 12.sp
            )
            // The formatted time value sits at the bottom right, opposite the size.
            Text(
                text = DateUtils.formatTime(source.time),
                modifier = Modifier.align(Alignment.BottomEnd),
                color = ColorTokens.secondaryText(),
                fontSize = 12.sp
            )
        }
        // The option button passes the row's Media and always 0 as the Int argument.
        Image(
            painter = painterResource(id = DrawableIds.icon_more),
            contentDescription = null,
            modifier = Modifier
                .padding(start = 12.dp)
                .clickable { onOptionClick(source, 0) }
        )
    }
}
