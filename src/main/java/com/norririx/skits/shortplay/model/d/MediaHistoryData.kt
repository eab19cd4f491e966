package com.norririx.skits.shortplay.model.d

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * 媒体播放记录; mediaType 1 is a video, 2 a music track.
 */
@Entity(tableName = "table_media_history")
data class MediaHistoryData(

    @PrimaryKey(autoGenerate = false)
    var historyId: String = "",

    var uri: String = "",

    var saveTime: Long = 0L,

    var playSeek: Long = 0L,

    var mediaType: Int = 1

)
