/*
 * Applies the outcome of an unlock request to the screen's shared state. Both outcomes clear the
 * episode slot and the reward flag. On success, chapterIndex is also moved to the pageCounter
 * value. On failure, the dialog flag is raised instead.
 */
package com.norririx.skits.shortplay.ui.screen

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.norririx.skits.shortplay.model.d.StpEpisodeRData

/**
 * 处理解锁结果回调
 */
@Suppress("FunctionName")
internal class UnlockDialogResultHandler(pageCounter: MutableIntState,
                                        chapterIndex:MutableIntState,
                                        episodeState:MutableState<StpEpisodeRData?>,
                                        rewardFlagState:MutableState<Boolean>,
                                        dialogFlagState: MutableState<Boolean>):(Boolean)->Unit {

    private val pageCounter=pageCounter
    private val chapterIndex=chapterIndex
    private val episodeState=episodeState
    private val rewardFlagState=rewardFlagState
    private val dialogFlagState=dialogFlagState
    /**
     * UnlockEpisodeAction passes this handler to viewModel.unlockEpisode, which supplies success.
     */
    override fun invoke(success: Boolean) {
        if (success) {
            // Example: if pageCounter holds 5 when the unlock succeeds, chapterIndex becomes 5.
            chapterIndex.setChapterIndex(pageCounter.getPageCounter())
            episodeState.setEpisodeData(null)
            rewardFlagState.setRewardFlag(false)
        } else {
            episodeState.setEpisodeData(null)
            rewardFlagState.setRewardFlag(false)
            // Failure only raises the dialog flag; it never changes chapterIndex.
            dialogFlagState.setDialogFlag(true)
        }
    }
}
