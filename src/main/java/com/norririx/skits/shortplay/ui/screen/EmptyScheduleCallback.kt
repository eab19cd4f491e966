/*
 * Schedule callback that accepts any StpMobSchedule event and does nothing.
 */
package com.norririx.skits.shortplay.ui.screen

import com.norririx.skits.shortplay.mobmg.StpMobSchedule

object EmptyScheduleCallback : (StpMobSchedule) -> Unit {
    override fun invoke(schedule: StpMobSchedule) {
    }
}
