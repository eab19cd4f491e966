/*
 * Background job that clears the cache through CacheCleaner and maps its Boolean result to success
 * or failure. A false result marks the work failed, not retried.
 */
package com.norririx.skits.shortplay.ui.fcm

import android.content.Context
import androidx.work.Worker
import androidx.work.WorkerParameters
import unnamed.CacheCleaner

class ShortsWorkManager(context: Context, workerParams: WorkerParameters) :
    Worker(context, workerParams) {
    override fun doWork(): Result {
        val cleanResult = CacheCleaner.clearCache(
            applicationContext
        )
        return if (cleanResult) {
            Result.success()
        } else {
            Result.failure()
        }
    }
}
