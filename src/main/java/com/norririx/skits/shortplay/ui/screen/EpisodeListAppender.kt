/*
 * Appends each non-empty loaded episode batch to the shared Compose list, and picks the current
 * episode from batches bigger than the page size.
 */
package com.norririx.skits.shortplay.ui.screen

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import com.norririx.skits.shortplay.model.d.StpEpisodeRData
import java.util.ArrayList

class EpisodeListAppender(
    private val pageSize: Int,
    private val episodes: SnapshotStateList<StpEpisodeRData>,
    private val chapterIndex: MutableIntState,
    private val currentEpisode: MutableState<StpEpisodeRData?>
) : (ArrayList<StpEpisodeRData>) -> Unit {
    override fun invoke(episodeList: ArrayList<StpEpisodeRData>) {
        if (episodeList.isNotEmpty()) {
            // chapterIndex counts from 1 and indexes this batch, not the combined list: pageSize
            // 20, batch size 30 and chapterIndex 5 select batch[4].
            if (pageSize < episodeList.size) currentEpisode.setCurrentEpisode(
                episodeList[chapterIndex.getChapterIndex() - 1]
            )
            episodes += episodeList
        }
    }
}
