/*
 * Describes one tab: a label plus two drawable resource ids, both defaulting to video icons.
 */
package com.norririx.skits.shortplay.model.d

import com.norririx.skits.shortplay.R

data class StpTabData(
    var tabName: String = "",
    var tabIconFRes: Int = R.drawable.icon_t_video_normal,
    var tabIconTRes: Int = R.drawable.icon_t_video_select
)
