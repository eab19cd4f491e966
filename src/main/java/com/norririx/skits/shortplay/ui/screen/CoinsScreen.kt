/*
 * Shows the user's coin balance, a seven-day check-in strip and, when ConfigState enables it, a
 * list of daily tasks with coin rewards. CoinsScreen reads user data from the StpUserViewModel
 * flow and redraws as it changes. Check-in state comes from checkedDays and whether lastCheckTime
 * falls on today. Taps on day cells, the check-in button and task actions launch suspend helpers
 * on a scope bound to the composition, and each helper is given the viewModel. Task progress
 * counts and done flags are read from PrefStore keys while composing, and TaskItem draws one task
 * card whose single boolean callback tells going to a task apart from claiming its reward.
 */
package com.norririx.skits.shortplay.ui.screen

import androidx.activity.compose.BackHandler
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
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeContentPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.paint
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import com.airbnb.lottie.compose.LottieAnimation
import com.airbnb.lottie.compose.LottieCompositionSpec
import com.airbnb.lottie.compose.LottieConstants
import com.airbnb.lottie.compose.rememberLottieComposition
import com.norririx.skits.shortplay.model.api.StpApiServer
import com.norririx.skits.shortplay.viewmodel.StpUserViewModel
import kotlinx.coroutines.launch
import unnamed.ConfigState
import unnamed.ColorTokens
import unnamed.DateUtils
import com.norririx.skits.shortplay.R.drawable as DrawableIds
import unnamed.PrefStore
import com.norririx.skits.shortplay.R.string as StringIds

@Composable
fun CoinsScreen(
    onBack: () -> Unit = {},
    onNavigate: (String) -> Unit = {},
    viewModel: StpUserViewModel = viewModel(),
) {
    // The system back gesture takes the same onBack path as the return image below, so both exits
    // behave the same.
    BackHandler(onBack = onBack)

    // This scope belongs to the composition: coroutines launched from the click handlers are
    // cancelled when this screen leaves composition.
    val coroutineScope = rememberCoroutineScope()
    // Collected with lifecycle awareness, so every value the flow emits recomposes the screen,
    // including isToday and todayIndex below.
    val userInfo by viewModel.userInfoFlow.collectAsStateWithLifecycle()
    // isToday decides whether the check-in counted in checkedDays already includes today, which
    // changes how todayIndex is derived and which button is shown.
    val isToday = DateUtils.isToday(userInfo.lastCheckTime)
    // Asks the viewModel for fresh user info once, when the screen first composes; the result
    // arrives through userInfoFlow above.
    LaunchedEffect(Unit) { viewModel.getUserInfo() }
    // The reward for each day of the strip, Day1 through Day7; the list size sets the number of
    // cells and the value shown on each.
    val coinsList = listOf(15, 25, 35, 45, 55, 75, 100)
    // Points at the cell for today. With checkedDays 3 and a check-in today, todayIndex is 2
    // (Day3, already claimed). With checkedDays 3 and none today, it is 3 (Day4, ready to claim).
    // With checkedDays 7 and none today it is 7, no cell matches, and all seven fall to the past
    // style.
    val todayIndex =
        if (isToday) userInfo.checkedDays - 1 else userInfo.checkedDays

    LaunchedEffect(Unit) { viewModel.getUserInfo() }
    // Layers the full-width header art and coin icon behind the content column, so the scrolling
    // content draws on top of them.
    Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
        Image(
            painter = painterResource(id = DrawableIds.bg_top),
            contentDescription = null,
            modifier = Modifier.fillMaxWidth(),
            contentScale = ContentScale.FillWidth
        )
        Image(
            painter = painterResource(id = DrawableIds.icon_coins),
            contentDescription = null,
            modifier = Modifier
                .padding(horizontal = 20.dp, vertical = 50.dp)
                .align(Alignment.TopEnd)
        )
        // safeContentPadding keeps the buttons and text clear of system bars, while the background
        // images above still reach the screen edges.
        Column(
            modifier = Modifier
                .fillMaxSize()
                .safeContentPadding(),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            Image(
                painter = painterResource(id = DrawableIds.btn_return),
                contentDescription = stringResource(StringIds.des_back),
                modifier = Modifier
                    .padding(20.dp)
                    .clickable {
                        onBack()
                    }
            )
            // weight(1f) gives this column the height left under the return button, which gives
            // verticalScroll a bounded viewport.
            Column(
                modifier = Modifier
                    .weight(1f)
                    .verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
                Text(
                    text = stringResource(StringIds.my_coins),
                    modifier = Modifier.padding(horizontal = 48.dp),
                    color = Color.White,
                    fontSize = 14.sp
                )
                Text(
                    text = userInfo.userCoins.toString(),
                    modifier = Modifier.padding(horizontal = 48.dp),
                    color = Color.White,
                    fontSize = 40.sp
                )
                // Modifier order matters here: the first padding is an outer margin, paint draws
                // the card art over the remaining area, and the second padding insets the content
                // inside that art.
                Column(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(20.dp)
                        .paint(
                            painterResource(id = DrawableIds.bg_check),
                            contentScale = ContentScale.FillWidth
                        )
                        .padding(16.dp),
                    verticalArrangement = Arrangement.Center,
                    horizontalAlignment = Alignment.Start
                ) {
                    // The format string receives checkedDays as its argument, so the count shown
                    // matches the raw streak even when today's cell is highlighted as unclaimed.
                    Text(
                        text = stringResource(
                            StringIds.you_have_checked_in_for_day_straight,
                            userInfo.checkedDays
                        ),
                        color = Color.White,
                        fontSize = 12.sp
                    )
                    // Every cell uses weight(1f), so the seven cells split the row width equally,
                    // with 6 dp between them.
                    Row(
                        modifier = Modifier.padding(vertical = 16.dp),
                        horizontalArrangement = Arrangement.spacedBy(6.dp),
                        verticalAlignment = Alignment.Top
                    ) {
                        // Each iteration picks a background, coin icon and text colour from the
                        // cell's position relative to todayIndex, then draws the cell.
                        coinsList.forEachIndexed { index, coin ->
                            val day = "Day" + (index + 1)
                            val (background, icon, textColor) = when {
                                // Only the cell at todayIndex can show the highlighted today
                                // style, and only while today has not been checked in.
                                index == todayIndex -> {
                                    if (isToday) {
                                        // 今日已签到：灰色逻辑
                                        Triple(
                                            DrawableIds.bg_check_past,
                                            DrawableIds.ic_coin_invalid,
                                            ColorTokens.checkedColor()
                                        )
                                    } else {
                                        // 今日未签到：高亮逻辑
                                        Triple(
                                            DrawableIds.bg_check_today,
                                            DrawableIds.ic_coin_normal,
                                            ColorTokens.defaultColor()
                                        )
                                    }
                                }

                                // Cells after todayIndex show as upcoming. For example, with
                                // todayIndex 3, Day5 through Day7 take this branch.
                                index > todayIndex -> {
                                    // 之后的日期：未签到
                                    Triple(
                                        DrawableIds.bg_check_future,
                                        DrawableIds.ic_coin_normal,
                                        ColorTokens.defaultColor()
                                    )
                                }

                                else -> {
                                    // 其他日期：灰色逻辑
                                    Triple(
                                        DrawableIds.bg_check_past,
                                        DrawableIds.ic_coin_invalid,
                                        ColorTokens.checkedColor()
                                    )
                                }
                            }

                            // The whole cell takes clicks whatever its style; whether a tap does
                            // anything is left to checkInSelectedDay, which gets the tapped index
                            // together with todayIndex and isToday.
                            Column(
                                modifier = Modifier
                                    .weight(1f)
                                    .clickable {
                                        coroutineScope.launch {
                                            // The coins list goes along with the indices, so the
                                            // helper can look up the reward that belongs to a
                                            // given day.
                                            checkInSelectedDay(index, todayIndex, isToday, viewModel, coinsList)
                                        }
                                    },
                                verticalArrangement = Arrangement.Top,
                                horizontalAlignment = Alignment.Start
                            ) {
                                Column(
                                    modifier = Modifier
                                        .fillMaxWidth()
                                        .paint(painterResource(id = background)),
                                    verticalArrangement = Arrangement.Center,
                                    horizontalAlignment = Alignment.CenterHorizontally
                                ) {
                                    Image(
                                        painter = painterResource(id = icon),
                                        contentDescription = null
                                    )
                                    // A small gap between the coin icon and its "+amount" label
                                    // inside the cell background.
                                    Spacer(modifier = Modifier.height(5.dp))
                                    Text(
                                        text = "+${coin}",
                                        modifier = Modifier.fillMaxWidth(),
                                        color = textColor,
                                        fontSize = 12.sp,
                                        textAlign = TextAlign.Center
                                    )
                                }
                                // Separates the painted reward tile from the DayN label underneath
                                // it.
                                Spacer(modifier = Modifier.height(8.dp))
                                Text(
                                    text = day,
                                    modifier = Modifier.fillMaxWidth(),
                                    color = Color.White,
                                    fontSize = 12.sp,
                                    textAlign = TextAlign.Center
                                )
                            }
                        }
                    }
                    // Once today is checked in, a plain pill with no click handler takes the place
                    // of the check-in button, so the button cannot be tapped again until isToday
                    // turns false.
                    if (isToday) {
                        Box(
                            modifier = Modifier
                                .fillMaxWidth()
                                .background(
                                    color = ColorTokens.checkedColor(),
                                    RoundedCornerShape(50)
                                )
                                .padding(10.dp),
                            contentAlignment = Alignment.Center
                        ) {
                            Text(
                                text = stringResource(StringIds.checked_today),
                                color = Color.White,
                                fontSize = 14.sp,
                                textAlign = TextAlign.Center
                            )
                        }
                    } else {
                        // The check-in button hands todayIndex to checkInWithinWeek, which decides
                        // which day of the strip to claim.
                        Box(
                            modifier = Modifier
                                .paint(
                                    painterResource(
                                        id = DrawableIds.btn_bg_l
                                    ),
                                    contentScale = ContentScale.FillWidth
                                )
                                .clickable {
                                    coroutineScope.launch {
                                        checkInWithinWeek(todayIndex, viewModel, coinsList)
                                    }
                                },
                            contentAlignment = Alignment.Center
                        ) {
                            Text(
                                text = stringResource(StringIds.not_checked_today),
                                color = Color.White,
                                fontSize = 14.sp,
                                textAlign = TextAlign.Center
                            )
                        }
                    }
                }

                // The whole daily-task block, its header image included, is composed only while
                // ConfigState reports tasks as enabled.
                if (ConfigState.isTaskEnabled()) {
                    // The context is read here in composable scope because the share helpers run
                    // later inside coroutines, where LocalContext cannot be read.
                    val context = LocalContext.current
                    Image(
                        painter = painterResource(id = DrawableIds.text_daily_tasks),
                        contentDescription = null,
                        modifier = Modifier.padding(horizontal = 20.dp)
                    )
                    Spacer(modifier = Modifier.height(12.dp))
                    Column(
                        modifier = Modifier.padding(horizontal = 20.dp),
                        verticalArrangement = Arrangement.spacedBy(12.dp),
                        horizontalAlignment = Alignment.Start
                    ) {
                        // The stored count may go past five, while the task needs five; adNum caps
                        // the label, so a count of 7 reads as 5/5.
                        val adCount = PrefStore.getInstance().getInt("sp_task_watch_ad_count", 0)
                        val adNum = if (adCount > 4) 5 else adCount
                        // Once this flag is true, showAction is false and the card shows the
                        // disabled image, so the reward cannot be claimed twice.
                        val adTaskDone = PrefStore.getInstance().getBoolean("sp_task_watch_ad_done", false)
                        // TaskItem passes true when the go button is tapped (task not ready), false
                        // when the ready animation is tapped.
                        TaskItem(
                            iconRes = DrawableIds.icon_watch_ad,
                            title = "Watch Ads($adNum/5)",
                            reward = 20,
                            isReady = adCount > 4, // count > 4 显示就绪状态
                            showAction = adTaskDone.not() //是否显示动作按钮
                        ) { goToTask ->
                            if (goToTask) {
                                // The album list arrives in a callback; the launcher opens a
                                // random album at episode 1 on the composition's scope.
                                StpApiServer.getInstance().initAlbums(listener = PlayTaskOneLauncher(coroutineScope, onNavigate)::onAlbumsLoaded)
                            } else {
                                // Tapping the ready animation claims the ad reward through
                                // rewardWatchAd, which receives the viewModel.
                                coroutineScope.launch {
                                    rewardWatchAd(viewModel)
                                }
                            }
                        }
                        // Same pattern as the ad task, using the chapter keys: a count of 5 or
                        // more shows 5/5 and turns the card ready.
                        val chapterCount = PrefStore.getInstance().getInt("sp_task_watch_chapter_count", 0)
                        val chapterNum = if (chapterCount > 4) 5 else chapterCount
                        val chapterTaskDone = PrefStore.getInstance().getBoolean("sp_task_watch_chapter_done", false)
                        TaskItem(
                            iconRes = DrawableIds.icon_watch_chapter,
                            title = "Watch Chapter($chapterNum/5)",
                            reward = 20,
                            isReady = chapterCount > 4,
                            showAction = chapterTaskDone.not()
                        ) { goToTask ->
                            if (goToTask) {
                                // Same flow as the ad task, but the second launcher receives the
                                // loaded albums.
                                StpApiServer.getInstance().initAlbums(listener = PlayTaskTwoLauncher(coroutineScope, onNavigate)::onAlbumsLoaded)
                            } else {
                                coroutineScope.launch {
                                    // Tapping the ready animation claims the chapter reward
                                    // through rewardWatchChapter.
                                    rewardWatchChapter(viewModel)
                                }
                            }
                        }
                        // Defaults to true, so the share action stays visible until this key is
                        // written as false.
                        val shareFbClick = PrefStore.getInstance().getBoolean("sp_task_share_fb", true)
                        // isReady is left at its false default, so TaskItem only ever shows the go
                        // button here and calls back with true; the callback therefore handles the
                        // true case only.
                        TaskItem(
                            iconRes = DrawableIds.icon_share_fb,
                            title = "Share to Facebook",
                            reward = 30,
                            showAction = shareFbClick
                        ) { goToTask ->
                            if (goToTask) {
                                coroutineScope.launch {
                                    // The captured context and the viewModel are passed on so the
                                    // share helper has both.
                                    shareFacebookTask(context, viewModel)
                                }
                            }
                        }
                        // Same rule as the Facebook flag: the TikTok action shows until the stored
                        // key becomes false.
                        val shareTiktokClick = PrefStore.getInstance().getBoolean("sp_task_share_tk", true)
                        TaskItem(
                            iconRes = DrawableIds.icon_share_tiktok,
                            title = "Share to Tiktok",
                            reward = 30,
                            showAction = shareTiktokClick
                        ) { goToTask ->
                            if (goToTask) {
                                coroutineScope.launch {
                                    // Runs the TikTok share flow with the captured context, in the
                                    // same way as the Facebook task above.
                                    shareTikTokTask(context, viewModel)
                                }
                            }
                        }
                        // Bottom spacing, so the last card does not end flush at the bottom of the
                        // scroll area.
                        Spacer(modifier = Modifier.height(12.dp))
                    }
                }
            }
        }
    }
}

/**
 * Draws one task card with icon, title and coin reward, plus an action area in one of three
 * states. With showAction false, a disabled image is shown that takes no clicks. With isReady
 * true, a looping coin animation is shown and a tap sends false, meaning claim. Otherwise a go
 * button is shown and a tap sends true, meaning start the task.
 */
@Composable
fun TaskItem(
    iconRes: Int,
    title: String,
    reward: Int,
    isReady: Boolean = false,
    showAction: Boolean = true,
    onClick: (goToTask: Boolean) -> Unit = {}
) {
    // The card fills the width on a rounded card-coloured background; SpaceBetween keeps the icon
    // at the start and the action at the end.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .background(
                color = ColorTokens.cardBackground(),
                RoundedCornerShape(16.dp)
            )
            .padding(16.dp),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically
    ) {
        Image(
            painter = painterResource(id = iconRes),
            contentDescription = null
        )
        // weight(1f) makes the text column take all space between the icon and the 70 dp action,
        // so long titles wrap rather than push the action out of view.
        Column(
            modifier = Modifier
                .weight(1f)
                .padding(horizontal = 16.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            Text(
                text = title,
                color = Color.White,
                fontSize = 16.sp
            )
            Row(
                modifier = Modifier,
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically
            ) {
                Image(
                    painter = painterResource(id = DrawableIds.ic_coin_normal),
                    contentDescription = null
                )
                Spacer(modifier = Modifier.width(4.dp))
                // The reward is shown in the highlight colour, next to the normal coin icon.
                Text(
                    text = "+$reward",
                    color = ColorTokens.highlightColor(),
                    fontSize = 16.sp
                )
            }
        }
        if (showAction) {
            if (isReady) {
                // Loads the coin animation from app assets, with its images resolved from the
                // lt/coin folder; until loading ends the composition is null and LottieAnimation
                // draws nothing.
                val lottieComposition by rememberLottieComposition(
                    LottieCompositionSpec.Asset(
                        "lt/coin/coin_get.json"
                    ),
                    imageAssetsFolder = "lt/coin"
                )
                // The animation loops forever so a claimable reward keeps drawing attention, and
                // tapping it reports false so the caller grants the reward.
                LottieAnimation(
                    composition = lottieComposition,
                    modifier = Modifier
                        .width(70.dp)
                        .wrapContentHeight()
                        .clickable {
                            onClick(false)
                        },
                    iterations = LottieConstants.IterateForever,
                    alignment = Alignment.CenterEnd,
                    contentScale = ContentScale.FillWidth
                )
            } else {
                Image(
                    painter = painterResource(
                        id = DrawableIds.btn_go_normal
                    ),
                    contentDescription = stringResource(StringIds.go),
                    modifier = Modifier
                        .width(70.dp)
                        .clickable {
                            // Reports true so the caller opens or starts the task itself, not the
                            // reward claim.
                            onClick(true)
                        },
                    contentScale = ContentScale.FillWidth
                )
            }
        } else {
            // Shown once the task's action is hidden, typically after the reward is taken; it has
            // no click handler, so it does not call onClick.
            Image(
                painter = painterResource(
                    id = DrawableIds.btn_receive_false
                ),
                contentDescription = stringResource(StringIds.go),
                modifier = Modifier
                    .width(70.dp),
                contentScale = ContentScale.FillWidth
            )
        }

    }
}
