/*
 * Holds one episode's fields in a mutable data class whose defaults give Kotlin a no-argument
 * constructor.
 */
package com.norririx.skits.shortplay.model.d

/**
 * Defaults are episodeNumber 1, coins 0, and empty strings for every text field.
 */
data class StpEpisodeInfo(
    var id: String = "",
    var episodeNumber: Int = 1,
    var coins: Int = 0,
    var title: String = "",
    var cover: String = "",
    var videoUrl: String = "",
    var playUrl: String = "",
    var videoId: String = "",
    var language: String = "",
    var quality: String = "",
    var createTime: String = "",
    var updateTime: String = "",
    var description: String = "",
    var remark: String = ""
)
