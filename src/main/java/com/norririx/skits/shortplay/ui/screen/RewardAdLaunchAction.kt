/*
 * When invoked, launches a coroutine in the given scope that shows a rewarded ad for one episode,
 * and routes the ad's schedule events to a RewardAdScheduleHandler built from the same shared
 * state.
 */
package com.norririx.skits.shortplay.ui.screen

import android.app.Activity
import android.content.Context
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import com.norririx.skits.shortplay.mobmg.StpMgRwMob
import com.norririx.skits.shortplay.model.d.StpEpisodeRData
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

class RewardAdLaunchAction(
    private val scope: CoroutineScope,
    private val context: Context,
    private val unlockedEpisodes: SnapshotStateList<String>,
    private val episode: StpEpisodeRData,
    private val pageCounter: MutableIntState,
    private val chapterIndex: MutableIntState,
    private val episodeData: MutableState<StpEpisodeRData?>
) : () -> Unit {
    override fun invoke() {
        scope.launch {
            // The context is cast to Activity, so this action must be created with an Activity
            // context or the cast throws.
            StpMgRwMob.getInstance().show(
                context as Activity,
                RewardAdScheduleHandler(
                    scope,
                    unlockedEpisodes,
                    episode,
                    context,
                    pageCounter,
                    chapterIndex,
                    episodeData
                )
            )
        }
    }
}
