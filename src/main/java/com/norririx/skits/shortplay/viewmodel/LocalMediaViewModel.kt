/*
 * Holds a media list and a selected position as read-only state flows, and records playback
 * history in the Room database. updateMediaList sets both flows. Both saveVideoHistory overloads
 * write a history row with mediaType 1 and the current time, launched in viewModelScope, which is
 * cancelled when the ViewModel is cleared.
 */
package com.norririx.skits.shortplay.viewmodel

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.norririx.skits.shortplay.model.d.Media
import com.norririx.skits.shortplay.model.d.MediaHistoryData
import com.norririx.skits.shortplay.model.room.StpRoomHelp
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

class LocalMediaViewModel : ViewModel() {
    /**
     * Starts as an empty list, paired with position 0 below.
     */
    private val mutableMediaList = MutableStateFlow<List<Media>>(ArrayList())
    val mediaList: StateFlow<List<Media>> = mutableMediaList.asStateFlow()

    private val mutableMediaPosition = MutableStateFlow(0)
    val mediaPosition: StateFlow<Int> = mutableMediaPosition.asStateFlow()

    /**
     * The history row uses the media's id as a string and its fileLocation.
     */
    fun saveVideoHistory(video: Media) {
        viewModelScope.launch {
            StpRoomHelp.database.insertMediaHistory(
                MediaHistoryData(
                    video.id.toString(),
                    video.fileLocation,
                    System.currentTimeMillis(),
                    mediaType = 1
                )
            )
        }
    }

    /**
     * For callers that already have the id and location as strings; it writes the same row shape
     * as the overload above.
     */
    fun saveVideoHistory(hId: String, hUri: String) {
        viewModelScope.launch {
            StpRoomHelp.database.insertMediaHistory(
                MediaHistoryData(
                    hId,
                    hUri,
                    System.currentTimeMillis(),
                    mediaType = 1
                )
            )
        }
    }

    /**
     * These are two separate writes, so a collector of both flows can briefly see the new list
     * with the old position.
     */
    fun updateMediaList(mediaList: List<Media>, position: Int) {
        mutableMediaList.value = mediaList
        mutableMediaPosition.value = position
    }

}
