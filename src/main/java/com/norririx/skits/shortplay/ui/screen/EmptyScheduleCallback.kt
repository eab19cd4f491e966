package com.norririx.skits.shortplay.ui.screen

import com.norririx.skits.shortplay.mobmg.StpMob88Schedule

/**
 * Accepts every ad schedule event and does nothing with it.
 */
object EmptyScheduleCallback : (StpMob88Schedule) -> Unit {
    override fun invoke(schedule: StpMob88Schedule) {
    }
}
