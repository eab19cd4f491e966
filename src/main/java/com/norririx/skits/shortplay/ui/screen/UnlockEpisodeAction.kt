/*
 * Sends an unlock request for one episode index to StpUserViewModel. The result handler it uses
 * depends on which constructor built the object. The primary constructor leaves counter and
 * rewardFlagState null, so invoke passes a RewardDialogResultHandler. The internal constructor
 * sets both fields, so invoke first halts the countdown with -1 and then passes an
 * UnlockDialogResultHandler, which also clears the reward flag.
 */
package com.norririx.skits.shortplay.ui.screen

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.norririx.skits.shortplay.model.d.StpEpisodeRData
import com.norririx.skits.shortplay.viewmodel.StpUserViewModel

/**
 * 请求解锁剧集并处理结果
 */
@Suppress("FunctionName")
class UnlockEpisodeAction(
    private val viewModel: StpUserViewModel,
    private val episodeIndex: Int,
    private val pageCounter: MutableIntState,
    private val chapterIndex: MutableIntState,
    private val episodeData: MutableState<StpEpisodeRData?>,
    private val dialogFlag: MutableState<Boolean>
) : () -> Unit {
    // Set only by the countdown dialog's constructor below.
    private var counter: MutableIntState? = null
    private var rewardFlagState: MutableState<Boolean>? = null

    // The countdown dialog's coin row also stops the countdown and clears the reward flag.
    internal constructor(model: StpUserViewModel,
                         episodeNumber: Int,
                         counter: MutableIntState,
                         pageCounter:MutableIntState,
                         chapterIndex:MutableIntState,
                         episodeState:MutableState<StpEpisodeRData?>,
                         rewardFlagState:MutableState<Boolean>,
                         dialogFlagState: MutableState<Boolean>
    ) : this(model, episodeNumber, pageCounter, chapterIndex, episodeState, dialogFlagState) {
        this.counter = counter
        this.rewardFlagState = rewardFlagState
    }

    override fun invoke() {
        // The fields are vars, so Kotlin cannot smart-cast them. Copying them into locals lets the
        // null checks below smart-cast.
        val counter = counter
        val rewardFlagState = rewardFlagState
        // The internal constructor sets both fields together, so in practice either both are null
        // or neither is.
        if (counter == null || rewardFlagState == null) {
            viewModel.unlockEpisode(
                episodeIndex,
                RewardDialogResultHandler(
                    pageCounter,
                    chapterIndex,
                    episodeData,
                    dialogFlag
                )
            )
            return
        }
        // Halting the countdown first keeps runRewardCountdown from reaching zero and showing the
        // ad while this unlock request is pending.
        counter.setCounterValue(-1)
        viewModel.unlockEpisode(
            episodeIndex,
            UnlockDialogResultHandler(
                pageCounter,
                chapterIndex,
                episodeData,
                rewardFlagState,
                dialogFlag
            )
        )
    }
}
