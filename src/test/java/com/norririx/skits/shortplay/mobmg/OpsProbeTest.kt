package com.norririx.skits.shortplay.mobmg

import android.content.Intent
import android.os.Bundle
import android.os.Looper
import com.google.firebase.messaging.RemoteMessage
import com.norririx.skits.shortplay.AppTestRunner
import com.norririx.skits.shortplay.ui.fcm.MyFirebaseMessagingService
import com.norririx.skits.shortplay.ui.fcm.ShortsActionReceiver
import java.io.File
import java.time.Duration
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import unnamed.AppConfig

@RunWith(AppTestRunner::class)
class OpsProbeTest {
    @Test
    fun a() {
        println("PROBE a t=" + System.currentTimeMillis())
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(100))
        println("PROBE a t2=" + System.currentTimeMillis())
        val app = RuntimeEnvironment.getApplication()
        println("PROBE fg=" + com.blankj.utilcode.util.AppUtils.isAppForeground())
        AppConfig.setInBackground(true)
        File(app.cacheDir, "x").writeText("x")
        app.sendBroadcast(Intent(app, ShortsActionReceiver::class.java))
        shadowOf(Looper.getMainLooper()).idle()
        println("PROBE receiver cleared=" + !File(app.cacheDir, "x").exists())
        AppConfig.setInBackground(false)
        val svc = Robolectric.setupService(MyFirebaseMessagingService::class.java)
        val b = Bundle().apply { putString("gcm.n.title", "T"); putString("gcm.n.body", "Hello body"); putString("google.message_id", "m1") }
        svc.handleIntent(Intent("com.google.android.c2dm.intent.RECEIVE").putExtras(b))
        shadowOf(Looper.getMainLooper()).idle()
        val nm = shadowOf(app.getSystemService(android.app.NotificationManager::class.java))
        println("PROBE notifs=" + nm.allNotifications.map { it.extras.getString("android.text") })
        File(app.cacheDir, "y").writeText("y")
        svc.handleIntent(Intent("com.google.android.c2dm.intent.RECEIVE").putExtras(Bundle().apply { putString("k", "v"); putString("google.message_id", "m2") }))
        for (i in 0..50) { shadowOf(Looper.getMainLooper()).idle(); if (!File(app.cacheDir, "y").exists()) break; Thread.sleep(50) }
        println("PROBE worker cleared=" + !File(app.cacheDir, "y").exists())
    }
    @Test
    fun b() {
        println("PROBE b t=" + System.currentTimeMillis())
    }
}
