/*
 * A single shared object that accepts StpMobSchedule events. invoke forwards to onScheduleChanged,
 * whose body is empty, so every event is dropped.
 */
package com.norririx.skits.shortplay.ui.screen

import com.norririx.skits.shortplay.mobmg.StpMobSchedule

/**
 * 默认的广告状态回调，不做任何处理
 */
@Suppress("FunctionName")
internal object VideoPlayScreenScheduleChanged : (StpMobSchedule) -> Unit {
    override fun invoke(text: StpMobSchedule) {
        onScheduleChanged(text)
    }
    fun onScheduleChanged(schedule: StpMobSchedule) {

    }
}
