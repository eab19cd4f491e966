/*
 * Room row for table_episodes_like, holding one episode's display data, its place within its album
 * and when it was saved.
 */
package com.norririx.skits.shortplay.model.d

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "table_episodes_like")
data class StpEpisodeRData(

    @PrimaryKey(autoGenerate = false)
    var episodeId: String = "",

    var title: String = "Title",

    var introduction: String = "Introduction",

    var coverUrl: String = "",

    var videoUrl: String = "",

    //剧集索引
    var sort: Int = 1,

    //总剧集数
    var totalEpisodeCount: Int = 20,

    var locking: Int = 0,

    var albumId: String = "",

    var saveTime: Long = 0

)
