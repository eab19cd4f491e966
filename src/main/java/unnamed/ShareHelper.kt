package unnamed

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import com.norririx.skits.shortplay.R

/**
 * Shares the app's store link into one given app (the share tasks of the coins page).
 */
object ShareHelper {

    fun isAppInstalled(context: Context, packageName: String): Boolean = try {
        context.packageManager.getPackageInfo(packageName, 0)
        true
    } catch (e: PackageManager.NameNotFoundException) {
        false
    }

    /** callback(true) once the share sheet of packageName is opened, false when that app is missing. */
    fun shareTo(context: Context, packageName: String, callback: (Boolean) -> Unit) {
        if (!isAppInstalled(context, packageName)) {
            callback(false)
            return
        }
        val intent = Intent(Intent.ACTION_SEND)
            .setType("text/plain")
            .setPackage(packageName)
            .putExtra(Intent.EXTRA_TEXT, context.getString(R.string.gp_play_link))
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        try {
            context.startActivity(intent)
            callback(true)
        } catch (e: ActivityNotFoundException) {
            callback(false)
        }
    }
}
