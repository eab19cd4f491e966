/*
 * Records a rewarded unlock. The episode id is added to the in-memory list, and an StpUnLockData
 * row carrying the album id and the current time is inserted.
 */
package com.norririx.skits.shortplay.ui.screen

import androidx.compose.runtime.snapshots.SnapshotStateList
import com.norririx.skits.shortplay.model.d.StpEpisodeRData
import com.norririx.skits.shortplay.model.d.StpUnLockData
import com.norririx.skits.shortplay.model.room.StpRoomHelp

/**
 * 广告完成后的奖励处理：添加到已解锁列表并保存到数据库
 */
internal suspend fun unlockEpisodeReward(
    unlockedEpisodeIds: SnapshotStateList<String>,
    episode: StpEpisodeRData
) {
    // An id already in the list is skipped, so a repeated reward adds no duplicate entry and
    // writes no second row.
    if (!unlockedEpisodeIds.contains(episode.episodeId)) {
        // The list changes before the suspending insert, so the unlock is visible while the write
        // is still pending.
        unlockedEpisodeIds.add(episode.episodeId)
        StpRoomHelp.database.insertUnlocks(
            StpUnLockData(episode.episodeId, episode.albumId, System.currentTimeMillis())
        )
    }
}
