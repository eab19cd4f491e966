/*
 * Passes 20 to taskOver, then stores true under the watch-chapter done preference key.
 */
package com.norririx.skits.shortplay.ui.screen

import com.norririx.skits.shortplay.viewmodel.StpUserViewModel
import unnamed.PrefStore

fun rewardWatchChapter(viewModel: StpUserViewModel) {
    viewModel.taskOver(20)

    PrefStore.getInstance().putBoolean("sp_task_watch_chapter_done", true)
}
