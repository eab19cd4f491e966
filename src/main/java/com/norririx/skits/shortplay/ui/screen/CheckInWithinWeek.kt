/*
 * Records a check-in from the days list for any index below seven.
 */
package com.norririx.skits.shortplay.ui.screen

import com.norririx.skits.shortplay.viewmodel.StpUserViewModel

fun checkInWithinWeek(
    index: Int,
    viewModel: StpUserViewModel,
    days: List<Number>
) {
    if (index < 7) {
        viewModel.changeCheckedDays(days[index].toInt())
    }
}
