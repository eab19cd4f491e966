/*
 * Runs as the background job that is enqueued for data push messages. It clears the app cache
 * through CacheCleaner and reports success whatever the clear does.
 */
package com.norririx.skits.shortplay.ui.fcm

import android.content.Context
import androidx.work.Worker
import androidx.work.WorkerParameters
import unnamed.CacheCleaner

class MyWorker(appContext: Context, workerParams: WorkerParameters) :
    Worker(appContext, workerParams) {
    override fun doWork(): Result {
        CacheCleaner.clearCache(
            applicationContext
        )
        return Result.success()
    }

    companion object {
        const val TAG = "MyWorker"
    }
}
