/*
 * Adds the currently selected media to the Room-backed history table with the current wall-clock
 * time and media type 2. When no media is selected it writes nothing. Both the id and the uri are
 * stored as strings, and the function suspends around the database call.
 */
package com.norririx.skits.shortplay.ui.screen

import androidx.compose.runtime.MutableState
import com.norririx.skits.shortplay.model.d.Media
import com.norririx.skits.shortplay.model.d.MediaHistoryData
import com.norririx.skits.shortplay.model.room.StpRoomHelp

internal suspend fun saveCurrentMediaHistory(currentMedia: MutableState<Media?>) {
    val media = getCurrentMedia(currentMedia)
    media?.let {
        StpRoomHelp.database.insertMediaHistory(
            MediaHistoryData(
                it.id.toString(),
                it.uri.toString(),
                System.currentTimeMillis(),
                mediaType = 2
            )
        )
    }
}
