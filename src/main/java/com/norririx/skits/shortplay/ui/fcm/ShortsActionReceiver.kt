/*
 * Clears the app cache when a broadcast arrives, at most once per ten minutes, and does nothing
 * while AppConfig.isActive is true. The time of the last clear is kept under mk_last_sppr_time,
 * which SntClearReceiver shares.
 */
package com.norririx.skits.shortplay.ui.fcm

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import unnamed.AppConfig
import unnamed.CacheCleaner
import unnamed.PrefStore

class ShortsActionReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context?, intent: Intent?) {
        if (AppConfig.isActive) return
        val lastClearTime: Long =
            PrefStore.getInstance().getLong("mk_last_sppr_time", 0L)
        val currentTime = System.currentTimeMillis()
        // 600000 ms is ten minutes. A missing timestamp reads as 0, so the first broadcast passes.
        if ((currentTime - lastClearTime) > 600000L) {
            PrefStore.getInstance().putLong("mk_last_sppr_time", currentTime)

            context?.let {
                CacheCleaner.clearCache(it)
            }
            // Resetting the counter starts a new window for SntClearReceiver's extra clears.
            PrefStore.getInstance().putInt("mk_last_fresh_snct", 0)
        }
    }
}
