/*
 * Drives the app's push and cache-clearing entry points under Robolectric: a Firebase message
 * handed to MyFirebaseMessagingService, two workers run directly, and two broadcast receivers.
 * Each test starts from a file written into the app's cache directory, and asserts whether that
 * file survives. The background flag in AppConfig gates the receivers and is shared beyond a
 * single test, so it is set to foreground before and after each test. A last-clear timestamp in
 * PrefStore is rewritten so that a broadcast lands inside or outside a receiver's time window.
 */
package com.norririx.skits.shortplay.ui.fcm

import android.app.Notification
import android.app.NotificationManager
import android.content.BroadcastReceiver
import android.content.Intent
import android.os.Bundle
import android.os.Looper
import androidx.work.Data
import androidx.work.ListenableWorker.Result
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import com.norririx.skits.shortplay.AppTestRunner
import com.norririx.skits.shortplay.R
import com.norririx.skits.shortplay.ui.MainActivity
import java.io.File
import java.time.Duration
import java.util.UUID
import kotlin.coroutines.EmptyCoroutineContext
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import unnamed.AppConfig
import unnamed.PrefStore

@RunWith(AppTestRunner::class)
class PushAndCacheTest {

    private val app get() = RuntimeEnvironment.getApplication()
    private val looper get() = shadowOf(Looper.getMainLooper())
    /**
     * Reassigned whenever a test needs a fresh file after a clear; the assertions check existence
     * through this reference.
     */
    private lateinit var cached: File

    @Before
    fun somethingCached() {
        // Set before the file is written, so no test inherits the previous test's background
        // state.
        AppConfig.setInBackground(false)
        cached = cacheFile()
    }

    @After
    fun backInTheForeground() = AppConfig.setInBackground(false)

    /**
     * Always the same name, so calling it again recreates the one file the clearing code removed.
     */
    private fun cacheFile() = File(app.cacheDir, "episode.tmp").apply { writeText("cached") }

    /** A message from Firebase, as the SDK hands it to the app's messaging service. */
    private fun message(vararg payload: Pair<String, String>) {
        val extras = Bundle().apply {
            putString("google.message_id", UUID.randomUUID().toString())
            payload.forEach { (key, value) -> putString(key, value) }
        }
        // setupService creates the service and runs onCreate, and handleIntent goes through the
        // SDK's own dispatch; idle() then runs what was posted to the main looper before the test
        // looks at notifications or work.
        Robolectric.setupService(MyFirebaseMessagingService::class.java)
            .handleIntent(Intent("com.google.android.c2dm.intent.RECEIVE").putExtras(extras))
        looper.idle()
    }

    /** What WorkManager hands a worker, for running one directly (these workers use none of its executors). */
    private fun workerParameters() = WorkerParameters::class.java.constructors.single { it.parameterCount == 12 }.newInstance(
        UUID.randomUUID(), Data.EMPTY, emptyList<String>(), WorkerParameters.RuntimeExtras(), 0, 0,
        null, EmptyCoroutineContext, null, null, null, null
    ) as WorkerParameters

    /**
     * An explicit intent reaches exactly this receiver class; idle() runs only due tasks, so
     * SntClearReceiver's delayed clear also needs idleFor.
     */
    private fun broadcast(receiver: Class<out BroadcastReceiver>) {
        app.sendBroadcast(Intent(app, receiver))
        looper.idle()
    }

    /**
     * Stores now minus the given minutes: 9 gives a stamp 540000 ms old, inside a 10-minute
     * window, and 11 gives 660000 ms, outside it.
     */
    private fun lastClearMinutesAgo(minutes: Long) =
        PrefStore.getInstance().putLong("mk_last_sppr_time", System.currentTimeMillis() - minutes * 60_000)

    @Test
    fun notificationPayloadPostsANotificationWhoseTapOpensMainActivity() {
        message("gcm.n.e" to "1", "gcm.n.body" to "New episodes are out")
        val notification = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications.single()
        assertEquals(app.getString(R.string.fcm_message), notification.extras.getString(Notification.EXTRA_TITLE))
        assertEquals("New episodes are out", notification.extras.getString(Notification.EXTRA_TEXT))

        // send() fires the PendingIntent, which Robolectric records as a started activity instead
        // of launching it.
        notification.contentIntent.send()
        assertEquals(MainActivity::class.java.name, shadowOf(app).nextStartedActivity.component?.className)
    }

    @Test
    fun dataPayloadHandsMyWorkerToWorkManagerAndTheWorkerClearsTheCache() {
        // WorkManager runs no work under Robolectric (it takes the test for a secondary process), so the
        // request is checked and the worker run directly.
        val workManager = WorkManager.getInstance(app)
        // Counted before the message so that requests already stored under this tag do not matter;
        // only an increase of one is asserted.
        val requests = workManager.getWorkInfosByTag(MyWorker::class.java.name).get().size
        message("refresh" to "episodes")
        assertEquals(requests + 1, workManager.getWorkInfosByTag(MyWorker::class.java.name).get().size)

        // Runs on the test thread; a success result together with the missing file shows the
        // worker clears the cache itself.
        assertEquals(Result.success(), MyWorker(app, workerParameters()).doWork())
        assertFalse(cached.exists())
    }

    @Test
    fun shortsWorkManagerClearsTheCache() {
        assertEquals(Result.success(), ShortsWorkManager(app, workerParameters()).doWork())
        assertFalse(cached.exists())
    }

    @Test
    fun broadcastsClearTheCacheWhileTheAppIsInTheBackground() {
        // Background first, because in the foreground neither receiver does anything.
        AppConfig.setInBackground(true)
        broadcast(ShortsActionReceiver::class.java)
        assertFalse(cached.exists())

        cached = cacheFile()
        broadcast(SntClearReceiver::class.java)
        // SntClearReceiver clears only after a delay on the main looper's clock, so 10 s of that
        // clock pass before the check.
        looper.idleFor(Duration.ofSeconds(10))
        assertFalse(cached.exists())
    }

    @Test
    fun receiversKeepTheirTimeWindows() {
        // In the foreground neither does anything.
        broadcast(ShortsActionReceiver::class.java)
        broadcast(SntClearReceiver::class.java)
        // 11 s covers SntClearReceiver's 10-second delay, so a file that survives means "did
        // nothing", not "not yet".
        looper.idleFor(Duration.ofSeconds(11))
        assertTrue(cached.exists())

        // ShortsActionReceiver clears once in 10 minutes.
        AppConfig.setInBackground(true)
        lastClearMinutesAgo(9)
        broadcast(ShortsActionReceiver::class.java)
        assertTrue(cached.exists())
        lastClearMinutesAgo(11)
        broadcast(ShortsActionReceiver::class.java)
        assertFalse(cached.exists())

        // SntClearReceiver clears 10 s after the broadcast; within 10 minutes of the last clear it
        // clears five times more, then no more.
        lastClearMinutesAgo(11)
        // Six clears in total: the first with the 11-minute-old stamp, then five inside the new
        // window. Each round checks that the file still exists at 9 s and is gone at 10 s.
        repeat(6) {
            cached = cacheFile()
            broadcast(SntClearReceiver::class.java)
            looper.idleFor(Duration.ofSeconds(9))
            assertTrue(cached.exists())
            looper.idleFor(Duration.ofSeconds(1))
            assertFalse(cached.exists())
        }
        // A seventh broadcast given 11 s must leave this file in place.
        cached = cacheFile()
        broadcast(SntClearReceiver::class.java)
        looper.idleFor(Duration.ofSeconds(11))
        assertTrue(cached.exists())
    }
}
