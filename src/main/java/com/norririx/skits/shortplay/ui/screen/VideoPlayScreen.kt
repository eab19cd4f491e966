/*
 * Plays an album's episodes one at a time in a full-screen player, and gates episodes past the
 * fifth behind a reward ad, an interstitial countdown or a 20-coin unlock. currentSort, the
 * 1-based episode number, drives the screen. Each change picks an entry from a once-fetched
 * episode list as currentEpisode, which swaps the player's media and restarts an effect that marks
 * the episode unlocked, loads its collected flag and writes the album's watch history. An episode
 * ending, or a tap on a number in the 20-per-page grid, either sets currentSort directly or, for a
 * locked target, stores it in lockedEpisode and its sort in currentFocusSort until the unlock UI
 * switches to it or drops it. Several state holders exist both as objects and as delegated vars,
 * so that runRewardCountdown and RewardAdLaunchAction can write them.
 */
package com.norririx.skits.shortplay.ui.screen

import android.content.Intent
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeContentPadding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.wrapContentSize
import androidx.compose.foundation.pager.VerticalPager
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.paint
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.TileMode
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.media3.common.Player
import androidx.media3.exoplayer.analytics.AnalyticsListener
import com.blankj.utilcode.util.NetworkUtils
import com.norririx.skits.shortplay.mobmg.StpMgRwInterMob
import com.norririx.skits.shortplay.mobmg.StpMgRwMob
import com.norririx.skits.shortplay.model.api.StpApiServer
import com.norririx.skits.shortplay.model.d.StpAlbumsRData
import com.norririx.skits.shortplay.model.d.StpEpisodeRData
import com.norririx.skits.shortplay.model.d.StpUnLockData
import com.norririx.skits.shortplay.model.room.StpRoomHelp
import com.norririx.skits.shortplay.viewmodel.StpUserViewModel
import io.sanghun.compose.video.RepeatMode
import io.sanghun.compose.video.ResizeMode
import io.sanghun.compose.video.VideoPlayer
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import com.blankj.utilcode.util.ActivityUtils
import unnamed.ColorTokens
import com.norririx.skits.shortplay.R.drawable as DrawableIds
import unnamed.AppConfig
import unnamed.PrefStore
import unnamed.CoinsPage
import com.norririx.skits.shortplay.R.string as StringIds
import android.net.Uri
import io.sanghun.compose.video.uri.VideoPlayerMediaItem
import io.sanghun.compose.video.controller.VideoPlayerControllerConfig

/**
 * Opens at episode startSort of album albumId. albumName and coverUrl go only into the history
 * record, and totalSort is both the count requested from the server and the size of the episode
 * grid. lastWatchTime is a player position in milliseconds, applied only to the opening episode.
 * onBack receives backNeedsAd from back presses, or false from the network-error and recommend
 * dialogs. onNavigate receives a route string.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun VideoPlayScreen(
    albumId: String = "",
    albumName: String = "",
    coverUrl: String = "",
    startSort: Int = 1,
    totalSort: Int = 20,
    lastWatchTime: Long = 0L,
    onBack: (Boolean) -> Unit = {},
    onNavigate: (String) -> Unit = {}
) {
    // Captured during composition for the ad loaders, which are called from click handlers and
    // composition alike.
    val context = LocalContext.current
    // True while FirstRecommendDialog is shown in place of leaving the screen.
    var showDialog by remember { mutableStateOf(false) }
    // Passed to onBack by back presses. It turns false only in the recommend dialog's leave
    // action, which itself calls onBack(false).
    var backNeedsAd by remember { mutableStateOf(true) }
    // Set when the device reports no connection at a sort change. It shows DialogNetworkError,
    // whose action leaves with onBack(false).
    var isNetworkError by remember { mutableStateOf(false) }
    // System back and the on-screen back arrow share this rule. PrefStore's default of true means
    // an unset flag counts as a first back, so the recommend dialog appears instead of onBack.
    // This screen only reads the flag.
    BackHandler {
        if (PrefStore.getInstance().getBoolean("sp_first_back_play", true)) {
            showDialog = true
        } else {
            onBack(backNeedsAd)
        }
    }
    // Later children draw over earlier ones, so the top bar and the side buttons sit over the
    // video.
    Box(Modifier.fillMaxSize()) {
        // Null until the episode list arrives and holds an entry for currentSort. While it is
        // null, no player, title or collect button is shown.
        var currentEpisode by remember { mutableStateOf<StpEpisodeRData?>(null) }
        // Filled once from the server. The entry for sort n is read at index n - 1, so the code
        // relies on the list being in sort order starting at 1.
        val episodeList = remember { mutableStateListOf<StpEpisodeRData>() }
        // Ids of episodes that need no unlock. It is seeded from the database and extended
        // whenever an episode becomes current, which keeps checkEpisodeUnlockRequired in step with
        // the stored unlocks.
        val unlockedEpisodeIds = remember { mutableStateListOf<String>() }
        // Kept as a state object so runRewardCountdown and RewardAdLaunchAction can set the sort.
        // currentSort is the delegated view of the same value, and writing either one restarts the
        // effect keyed on currentSort.
        val chapterIndex = remember { mutableIntStateOf(startSort) }
        var currentSort by chapterIndex
        var isCollectState by remember { mutableStateOf(false) }
        var showEpisodeSheet by remember { mutableStateOf(false) }
        // Sort of the episode waiting for an unlock. The coin unlock paths copy it into
        // currentSort on success.
        val pageCounter = remember { mutableIntStateOf(startSort) }
        var currentFocusSort by pageCounter
        // Non-null while an episode waits for an unlock, which shows the unlock dialog or sheet.
        // Clearing it closes them.
        val episodeState = remember { mutableStateOf<StpEpisodeRData?>(null) }
        var lockedEpisode by episodeState
        // Raised when a coin unlock fails, and shows DialogUnlockFailed.
        var showUnlockFailed by remember { mutableStateOf(false) }
        // Chooses the unlock UI for lockedEpisode. True gives the countdown dialog, which the end
        // of an episode sets up; false gives the sheet, which grid picks lead to.
        val rewardFlagState = remember { mutableStateOf(false) }
        var showInterAd by rewardFlagState
        // The album record of the current episode, rewritten with each position the player reports
        var albumRecord by remember { mutableStateOf<StpAlbumsRData?>(null) }
        if (isNetworkError) {
            DialogNetworkError { onBack(false) }
        }
        val coroutineScope = rememberCoroutineScope()
        // Runs on entry and again on each sort change.
        LaunchedEffect(currentSort) {
            // The no-network view is shown, but the fetch below is still attempted. Nothing on
            // this screen clears isNetworkError.
            if (!NetworkUtils.isConnected()) {
                isNetworkError = true
            }
            // Zero-based position of the sort: sort 1 reads index 0.
            val sortIndex = currentSort - 1
            // The list is fetched only while it is empty, so later sort changes index the cached
            // list. If the list holds fewer entries than the sort, currentEpisode is left as it
            // was. If a fetch returns nothing, the next sort change fetches again.
            if (episodeList.isEmpty()) {
                StpApiServer.getInstance().getEpisodes(albumId, totalSort) { episodes ->
                    episodeList.addAll(episodes)
                    if (sortIndex < episodeList.size) {
                        currentEpisode = episodeList[currentSort - 1]
                    }
                }
            } else if (sortIndex < episodeList.size) {
                currentEpisode = episodeList[currentSort - 1]
            }
        }
        // Loads stored unlocks once per entry into the screen. Being a snapshot list, it makes the
        // lock checks recompose as it grows.
        LaunchedEffect(Unit) {
            unlockedEpisodeIds.addAll(
                StpRoomHelp.database
                    .getUnlockedEpisodeIds(albumId)
            )
        }
        // Keyed on the episode id, so a switch cancels the previous run, including its pending
        // delay below. An episode left within 20 seconds adds nothing to the watch count.
        currentEpisode?.let { episode ->
            LaunchedEffect(episode.episodeId) {
                // The collected flag is true when the database holds a liked entry for this
                // episode, and it seeds the collect button.
                val likedEpisode = StpRoomHelp.database.findLikedEpisode(episode.episodeId)
                isCollectState = likedEpisode != null
                // Any episode that becomes current is recorded as unlocked, in memory and in the
                // database with the current time, so returning to it later needs no unlock. The
                // contains check keeps duplicates out of both.
                if (!unlockedEpisodeIds.contains(episode.episodeId)) {
                    unlockedEpisodeIds.add(episode.episodeId)
                    StpRoomHelp.database.insertUnlocks(
                        StpUnLockData(
                            episode.episodeId,
                            episode.albumId,
                            System.currentTimeMillis()
                        )
                    )
                }
                // Each episode change rewrites the album record with the current sort, at
                // lastWatchTime for the episode the screen opened at and at 0 for the others.
                val newAlbum = StpAlbumsRData(
                    albumId = albumId,
                    title = albumName,
                    coverUrl = coverUrl,
                    totalEpisode = totalSort,
                    playEpisode = currentSort,
                    playSeek = if (currentSort == startSort) lastWatchTime else 0L,
                    saveTime = System.currentTimeMillis()
                )
                // Stored before the insert, so the player's position reports, which copy this
                // record, carry the new sort. Until this line has run, albumRecord is null and
                // those reports write nothing.
                albumRecord = newAlbum
                StpRoomHelp.database.insertAlbumsHistory(newAlbum)
                // Count the chapter as watched after 20 seconds of playback
                delay(20000L)
                // Read and increment of a preference counter. A missing value starts at 0, so the
                // first counted episode stores 1.
                val watchedChapters = PrefStore.getInstance().getInt("sp_task_watch_chapter_count", 0)
                PrefStore.getInstance().putInt("sp_task_watch_chapter_count", watchedChapters + 1)
            }
            // Composed only while currentEpisode is set. Its single network item is the episode's
            // videoUrl, so each switch hands the player a new media list, which plays on its own
            // because autoPlay is set.
            VideoPlayer(
                modifier = Modifier
                    .fillMaxSize()
                    .align(Alignment.Center)
                    .navigationBarsPadding(),
                mediaItems = listOf(
                    VideoPlayerMediaItem.NetworkMediaItem(
                        episode.videoUrl
                    )
                ),
                handleLifecycle = true,
                autoPlay = true,
                usePlayerController = true,
                controllerConfig = VideoPlayerControllerConfig(
                    false, false, true, false, false, false,
                    false, false, false, false, 2000, false
                ),
                repeatMode = RepeatMode.NONE,
                resizeMode = ResizeMode.FILL,
                volume = 0.5f,
                onCurrentTimeChanged = { seek ->
                    albumRecord?.let { coroutineScope.launch { StpRoomHelp.database.insertAlbumsHistory(it.copy(playSeek = seek)) } }
                },
                enablePip = false,
                handleAudioFocus = true,
                playerInstance = {
                    // The episode the screen opens at starts at lastWatchTime once it is ready
                    var resumeSeek = lastWatchTime
                    addAnalyticsListener(object : AnalyticsListener {
                        override fun onPlaybackStateChanged(
                            eventTime: AnalyticsListener.EventTime,
                            state: Int
                        ) {
                            // resumeSeek is cleared after the first seek, so later READY states,
                            // such as after rebuffering, do not jump back. With lastWatchTime
                            // 15000, the first READY seeks to 15 s and the value becomes 0.
                            if (state == Player.STATE_READY && resumeSeek > 0L) {
                                seekTo(resumeSeek)
                                resumeSeek = 0L
                            }
                            // Otherwise only the end of playback matters. RepeatMode.NONE lets the
                            // player reach STATE_ENDED instead of looping.
                            if (state != Player.STATE_ENDED) return
                            // Move on to the next episode, asking for an unlock when it is locked
                            coroutineScope.launch {
                                // Sorts are 1-based, so the index equal to the current sort (read
                                // from state: the player keeps this listener across episodes)
                                // holds the next episode: finishing sort 3 reads index 3,
                                // which is sort 4. After the last loaded episode this is null and
                                // playback simply stops.
                                val next = episodeList.getOrNull(currentSort) ?: return@launch
                                // A locked next episode goes to the countdown dialog, because
                                // showInterAd is set together with lockedEpisode. An unlocked one
                                // becomes current at once. Example: finishing sort 5 while sort 6
                                // is not unlocked stores 6 in currentFocusSort.
                                if (checkEpisodeUnlockRequired(next, unlockedEpisodeIds)) {
                                    currentFocusSort = next.sort
                                    showInterAd = true
                                    lockedEpisode = next
                                } else {
                                    currentSort = next.sort
                                }
                            }
                        }
                    })
                }
            )
        }
        // Top bar with the back arrow and the chapter title. The arrow applies the same first-back
        // rule as BackHandler.
        Row(
            Modifier
                .padding(20.dp)
                .safeContentPadding(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            Image(
                painter = painterResource(DrawableIds.btn_return),
                contentDescription = stringResource(StringIds.des_back),
                modifier = Modifier
                    .clickable {
                        if (PrefStore.getInstance().getBoolean("sp_first_back_play", true)) {
                            showDialog = true
                        } else {
                            onBack(backNeedsAd)
                        }
                    })
            // Shows the sort of the loaded episode, so the title appears only once an episode is
            // current.
            currentEpisode?.sort?.let {
                Text(
                    stringResource(StringIds.the_chapter, it),
                    color = Color.White,
                    fontSize = 16.sp,
                    modifier = Modifier
                        .weight(1f)
                        .padding(horizontal = 12.dp)
                )
            }
        }
        // Side buttons, anchored to the bottom-right corner above the navigation bar.
        Column(
            Modifier
                .padding(horizontal = 20.dp, vertical = 100.dp)
                .navigationBarsPadding()
                .align(Alignment.BottomEnd),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.Top
        ) {
            // Counted as locked while no episode is loaded. The episode-change effect adds the
            // current id to the unlocked list, so this turns false once that effect has run for
            // any current episode.
            val isLocked = currentEpisode == null || checkEpisodeUnlockRequired(
                currentEpisode!!,
                unlockedEpisodeIds
            )
            // The collect button is hidden while locked. The episode and share buttons are always
            // shown.
            if (!isLocked) {
                Column(modifier = Modifier
                    .wrapContentSize()
                    .clickable {
                        // The database call runs in a coroutine, and the flag flips only after it
                        // returns, so the icon follows the stored state.
                        coroutineScope.launch {
                            val episode = currentEpisode ?: return@launch
                            if (isCollectState) {
                                StpRoomHelp.database.deleteEpisode(episode)
                            } else {
                                StpRoomHelp.database.insertEpisodes(episode)
                            }
                            isCollectState = !isCollectState
                        }
                    }, horizontalAlignment = Alignment.CenterHorizontally) {
                    Image(
                        painter = painterResource(if (isCollectState) DrawableIds.btn_collect_press else DrawableIds.btn_collect_nor),
                        contentDescription = stringResource(StringIds.collect)
                    )
                    Text(
                        stringResource(StringIds.collect),
                        color = Color.White, fontSize = 12.sp
                    )
                }
                Spacer(Modifier.height(25.dp))
            }
            Column(
                modifier = Modifier
                    .wrapContentSize()
                    .clickable {
                        showEpisodeSheet = !showEpisodeSheet
                    },
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                Image(
                    painter = painterResource(DrawableIds.btn_episode),
                    contentDescription = stringResource(StringIds.episode)
                )
                Text(
                    stringResource(StringIds.episode),
                    color = Color.White, fontSize = 12.sp
                )
            }
            Spacer(Modifier.height(25.dp))
            // Read during composition because stringResource cannot be called inside the click
            // lambda.
            val shareLink = stringResource(StringIds.gp_play_link)
            Column(
                modifier = Modifier
                    .wrapContentSize()
                    .clickable {
                        // Opens the share link in whatever app handles a view intent for it.
                        ActivityUtils.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(shareLink)))
                    },
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                Image(
                    painter = painterResource(DrawableIds.btn_share),
                    contentDescription = stringResource(StringIds.share)
                )
                Text(
                    stringResource(StringIds.share),
                    color = Color.White, fontSize = 12.sp
                )
            }
        }
        // While the grid is open, a reward ad load is requested, and StpMgRwMob's isLoaded later
        // decides whether the unlock sheet offers the watch-ad row. The call sits in composition,
        // so it repeats whenever this block recomposes.
        if (showEpisodeSheet) {
            StpMgRwMob.getInstance().loadAd(context) {
            }
            ModalBottomSheet(
                onDismissRequest = { showEpisodeSheet = false },
                sheetState = rememberModalBottomSheetState(
                    skipPartiallyExpanded = true
                ),
                shape = RoundedCornerShape(topStart = 16.dp, topEnd = 16.dp),
                containerColor = Color(0xFF1D1C28),
                dragHandle = { },
                contentWindowInsets = { WindowInsets(0, 0, 0, 0) }
            ) {
                Column(modifier = Modifier.fillMaxWidth()) {
                    // 20 episodes per pager page
                    val remainder = totalSort % 20
                    // With totalSort 45, the remainder is 5, so there are 45 / 20 = 2 full pages
                    // plus one, giving 3 pages. With totalSort 40, the remainder is 0 and there
                    // are exactly 2.
                    val pageCount = if (remainder == 0) totalSort / 20 else totalSort / 20 + 1
                    // Page holding currentSort. Sorts 1 to 20 are page 0, so a multiple of 20
                    // belongs to the page before its quotient: currentSort 40 gives page 1 and 41
                    // gives page 2.
                    val initialPage = if (currentSort % 20 == 0) currentSort / 20 - 1 else currentSort / 20
                    VerticalPager(
                        state = rememberPagerState(initialPage) { pageCount },
                        modifier = Modifier
                            .fillMaxWidth()
                            .aspectRatio(1.15f),
                        contentPadding = PaddingValues(horizontal = 24.dp)
                    ) { page ->
                        val count = if (page == pageCount - 1 && remainder != 0) remainder else 20
                        // Only the last page of a total not divisible by 20 is short. With
                        // totalSort 45, page 2 holds 5 cells, laid out here in rows of 5.
                        Column(Modifier.fillMaxWidth()) {
                            (0 until count).chunked(5).forEach { rowItems ->
                                Row(Modifier.fillMaxWidth()) {
                                    // A cell's sort is page * 20 + offset + 1, so page 1, offset 3
                                    // is sort 24. The cell for the current sort gets the accent
                                    // color.
                                    rowItems.forEach { offset ->
                                        val sort = page * 20 + offset + 1
                                        Box(
                                            Modifier
                                                .weight(1f)
                                                .padding(4.dp)
                                                .aspectRatio(1f)
                                                .background(
                                                    if (sort == currentSort) ColorTokens.accent() else Color.DarkGray,
                                                    RoundedCornerShape(8.dp)
                                                )
                                                .clickable {
                                                    // A cell whose episode is not in the loaded list
                                                    // ignores the tap and leaves the sheet open. That
                                                    // covers taps before the fetch returns and totals
                                                    // larger than the list.
                                                    val target = episodeList.getOrNull(sort - 1) ?: return@clickable
                                                    showEpisodeSheet = false
                                                    // A locked pick leaves showInterAd false, so the
                                                    // unlock sheet opens rather than the countdown
                                                    // dialog. The picked sort waits in currentFocusSort.
                                                    if (checkEpisodeUnlockRequired(target, unlockedEpisodeIds)) {
                                                        currentFocusSort = sort
                                                        lockedEpisode = target
                                                    } else {
                                                        currentSort = sort
                                                    }
                                                },
                                            contentAlignment = Alignment.Center
                                        ) {
                                            Text(sort.toString(), color = Color.White, fontSize = 14.sp)
                                        }
                                    }
                                    // Pads a short final row so its cells keep a fifth of the
                                    // width.
                                    repeat(5 - rowItems.size) {
                                        Spacer(Modifier.weight(1f))
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        // Everything below exists only while an episode waits for an unlock. Clearing
        // lockedEpisode removes the dialog or sheet and cancels their effects.
        lockedEpisode?.let { episode ->
            val userViewModel = viewModel<StpUserViewModel>()
            val userInfo by userViewModel.userInfoFlow.collectAsStateWithLifecycle()
            // Refreshes the user info, and with it the coin balance shown below, each time
            // lockedEpisode turns from null to set.
            LaunchedEffect(Unit) {
                userViewModel.getUserInfo()
            }
            if (showInterAd) {
                // The countdown dialog needs the interstitial to be ready. When it is not, the
                // lock is dropped during composition without a switch, so playback stays at the
                // end of the finished episode, and an interstitial load is requested for a later
                // attempt.
                if (StpMgRwInterMob.getInstance().isReady()) {
                    // A back press on the dialog drops the lock without switching. Taps outside
                    // are ignored, so only the buttons and the countdown end it.
                    Dialog(
                        onDismissRequest = {
                            lockedEpisode = null
                            showInterAd = false
                        },
                        properties = DialogProperties(dismissOnClickOutside = false, usePlatformDefaultWidth = true)
                    ) {
                        // Starting value of the countdown shown in the badge.
                        val counter = remember { mutableIntStateOf(4) }
                        var countdown by counter
                        // Keyed on countdown, so each decrement restarts the effect. It counts 4,
                        // 3, 2, 1, 0 over four seconds, then shows the ad at 0. Only the earned
                        // reward unlocks; the ad's close then switches the episode and clears the
                        // lock state.
                        LaunchedEffect(countdown) {
                            // The underlying state objects are passed so the function can update
                            // the counter, the sort and the lock state from outside this
                            // composable.
                            runRewardCountdown(
                                counter, context, coroutineScope, unlockedEpisodeIds, episode,
                                pageCounter, chapterIndex, episodeState, rewardFlagState
                            )
                        }
                        Column(
                            Modifier
                                .paint(
                                    painterResource(DrawableIds.bg_dialog),
                                    contentScale = ContentScale.FillBounds
                                )
                                .padding(20.dp)
                        ) {
                            Box(Modifier.fillMaxWidth(), contentAlignment = Alignment.CenterEnd) {
                                Row(
                                    Modifier
                                        .background(Color.White, RoundedCornerShape(50))
                                        .padding(6.dp),
                                    verticalAlignment = Alignment.CenterVertically
                                ) {
                                    Text(
                                        "Ad starting in",
                                        Modifier.padding(horizontal = 10.dp),
                                        color = ColorTokens.accent(),
                                        fontSize = 12.sp
                                    )
                                    Box(
                                        Modifier
                                            .size(30.dp)
                                            .background(ColorTokens.accent(), RoundedCornerShape(50)),
                                        contentAlignment = Alignment.Center
                                    ) {
                                        Text(
                                            countdown.toString(),
                                            color = Color.White,
                                            fontSize = 12.sp,
                                            textAlign = TextAlign.Center
                                        )
                                    }
                                }
                            }
                            Text(
                                stringResource(StringIds.unlock_watch_inter_ad),
                                Modifier
                                    .fillMaxWidth()
                                    .padding(horizontal = 20.dp, vertical = 30.dp),
                                color = ColorTokens.secondaryText(),
                                fontSize = 18.sp,
                                textAlign = TextAlign.Center
                            )
                            // The coin option appears only with at least 20 coins, the amount
                            // passed to unlockEpisode and shown as 20/balance. A balance of 35
                            // reads 20/35.
                            if (userInfo.userCoins >= 20) {
                                Row(
                                    Modifier
                                        .fillMaxWidth()
                                        .background(
                                            Brush.horizontalGradient(
                                                listOf(ColorTokens.gradientStart(), ColorTokens.gradientEnd()),
                                                tileMode = TileMode.Clamp
                                            ),
                                            RoundedCornerShape(50)
                                        )
                                        .padding(horizontal = 20.dp, vertical = 16.dp)
                                        .clickable {
                                            // Moves the counter to -1, outside the 4 to 0 steps,
                                            // which restarts the effect keyed on it before the
                                            // unlock request goes out.
                                            countdown = -1
                                            userViewModel.unlockEpisode(20) { success ->
                                                if (success) {
                                                    // On success, the waiting sort becomes current: it
                                                    // loads through the sort effect and is then recorded
                                                    // as unlocked. On failure, DialogUnlockFailed opens.
                                                    // Either way the dialog closes.
                                                    currentSort = currentFocusSort
                                                } else {
                                                    showUnlockFailed = true
                                                }
                                                lockedEpisode = null
                                                showInterAd = false
                                            }
                                        },
                                    verticalAlignment = Alignment.CenterVertically
                                ) {
                                    Text(
                                        stringResource(StringIds.unlock_use_coin),
                                        Modifier.weight(1f),
                                        color = Color.White,
                                        fontSize = 14.sp
                                    )
                                    Image(
                                        painter = painterResource(DrawableIds.ic_coin_normal),
                                        contentDescription = null
                                    )
                                    Spacer(Modifier.width(8.dp))
                                    Text(
                                        "20/" + userInfo.userCoins,
                                        color = Color.White,
                                        fontSize = 14.sp
                                    )
                                }
                            }
                            Box(
                                Modifier
                                    .fillMaxWidth()
                                    .padding(10.dp),
                                contentAlignment = Alignment.CenterEnd
                            ) {
                                Row(
                                    Modifier.clickable {
                                        // Skipping uses the same -1 counter move, then drops the
                                        // lock, leaving playback at the end of the finished
                                        // episode.
                                        countdown = -1
                                        lockedEpisode = null
                                        showInterAd = false
                                    },
                                    verticalAlignment = Alignment.CenterVertically
                                ) {
                                    Text(
                                        stringResource(StringIds.skip_ad),
                                        color = ColorTokens.accent(),
                                        fontSize = 14.sp
                                    )
                                    Spacer(Modifier.width(6.dp))
                                    Image(
                                        painter = painterResource(DrawableIds.ic_skip_next),
                                        contentDescription = null
                                    )
                                }
                            }
                        }
                    }
                } else {
                    lockedEpisode = null
                    showInterAd = false
                    StpMgRwInterMob.getInstance().loadAd(context) {
                    }
                }
            } else {
                // Unlock sheet for episodes picked from the grid. Dismissing it drops the lock
                // without switching.
                val sheetState = rememberModalBottomSheetState(
                    skipPartiallyExpanded = true
                )
                ModalBottomSheet(
                    onDismissRequest = {
                        lockedEpisode = null
                    },
                    sheetState = sheetState,
                    shape = RoundedCornerShape(topStart = 16.dp, topEnd = 16.dp),
                    containerColor = Color(0xFF1D1C28),
                    dragHandle = {
                        Row(
                            modifier = Modifier
                                .fillMaxWidth()
                                .padding(horizontal = 24.dp, vertical = 16.dp),
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            Image(
                                painter = painterResource(DrawableIds.icon_coin),
                                contentDescription = null
                            )
                            Spacer(modifier = Modifier.width(8.dp))
                            Text("MyBonus:", color = Color.White, fontSize = 14.sp)
                            Spacer(modifier = Modifier.width(8.dp))
                            // The balance from the user info, formatted through the user_bonus
                            // string.
                            Text(
                                text = stringResource(
                                    StringIds.user_bonus,
                                    userInfo.userCoins
                                ),
                                color = ColorTokens.textPurple(),
                                fontSize = 14.sp
                            )
                        }
                    },
                    contentWindowInsets = { WindowInsets(0, 0, 0, 0) }
                ) {
                    Column(
                        Modifier
                            .fillMaxWidth()
                            .padding(horizontal = 24.dp)
                    ) {
                        // The watch-ad row appears only when the reward ad has loaded, as
                        // requested while the grid sheet was open.
                        if (StpMgRwMob.getInstance().isLoaded()) {
                            Row(
                                Modifier
                                    .fillMaxWidth()
                                    .background(
                                        Brush.horizontalGradient(
                                            listOf(ColorTokens.gradientStart(), ColorTokens.gradientEnd()),
                                            tileMode = TileMode.Clamp
                                        ),
                                        RoundedCornerShape(50)
                                    )
                                    .padding(horizontal = 30.dp, vertical = 16.dp)
                                    // Only the earned reward unlocks. The ad's close then
                                    // jumps to the locked sort and closes the sheet.
                                    .clickable(onClick = RewardAdLaunchAction(
                                        coroutineScope, context, unlockedEpisodeIds, episode,
                                        pageCounter, chapterIndex, episodeState
                                    )),
                                verticalAlignment = Alignment.CenterVertically
                            ) {
                                Text(
                                    stringResource(StringIds.unlock_watch_ad),
                                    Modifier.weight(1f),
                                    color = Color.White,
                                    fontSize = 14.sp
                                )
                                Image(
                                    painter = painterResource(DrawableIds.ic_free),
                                    contentDescription = null
                                )
                            }
                        }
                        Spacer(Modifier.height(16.dp))
                        Row(
                            Modifier
                                .fillMaxWidth()
                                .background(
                                    Brush.horizontalGradient(
                                        listOf(ColorTokens.gradientStart(), ColorTokens.gradientEnd()),
                                        tileMode = TileMode.Clamp
                                    ),
                                    RoundedCornerShape(50)
                                )
                                .padding(horizontal = 30.dp, vertical = 16.dp)
                                .clickable {
                                    // Unlike the dialog, this row is shown whatever the balance.
                                    // unlockEpisode(20) reports the result: a failure opens
                                    // DialogUnlockFailed, and either result closes the sheet by
                                    // clearing lockedEpisode.
                                    userViewModel.unlockEpisode(20) { success ->
                                        if (success) {
                                            currentSort = currentFocusSort
                                        } else {
                                            showUnlockFailed = true
                                        }
                                        lockedEpisode = null
                                    }
                                },
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            Text(
                                stringResource(StringIds.unlock_now),
                                Modifier.weight(1f),
                                color = Color.White,
                                fontSize = 14.sp
                            )
                            Image(
                                painter = painterResource(DrawableIds.ic_coin_normal),
                                contentDescription = null
                            )
                            Spacer(Modifier.width(8.dp))
                            // Price label, matching the 20 passed to unlockEpisode above.
                            Text(20.toString(), color = Color.White, fontSize = 16.sp)
                        }
                        // Bottom space that keeps the buttons clear of the navigation bar.
                        Spacer(
                            Modifier
                                .height(56.dp)
                                .navigationBarsPadding()
                        )
                    }
                }
            }
        }
        // Raised by either coin unlock path when unlockEpisode reports failure. The first action
        // only closes the dialog.
        if (showUnlockFailed) {
            DialogUnlockFailed(
                { showUnlockFailed = false },
                {
                    showUnlockFailed = false
                    // Sends the user to the coins page and logs the coins unlock event.
                    onNavigate(CoinsPage.route)
                    AppConfig.logEvent("coins_unlock")
                }
            )
        }
        // Shown on a first back press. Its first action clears backNeedsAd and leaves with no ad.
        // Its second closes the dialog and navigates to the route it supplies, without calling
        // onBack.
        if (showDialog) {
            FirstRecommendDialog(
                {
                    showDialog = false
                    backNeedsAd = false
                    onBack(false)
                },
                { route ->
                    showDialog = false
                    onNavigate(route)
                }
            )
        }
    }
}

/**
 * Failure notice with two callbacks. onDismiss serves the cancel image as well as back presses and
 * taps outside, which Dialog reports through onDismissRequest. onGoGet serves the go-get image.
 */
@Composable
fun DialogUnlockFailed(onDismiss: () -> Unit = {}, onGoGet: () -> Unit = {}) {
    Dialog(onDismissRequest = { onDismiss() }) {
        Column(
            Modifier
                .fillMaxWidth()
                .paint(
                    painterResource(DrawableIds.bg_dialog),
                    contentScale = ContentScale.FillBounds
                ),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.Center
        ) {
            Text(
                stringResource(StringIds.sorry),
                Modifier.padding(top = 20.dp, bottom = 10.dp),
                color = ColorTokens.titleColor(),
                fontSize = 24.sp,
                textAlign = TextAlign.Center
            )
            Text(
                stringResource(StringIds.unlock_fail_tip),
                Modifier.padding(horizontal = 30.dp),
                color = ColorTokens.secondaryText(),
                fontSize = 16.sp
            )
            Row(
                Modifier
                    .fillMaxWidth()
                    .padding(20.dp),
                horizontalArrangement = Arrangement.SpaceBetween
            ) {
                // Both images take weight 1, so they split the row equally around the 12 dp gap.
                Image(
                    painterResource(DrawableIds.btn_cancel),
                    null,
                    Modifier
                        .weight(1f)
                        .clickable { onDismiss() },
                    contentScale = ContentScale.FillWidth
                )
                Spacer(Modifier.width(12.dp))
                Image(
                    painterResource(DrawableIds.btn_go_get),
                    null,
                    Modifier
                        .weight(1f)
                        .clickable { onGoGet() },
                    contentScale = ContentScale.FillWidth
                )
            }
        }
    }
}

// Episodes after the fifth must be unlocked unless already unlocked
internal fun checkEpisodeUnlockRequired(
    episode: StpEpisodeRData,
    unlockedIds: SnapshotStateList<String>
): Boolean = episode.sort > 5 && !unlockedIds.contains(episode.episodeId)
