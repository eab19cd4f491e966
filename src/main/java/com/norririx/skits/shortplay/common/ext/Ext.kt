/*
 * Small device and UI helpers: the device id, the install time, debug logging, short toasts, and
 * the country check that decides whether the consent form is needed.
 */
package com.norririx.skits.shortplay.common.ext

import android.content.Context
import android.content.pm.PackageManager
import android.telephony.TelephonyManager
import android.util.Log
import android.widget.Toast
import com.blankj.utilcode.util.DeviceUtils
import com.blankj.utilcode.util.Utils
import java.util.Locale

/** The id the server knows this device by. */
fun getAndroidId(): String = DeviceUtils.getAndroidID()

/**
 * Returns 0L when the package manager cannot find this app's own package.
 */
fun getFirstInstallTime(context: Context): Long = try {
    context.packageManager.getPackageInfo(context.packageName, 0).firstInstallTime
} catch (e: PackageManager.NameNotFoundException) {
    0L
}

fun logDebug(msg: String, tag: String = "ShortPlay") {
    Log.d(tag, msg)
}

fun String.showToast(context: Context) {
    Toast.makeText(context, this, Toast.LENGTH_SHORT).show()
}

private val consentCountries = setOf(
    "AT", "BE", "BG", "HR", "CY", "CZ", "DK", "EE", "FI", "FR", "DE", "GR", "HU", "IE", "IT", "LV",
    "LT", "LU", "MT", "NL", "PL", "PT", "RO", "SK", "SI", "ES", "SE", "IS", "LI", "NO", "GB", "CH"
)

/** True where the user's country (SIM, then network, then locale) needs the consent form. */
fun isEuropeanCountry(): Boolean {
    // The nullable cast lets a missing telephony service fall through to the locale's country.
    val tm = Utils.getApp().getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager?
    val country = tm?.simCountryIso?.takeIf { it.isNotEmpty() }
        ?: tm?.networkCountryIso?.takeIf { it.isNotEmpty() }
        ?: Locale.getDefault().country
    // Upper-casing with Locale.US lets a lowercase SIM code such as "de" match. An empty locale
    // country matches nothing, so the result is false.
    return country.uppercase(Locale.US) in consentCountries
}
