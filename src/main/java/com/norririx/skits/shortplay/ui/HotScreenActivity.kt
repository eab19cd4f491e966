/*
 * Shows the HotScreen composable as its own activity, unless an open ad or an interstitial ad is
 * already on screen. When HotScreen reports that it is done, the activity clears the hot-screen
 * flag and makes sure MainActivity exists. If the result is true it then asks for the exit
 * interstitial, and finally it finishes.
 */
package com.norririx.skits.shortplay.ui

import android.content.Intent
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.ui.Modifier
import com.norririx.skits.shortplay.mobmg.StpMgInterMob
import com.norririx.skits.shortplay.mobmg.StpMgOpenMob
import com.norririx.skits.shortplay.ui.screen.HotScreen
import com.norririx.skits.shortplay.ui.theme.ShortPlayTheme
import com.blankj.utilcode.util.ActivityUtils
import unnamed.AppConfig

class HotScreenActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        enableEdgeToEdge()

        // Finishing right away keeps this screen from being laid over an ad that is already
        // showing.
        if (StpMgOpenMob.getInstance().isShowing || StpMgInterMob.getInstance().isShowingAd()) {
            finish()
            return
        }

        AppConfig.logEvent("HotScreen")

        setContent {
            ShortPlayTheme {
                Surface(
                    modifier = Modifier
                        .fillMaxSize(),
                    color = MaterialTheme.colorScheme.background
                ) {
                    HotScreen { result ->
                        AppConfig.setHotScreenShowing(false)
                        // MainActivity is started only when it is not already in the stack, so
                        // finishing this activity never leaves the task empty.
                        if (!ActivityUtils.isActivityExistsInStack(MainActivity::class.java)) {
                            startActivity(Intent(this, MainActivity::class.java))
                        }
                        if (result) {
                            // This call comes before finish(), so the activity passed in is still
                            // running.
                            StpMgInterMob.getInstance().checkShowExitMob(this)
                        }
                        finish()
                    }
                }
            }
        }
    }

}
