package com.norririx.skits.shortplay.ui.screen

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.norririx.skits.shortplay.model.d.StpEpisodeRData
import com.norririx.skits.shortplay.viewmodel.StpUserViewModel

/**
 * Unlocks episodeIndex through the view model. The Boolean result goes to
 * RewardDialogResultHandler, which either advances paging or reopens the dialog.
 */
class UnlockEpisodeAction(
    private val viewModel: StpUserViewModel,
    private val episodeIndex: Int,
    private val pageCounter: MutableIntState,
    private val chapterIndex: MutableIntState,
    private val episodeData: MutableState<StpEpisodeRData?>,
    private val dialogFlag: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        viewModel.unlockEpisode(
            episodeIndex,
            RewardDialogResultHandler(
                pageCounter,
                chapterIndex,
                episodeData,
                dialogFlag
            )
        )
    }
}
