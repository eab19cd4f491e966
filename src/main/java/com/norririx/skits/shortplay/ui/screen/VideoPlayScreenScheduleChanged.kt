package com.norririx.skits.shortplay.ui.screen

import com.norririx.skits.shortplay.mobmg.StpMob88Schedule

/**
 * 默认的广告状态回调，不做任何处理
 */
@Suppress("FunctionName")
internal object VideoPlayScreenScheduleChanged : (StpMob88Schedule) -> Unit {
    override fun invoke(text: StpMob88Schedule) {
        // Passes the value to onScheduleChanged, which is empty, so every schedule is ignored.
        onScheduleChanged(text)
    }
    fun onScheduleChanged(schedule: StpMob88Schedule) {

    }
}
