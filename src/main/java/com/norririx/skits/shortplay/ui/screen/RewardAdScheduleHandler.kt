/*
 * Handles the rewarded ad's schedule events for one episode. An earned reward bumps the stored
 * watch-ads counter. In a coroutine it then records the episode as unlocked, both in the in-memory
 * list and in the database. On close, chapterIndex moves to the staged pageCounter, or the user is
 * told to watch to the end if the episode is not yet in the unlocked list. A show failure shows an
 * error toast. Every close or failure clears episodeData.
 */
package com.norririx.skits.shortplay.ui.screen

import android.content.Context
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import com.norririx.skits.shortplay.common.ext.showToast
import com.norririx.skits.shortplay.mobmg.StpMobSchedule
import com.norririx.skits.shortplay.model.d.StpEpisodeRData
import com.norririx.skits.shortplay.model.d.StpUnLockData
import com.norririx.skits.shortplay.model.room.StpRoomHelp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import unnamed.PrefStore
import com.norririx.skits.shortplay.R

/**
 * 处理激励广告回调逻辑。
 */
class RewardAdScheduleHandler(
    private val scope: CoroutineScope,
    private val unlockedEpisodes: SnapshotStateList<String>,
    private val episode: StpEpisodeRData,
    private val context: Context,
    private val pageCounter: MutableIntState,
    private val chapterIndex: MutableIntState,
    private val episodeData: MutableState<StpEpisodeRData?>
) : (StpMobSchedule) -> Unit {
    override fun invoke(schedule: StpMobSchedule) {
        // Only EARNED_REWARD, CLOSE and SHOW_FAILURE are acted on; other schedules change nothing.
        if (schedule == StpMobSchedule.EARNED_REWARD) {
            // Each earned reward counts toward the watch-ads task.
            PrefStore.getInstance().putInt("sp_task_watch_ad_count", PrefStore.getInstance().getInt("sp_task_watch_ad_count", 0) + 1)
            scope.launch {
                // The contains check keeps duplicate ids out of the list and skips a second unlock
                // insert for an episode that is already unlocked.
                if (!unlockedEpisodes.contains(episode.episodeId)) {
                    unlockedEpisodes.add(episode.episodeId)
                    StpRoomHelp.database.insertUnlocks(
                        StpUnLockData(
                            episode.episodeId,
                            episode.albumId,
                            System.currentTimeMillis()
                        )
                    )
                }
            }
        } else if (schedule == StpMobSchedule.CLOSE) {
            if (unlockedEpisodes.contains(episode.episodeId)) {
                // Example: chapter 3 ended and the next episode was gated, so pageCounter holds 4
                // and chapterIndex becomes 4 here.
                chapterIndex.setChapterIndex(pageCounter.getPageCounter())
                episodeData.setEpisodeData(null)
            } else {
                episodeData.setEpisodeData(null)
                context.getString(R.string.watch_to_the_end_to_unlock).showToast(context)
            }
        } else if (schedule == StpMobSchedule.SHOW_FAILURE) {
            episodeData.setEpisodeData(null)
            context.getString(R.string.unknown_error_please_try_again_later)
                .showToast(context)
        }
    }
}
