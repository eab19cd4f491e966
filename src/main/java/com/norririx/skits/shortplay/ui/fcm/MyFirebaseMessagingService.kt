/*
 * Handles incoming push messages and new registration tokens. A message with a data payload goes
 * through shouldUseWorkManager, which either enqueues a one-time MyWorker job or calls
 * handleWorkSkipped. Separately, a message whose notification part has a body is shown as a system
 * notification, and tapping it opens MainActivity. The two branches are checked independently, so
 * one message can trigger both. New tokens are passed to sendRegistrationTokenToServer.
 */
package com.norririx.skits.shortplay.ui.fcm

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Intent
import android.media.RingtoneManager
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import com.norririx.skits.shortplay.ui.MainActivity
import unnamed.ChannelSetup
import com.norririx.skits.shortplay.R

class MyFirebaseMessagingService : FirebaseMessagingService() {

    override fun onMessageReceived(remoteMessage: RemoteMessage) {
        // A message with an empty data map schedules nothing.
        if (remoteMessage.data.isNotEmpty()) {
            if (shouldUseWorkManager()) {
                scheduleWorker()
            } else {
                handleWorkSkipped()
            }
        }
        // This runs whether or not the data branch ran, and a notification part without a body
        // shows nothing.
        remoteMessage.notification?.let {
            it.body?.let { body ->
                sendNotification(body)
            }
        }
    }

    override fun onNewToken(token: String) {
        sendRegistrationTokenToServer(token)
    }

    fun shouldUseWorkManager(): Boolean {
        return true
    }

    fun handleWorkSkipped() {
        // Nothing is done when the work is not scheduled.
    }

    fun scheduleWorker() {
        // Each data message enqueues a new single request with no chained follow-ups, and repeated
        // requests are not merged.
        val workRequest = OneTimeWorkRequest.Builder(MyWorker::class.java).build()
        WorkManager.getInstance(this).beginWith(workRequest).enqueue()
    }

    fun sendNotification(messageBody: String) {
        val intent = Intent(this, MainActivity::class.java)
        // With FLAG_ACTIVITY_CLEAR_TOP, a tap returns to an existing MainActivity by closing the
        // activities above it.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
        // Request code 0 with the same intent makes every notification reuse one PendingIntent.
        val pendingIntent = PendingIntent.getActivity(
            this,
            0,
            intent,
            PendingIntent.FLAG_IMMUTABLE
        )
        val channelId = getString(R.string.default_notification_channel_id)
        val defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)
        val builder =
            NotificationCompat.Builder(this, channelId).setSmallIcon(R.drawable.ic_notification)
                .setContentTitle(getString(R.string.fcm_message)).setContentText(messageBody)
                .setAutoCancel(true).setSound(defaultSoundUri).setContentIntent(pendingIntent)
        val manager = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
        // Channels exist only from API 26, and the channel must exist before notify for the
        // notification to show there. Creating it again with the same id on later calls does not
        // add a second channel.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            ChannelSetup.ensure()
            val importance: Int = NotificationManager.IMPORTANCE_DEFAULT
            manager.createNotificationChannel(NotificationChannel(channelId, "Channel human readable title", importance))
        }
        // Because the id is fixed at 0, each new notification replaces the previous one instead of
        // stacking.
        manager.notify(0, builder.build())
    }

    fun sendRegistrationTokenToServer(token: String) {
        // Token upload is not implemented.
    }

    companion object
}
