/*
 * Resets the unlock flow's shared Compose state in one call. The counter is set to -1, the episode
 * slot is cleared and the reward flag is turned off.
 */
package com.norririx.skits.shortplay.ui.screen

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.norririx.skits.shortplay.model.d.StpEpisodeRData

/**
 * 重置解锁状态
 */
@Suppress("FunctionName")
internal class ResetUnlockAction( private val counter: MutableIntState,
                                 private val episodeState:MutableState<StpEpisodeRData?>,
                                 private val rewardFlagState:MutableState<Boolean>):()->Unit {
    override fun invoke() {
        // runRewardCountdown neither decrements nor shows the ad for a negative counter, so -1
        // halts the countdown.
        counter.setCounterValue(-1)
        episodeState.setEpisodeData(null)
        rewardFlagState.setRewardFlag(false)
    }
}
