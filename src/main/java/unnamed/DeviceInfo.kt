package unnamed

import android.os.Build

object DeviceInfo {
    fun getDeviceType(): String? = Build.MANUFACTURER

    fun getSdkVersion(): Int = Build.VERSION.SDK_INT
}
