/*
 * Sets up the app's shared services once per process at startup and keeps the Application
 * reachable from static code through getInstance().
 */
package com.norririx.skits.shortplay.common

import android.app.Application
import com.appsflyer.AppsFlyerLib
import com.blankj.utilcode.util.Utils
import com.hjq.http.EasyHttp
import com.norririx.skits.shortplay.R
import com.norririx.skits.shortplay.mobmg.StpMobInit
import com.norririx.skits.shortplay.model.api.StpApiServer

class StpApplication : Application() {

    override fun onCreate() {
        super.onCreate()
        // The instance is set before any SDK init runs, so code reached from the calls below can
        // already use getInstance(). Calling getInstance() before onCreate throws, because the
        // lateinit field is still unset.
        instance = this
        Utils.init(this)
        EasyHttp.init(this, StpApiServer.getInstance())
        AppsFlyerLib.getInstance().init(getString(R.string.appsflyer_dev_key), null, this)
        StpMobInit.getInstance().init(this)
        StpApiServer.getInstance().fetchAppInfo()
    }

    companion object {
        private lateinit var instance: StpApplication

        @JvmStatic
        fun getInstance(): StpApplication = instance
    }
}
