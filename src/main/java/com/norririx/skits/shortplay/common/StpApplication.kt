package com.norririx.skits.shortplay.common

import android.app.Application
import com.blankj.utilcode.util.Utils
import com.norririx.skits.shortplay.mobmg.StpMobInit

class StpApplication : Application() {

    override fun onCreate() {
        super.onCreate()
        instance = this
        Utils.init(this)
        StpMobInit.getInstance().init(this)
    }

    companion object {
        private lateinit var instance: StpApplication

        @JvmStatic
        fun getInstance(): StpApplication = instance
    }
}
