/*
 * Applies a reward dialog's outcome. On success chapterIndex advances to the staged pageCounter;
 * otherwise dialogFlag is set. In both cases episodeData is cleared.
 */
package com.norririx.skits.shortplay.ui.screen

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.norririx.skits.shortplay.model.d.StpEpisodeRData

class RewardDialogResultHandler(
    private val pageCounter: MutableIntState,
    private val chapterIndex: MutableIntState,
    private val episodeData: MutableState<StpEpisodeRData?>,
    private val dialogFlag: MutableState<Boolean>
) : (Boolean) -> Unit {
    override fun invoke(rewarded: Boolean) {
        // Mirrors the CLOSE branch of RewardAdScheduleHandler for an unlocked episode.
        if (rewarded) {
            chapterIndex.setChapterIndex(pageCounter.getPageCounter())
            episodeData.setEpisodeData(null)
        } else {
            episodeData.setEpisodeData(null)
            dialogFlag.setDialogFlag(true)
        }
    }
}
