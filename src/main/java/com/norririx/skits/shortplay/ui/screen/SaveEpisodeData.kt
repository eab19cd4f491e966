package com.norririx.skits.shortplay.ui.screen

import androidx.compose.runtime.MutableState
import com.norririx.skits.shortplay.model.d.StpEpisodeRData
import com.norririx.skits.shortplay.model.room.StpRoomHelp

suspend fun saveEpisodeData(
    currentEpisode: MutableState<StpEpisodeRData?>,
    title: String,
    coverUrl: String,
    totalEpisodeCount: Int,
    loadingFlag: MutableState<Boolean>
) {
    // Nothing is saved when there is no current episode.
    currentEpisode.getCurrentEpisode()?.apply {
        // loadingFlag alternates. When false, the episode is inserted with the new title, cover,
        // count and save time, and the flag is set. When true, the stored row is removed and the
        // flag cleared.
        if (!loadingFlag.getLoadingFlag()) {
            this.title = title
            this.coverUrl = coverUrl
            this.totalEpisodeCount = totalEpisodeCount
            saveTime = System.currentTimeMillis()
            StpRoomHelp.database.insertEpisodes(this)
            loadingFlag.setLoadingFlag(true)
        } else {
            StpRoomHelp.database.deleteEpisode(this)
            loadingFlag.setLoadingFlag(false)
        }
    }
}
