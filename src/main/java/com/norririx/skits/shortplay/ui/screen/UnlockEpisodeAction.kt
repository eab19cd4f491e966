package com.norririx.skits.shortplay.ui.screen

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.norririx.skits.shortplay.model.d.StpEpisodeRData
import com.norririx.skits.shortplay.viewmodel.StpUserViewModel

/**
 * 请求解锁剧集并处理结果
 */
@Suppress("FunctionName")
internal class UnlockEpisodeAction(model: StpUserViewModel,
                                  private val episodeNumber: Int,
                                  private val counter: MutableIntState,
                                  private val pageCounter:MutableIntState,
                                  private val chapterIndex:MutableIntState,
                                  private val episodeState:MutableState<StpEpisodeRData?>,
                                  private val rewardFlagState:MutableState<Boolean>,
                                  private val dialogFlagState: MutableState<Boolean>
):()->Unit {
    private val model= model
    override fun invoke() {
        // Set to -1 first so runRewardCountdown neither ticks nor shows the ad while the unlock
        // request runs.
        counter.setCounterValue(-1)
        // The result goes to UnlockDialogResultHandler, which clears the state and raises the
        // dialog flag on failure.
        model.unlockEpisode(
            episodeNumber,
            UnlockDialogResultHandler(
                pageCounter,
                chapterIndex,
                episodeState,
                rewardFlagState,
                dialogFlagState
            )
        )
    }
}
