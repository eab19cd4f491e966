package com.norririx.skits.shortplay.ui.screen

import com.norririx.skits.shortplay.viewmodel.StpUserViewModel
import unnamed.PrefStore

fun rewardWatchAd(viewModel: StpUserViewModel) {
    // Grants 20, then records the done flag, on every call.
    viewModel.completeTask(20)

    PrefStore.instance().putBoolean("sp_task_watch_ad_done", true)
}
