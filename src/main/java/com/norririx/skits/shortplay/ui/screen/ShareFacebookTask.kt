/*
 * Shares through ShareHelper to the Facebook app package; on success it passes 30 to taskOver and
 * writes false to the share flag, and otherwise it shows a short toast.
 */
package com.norririx.skits.shortplay.ui.screen

import android.content.Context
import android.widget.Toast
import com.norririx.skits.shortplay.viewmodel.StpUserViewModel
import unnamed.PrefStore
import unnamed.ShareHelper

fun shareFacebookTask(
    context: Context,
    viewModel: StpUserViewModel
) {
    ShareHelper.shareTo(context, "com.facebook.katana") { isSuccess ->
        if (isSuccess) {
            viewModel.taskOver(30)
            PrefStore.getInstance().putBoolean("sp_task_share_fb", false)
        } else {
            Toast.makeText(context, "Not find Facebook", Toast.LENGTH_SHORT).show()
        }
    }
}
