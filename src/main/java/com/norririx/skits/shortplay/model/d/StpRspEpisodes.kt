/*
 * Holds one page of episodes plus its paging counts, each defaulting to one.
 */
package com.norririx.skits.shortplay.model.d

data class StpRspEpisodes(
    var totalCount: Int = 1,
    var pageIndex: Int = 1,
    var pageSize: Int = 1,
    var episodes: ArrayList<StpEpisodeInfo> = arrayListOf()
)
