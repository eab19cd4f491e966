/*
 * Records a check-in from the days list only when this row is the selected one and is not yet
 * claimed.
 */
package com.norririx.skits.shortplay.ui.screen

import com.norririx.skits.shortplay.viewmodel.StpUserViewModel

fun checkInSelectedDay(
    index: Int,
    selectedIndex: Int,
    claimed: Boolean,
    viewModel: StpUserViewModel,
    days: List<Number>
) {
    if (index == selectedIndex && !claimed) {
        viewModel.changeCheckedDays(days[index].toInt())
    }
}
