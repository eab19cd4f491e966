package com.norririx.skits.shortplay.model.d

/**
 * The ad unit list; mobInfos stays null when the response omits it.
 */
data class ResponseAdBean(
    var code: Int = 0,
    var mobInfos: ArrayList<StpMobInfo>? = null
)
