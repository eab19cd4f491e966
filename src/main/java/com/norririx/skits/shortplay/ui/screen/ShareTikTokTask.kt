/*
 * Shares through ShareHelper to whichever of two app packages applies; on success it passes 30 to
 * taskOver and stores false under the share key, and on failure it shows a toast.
 */
package com.norririx.skits.shortplay.ui.screen

import android.content.Context
import android.widget.Toast
import com.norririx.skits.shortplay.viewmodel.StpUserViewModel
import unnamed.PrefStore
import unnamed.ShareHelper

fun shareTikTokTask(
    context: Context,
    viewModel: StpUserViewModel
) {
    // Use the trill package when it is installed, otherwise the musically one
    val packageName = if (!ShareHelper.isAppInstalled(context,
            "com.ss.android.ugc.trill")
    ) {
        "com.zhiliaoapp.musically"
    } else {
        "com.ss.android.ugc.trill"
    }

    ShareHelper.shareTo(context, packageName) { isSuccess ->
        if (isSuccess) {
            viewModel.taskOver(30)
            PrefStore.getInstance().putBoolean("sp_task_share_tk", false)
        } else {
            // This toast appears for any unsuccessful share, not only when the app is missing.
            Toast.makeText(context, "Not find Tiktok", Toast.LENGTH_SHORT).show()
        }
    }
}
