/*
 * Creates the app's default notification channel on first use and leaves it alone after that.
 */
package unnamed

import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.os.Build
import com.norririx.skits.shortplay.R
import com.norririx.skits.shortplay.common.StpApplication

object ChannelSetup {
    /** Makes sure the app's default notification channel exists. */
    fun ensure() {
        // Notification channels exist only from Android O (API 26) on, so earlier versions have
        // nothing to create.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
        val app = StpApplication.getInstance()
        val manager = app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        val id = app.getString(R.string.default_notification_channel_id)
        // Only a missing channel is created; an existing one is left as it is.
        if (manager.getNotificationChannel(id) == null) {
            manager.createNotificationChannel(
                NotificationChannel(id, app.getString(R.string.app_name), NotificationManager.IMPORTANCE_DEFAULT)
            )
        }
    }
}
