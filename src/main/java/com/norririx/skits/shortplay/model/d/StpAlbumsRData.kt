/*
 * Room entity for one album's watch-history row, holding its display metadata and last playback
 * position.
 */
package com.norririx.skits.shortplay.model.d

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * The primary key isn't generated, so callers must supply each albumId themselves.
 */
@Entity(tableName = "table_albums_history")
data class StpAlbumsRData(
    @PrimaryKey(autoGenerate = false)
    var albumId: String = "", // 主键 Key
    var title: String = "Title",
    var introduction: String = "Introduction",
    var coverUrl: String = "",
    var tags: String = "",
    var totalEpisode: Int = 20,
    var playEpisode: Int = 1,
    var playSeek: Long = 0,
    var saveTime: Long = 0,
)
