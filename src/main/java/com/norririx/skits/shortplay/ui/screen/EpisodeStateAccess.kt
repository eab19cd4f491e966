package com.norririx.skits.shortplay.ui.screen

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.norririx.skits.shortplay.model.d.StpEpisodeRData

// Named reads and writes of the player's state holders, as the unlock and ad handlers use them.
// chapterIndex is the current 1-based sort, pageCounter the sort waiting for an unlock, counter
// the countdown before the unlock ad.

fun MutableIntState.getChapterIndex(): Int = intValue

fun MutableIntState.setChapterIndex(value: Int) {
    intValue = value
}

fun MutableIntState.getPageCounter(): Int = intValue

fun MutableIntState.setPageCounter(value: Int) {
    intValue = value
}

fun MutableIntState.getCounterValue(): Int = intValue

fun MutableIntState.setCounterValue(value: Int) {
    intValue = value
}

fun MutableState<StpEpisodeRData?>.getCurrentEpisode(): StpEpisodeRData? = value

fun MutableState<StpEpisodeRData?>.setCurrentEpisode(episode: StpEpisodeRData?) {
    value = episode
}

fun MutableState<StpEpisodeRData?>.setEpisodeData(episode: StpEpisodeRData?) {
    value = episode
}

fun MutableState<Boolean>.setSheetFlag(flag: Boolean) {
    value = flag
}

fun MutableState<Boolean>.setRewardFlag(flag: Boolean) {
    value = flag
}

fun MutableState<Boolean>.setDialogFlag(flag: Boolean) {
    value = flag
}

fun MutableState<Boolean>.getLoadingFlag(): Boolean = value

fun MutableState<Boolean>.setLoadingFlag(flag: Boolean) {
    value = flag
}
