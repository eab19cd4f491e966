/*
 * One page of albums with its paging numbers and total count.
 */
package com.norririx.skits.shortplay.model.d

data class StpRspAlbums(
    var pageNum: Int = 1,

    var pageSize: Int = 1,

    var total: Int = 1,

    var albums: ArrayList<StpAlbums> = arrayListOf()
)
