/*
 * Shows the reward ad through the StpMgRwInterMob singleton. It hands over a
 * RewardAdScheduleCallback built from the same state, so the ad's events update the unlocked list,
 * the page index and the flags.
 */
package com.norririx.skits.shortplay.ui.screen

import android.app.Activity
import android.content.Context
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import com.norririx.skits.shortplay.mobmg.StpMgRwInterMob
import com.norririx.skits.shortplay.model.d.StpEpisodeRData
import kotlinx.coroutines.CoroutineScope

/**
 * 显示激励广告，并处理广告回调
 */
internal fun showRewardAd(
    context: Context,
    scope: CoroutineScope,
    unlockedEpisodeIds: SnapshotStateList<String>,
    episode: StpEpisodeRData,
    pageCounter: MutableIntState,
    chapterIndex: MutableIntState,
    episodeState: MutableState<StpEpisodeRData?>,
    rewardFlagState: MutableState<Boolean>
) {
    // context must be an Activity. Any other Context makes this cast throw a ClassCastException
    // before the ad is requested.
    StpMgRwInterMob.getInstance().show(context as Activity, RewardAdScheduleCallback(
        scope = scope,
        unlockedEpisodeIds = unlockedEpisodeIds,
        episode = episode,
        context = context,
        pageCounter = pageCounter,
        chapterIndex = chapterIndex,
        episodeState = episodeState,
        rewardFlagState = rewardFlagState
    ))
}
