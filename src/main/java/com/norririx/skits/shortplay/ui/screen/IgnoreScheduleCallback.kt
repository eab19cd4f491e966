/*
 * Schedule callback passed to an interstitial show whose events need no handling.
 */
package com.norririx.skits.shortplay.ui.screen

import com.norririx.skits.shortplay.mobmg.StpMobSchedule

object IgnoreScheduleCallback : (StpMobSchedule) -> Unit {
    override fun invoke(schedule: StpMobSchedule) {
    }
}
