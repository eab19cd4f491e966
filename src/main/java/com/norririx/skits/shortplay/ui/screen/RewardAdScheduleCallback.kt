/*
 * Reacts to the reward ad's events for one episode. An earned reward adds one to a stored counter
 * and, in a coroutine on scope, records the episode as unlocked. On the close event, that
 * unlocked-id list decides between two outcomes: moving chapterIndex to the pageCounter value, or
 * showing a toast asking the user to watch to the end. A show failure clears the episode slot and
 * reward flag and shows an error toast.
 */
package com.norririx.skits.shortplay.ui.screen

import android.content.Context
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import com.norririx.skits.shortplay.R
import com.norririx.skits.shortplay.common.ext.showToast
import com.norririx.skits.shortplay.mobmg.StpMobSchedule
import com.norririx.skits.shortplay.model.d.StpEpisodeRData
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import unnamed.PrefStore

/**
 * 处理广告事件
 */
@Suppress("FunctionName")
internal class RewardAdScheduleCallback(
    private val scope: CoroutineScope,
    private val unlockedEpisodeIds: SnapshotStateList<String>,
    private val episode: StpEpisodeRData,
    private val context: Context,
    private val pageCounter: MutableIntState,
    private val chapterIndex: MutableIntState,
    private val episodeState: MutableState<StpEpisodeRData?>,
    private val rewardFlagState: MutableState<Boolean>
):(StpMobSchedule)->Unit {
    override fun invoke(schedule: StpMobSchedule){
        handleAdSchedule(schedule)
    }

    fun handleAdSchedule(schedule: StpMobSchedule) {
        // Any schedule value other than these three is ignored.
        if (schedule==StpMobSchedule.EARNED_REWARD) {
            // Each earned reward counts toward the watch-ads task.
            PrefStore.getInstance().putInt("sp_task_watch_ad_count", PrefStore.getInstance().getInt("sp_task_watch_ad_count", 0) + 1)
            // unlockEpisodeReward suspends for its database insert, so it runs in a coroutine
            // rather than inside this callback.
            scope.launch {
                unlockEpisodeReward(unlockedEpisodeIds, episode)
            }
        } else if (schedule==StpMobSchedule.CLOSE) {
            // The check goes by id in the shared list, so an episode that was already unlocked
            // before this ad also takes this branch.
            if (unlockedEpisodeIds.contains(episode.episodeId)) {
                // Example: if pageCounter holds 7, chapterIndex becomes 7 and the player moves to
                // that page.
                chapterIndex.setChapterIndex(pageCounter.getPageCounter())
                episodeState.setEpisodeData(null)
                rewardFlagState.setRewardFlag(false)
            } else {
                episodeState.setEpisodeData(null)
                rewardFlagState.setRewardFlag(false)
                // Watching without earning the reward leaves the episode locked, so this toast is
                // the only feedback the user gets.
                context.getString(R.string.watch_to_the_end_to_unlock).showToast(context)
            }
        } else if (schedule==StpMobSchedule.SHOW_FAILURE) {
            episodeState.setEpisodeData(null)
            rewardFlagState.setRewardFlag(false)
            context.getString(R.string.unknown_error_please_try_again_later).showToast(context)
        }
    }

}
