/*
 * Handles broadcasts by scheduling a cache clear ten seconds later. It is throttled through the
 * same preference keys as ShortsActionReceiver and is skipped while AppConfig.isActive is true.
 */
package com.norririx.skits.shortplay.ui.fcm

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Handler
import android.os.Looper
import unnamed.AppConfig
import unnamed.CacheCleaner
import unnamed.PrefStore

class SntClearReceiver : BroadcastReceiver() {

    fun scheduleClear(context: Context?) {
        context?.let {
            // The clear runs on the main thread after onReceive has returned, and it is lost if
            // the process ends first.
            Handler(Looper.getMainLooper()).postDelayed({
                CacheCleaner.clearCache(it)
            }, 10000L)
        }
    }

    override fun onReceive(context: Context?, intent: Intent?) {
        if (AppConfig.isActive) return
        val lastClearTime: Long =
            PrefStore.getInstance().getLong("mk_last_sppr_time", 0L)
        val currentTime = System.currentTimeMillis()
        // Past the ten-minute window, the timestamp is renewed, a clear is scheduled and the
        // counter is reset to 0.
        if ((currentTime - lastClearTime) > 600000L) {
            PrefStore.getInstance().putLong("mk_last_sppr_time", currentTime)
            scheduleClear(context)
            PrefStore.getInstance().putInt("mk_last_fresh_snct", 0)
        } else {
            // Inside the window, counts 0 to 4 each schedule a clear, which allows five extra
            // clears. From 5 on, only the counter grows until the next window resets it.
            val freshCount: Int =
                PrefStore.getInstance().getInt("mk_last_fresh_snct", 0)
            if (freshCount < 5) {
                scheduleClear(context)
            }
            PrefStore.getInstance().putInt("mk_last_fresh_snct", freshCount + 1)
        }
    }
}
