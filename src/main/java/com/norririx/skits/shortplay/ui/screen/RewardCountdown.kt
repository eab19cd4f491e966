/*
 * Advances the unlock countdown by at most one step per call. With a positive counter, it waits
 * one second and then decrements. At zero, it shows the reward ad on the main dispatcher. At a
 * negative value, it does nothing. Counting down therefore needs repeated calls.
 */
package com.norririx.skits.shortplay.ui.screen

import android.content.Context
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import com.norririx.skits.shortplay.model.d.StpEpisodeRData
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

/** 剧集解锁 - 倒计时*/
internal suspend fun runRewardCountdown(
    counter: MutableIntState,
    context: Context,
    scope: CoroutineScope,
    unlockedEpisodeIds: SnapshotStateList<String>,
    episode: StpEpisodeRData,
    pageCounter: MutableIntState,
    chapterIndex: MutableIntState,
    episodeState: MutableState<StpEpisodeRData?>,
    rewardFlagState: MutableState<Boolean>
) {
    // Example: starting from 3, three calls bring the counter to 0 over about three seconds, and a
    // fourth call shows the ad.
    if (counter.getCounterValue() > 0) {
        delay(1000)
        counter.setCounterValue(counter.getCounterValue() - 1)
    } else if (counter.getCounterValue() == 0) {   // 倒计时为0时触发广告
        // The ad is shown from an Activity, so the call is moved to Dispatchers.Main whatever
        // dispatcher the countdown runs on.
        withContext(Dispatchers.Main) {
            showRewardAd(
                context = context,
                scope = scope,
                unlockedEpisodeIds = unlockedEpisodeIds,
                episode = episode,
                pageCounter = pageCounter,
                chapterIndex = chapterIndex,
                episodeState = episodeState,
                rewardFlagState = rewardFlagState
            )
        }
    }
}
