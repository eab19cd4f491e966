package com.norririx.skits.shortplay.ui.screen

import com.norririx.skits.shortplay.mobmg.StpMob88Schedule

/**
 * Used for interstitial ad events, all of which are ignored.
 */
object IgnoreScheduleCallback : (StpMob88Schedule) -> Unit {
    override fun invoke(schedule: StpMob88Schedule) {
    }
}
