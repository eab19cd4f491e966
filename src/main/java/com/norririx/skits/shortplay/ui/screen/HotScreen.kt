/*
 * Shows a splash screen whose progress bar fills while an ad is prepared through StpMgOpenMob,
 * then reports through onResult whether the flow ended with isClose set. The countDown effect runs
 * first: it settles consent, flips isPreload and fills the bar over about fifteen seconds.
 * isPreload in turn starts the Mobile Ads SDK and the StpMgOpenMob loop. Both effects share
 * progress, isPaused, isClose and countDown, and each path ends by setting countDown to 0. That
 * relaunches the countDown effect into its finishing branch. A shown ad sets isPaused, which halts
 * the bar until that ad's CLOSE callback completes it.
 */
package com.norririx.skits.shortplay.ui.screen

import android.app.Activity
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import com.google.android.gms.ads.MobileAds
import com.norririx.skits.shortplay.common.ext.isEuropeanCountry
import com.norririx.skits.shortplay.mobmg.StpMobEnum
import com.norririx.skits.shortplay.mobmg.StpMgInterMob
import com.norririx.skits.shortplay.mobmg.StpMgOpenMob
import com.norririx.skits.shortplay.mobmg.StpMobSchedule
import kotlin.random.Random
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import unnamed.AppConfig
import unnamed.ConsentManager
import com.norririx.skits.shortplay.R

@Composable
fun HotScreen(onResult: (Boolean) -> Unit = {}) {
    // With enabled set to false this handler never intercepts back presses, so the system back
    // behaviour stays in place.
    BackHandler(false) {}
    // Fraction from 0 to 1 shown by the bar; both effects write it, and reaching 1f ends the
    // waiting loop's condition.
    var progress by remember { mutableFloatStateOf(0f) }
    // Key of the second effect: starting at 1 makes it run once on entry, and any path that sets
    // it to 0 relaunches it into the finishing branch; setting 0 again does not relaunch it, since
    // the key is unchanged.
    var countDown by remember { mutableIntStateOf(1) }
    // Remembered, so the coroutines below and the effect relaunched by countDown share one value.
    var isClose by remember { mutableStateOf(false) }
    // Set when an ad reports SHOW_SUCCESS; it skips the consent step and stops the waiting loop,
    // so the bar waits for that ad's CLOSE callback instead.
    var isPaused by remember { mutableStateOf(false) }
    // Turned true once loading may start; it keys the first effect, which does the SDK start-up.
    var isPreload by remember { mutableStateOf(false) }
    val mContext = LocalContext.current
    val scope = rememberCoroutineScope()
    // The initial launch with isPreload false does nothing; only the change to true starts the
    // work.
    LaunchedEffect(
        isPreload
    ) {
        if (isPreload) {
            scope.launch {
                // SDK initialisation runs off the main thread, and the loop is then started back
                // on Main.
                withContext(Dispatchers.IO) {
                    MobileAds.initialize(mContext.applicationContext) {}
                    withContext(Dispatchers.Main) {
                        // Each status from the loop picks a branch: LOAD_SUCCESS shows the ad at
                        // once, DIS_PLAY only starts StpMgInterMob's cache load, and any other
                        // status treats loading as over.
                        StpMgOpenMob.getInstance()
                            .startLoopOpen(mContext, StpMobEnum.OP_SCREEN) {
                                when (it) {
                                    StpMobSchedule.LOAD_SUCCESS -> {
                                        scope.launch {
                                            // When findActivity yields null no ad is shown here,
                                            // and the countdown loop is left to finish the screen.
                                            val activity = mContext.findActivity()
                                            if (activity != null) {
                                                StpMgOpenMob.getInstance().show(
                                                    activity,
                                                    StpMobEnum.OP_SCREEN,
                                                ) {
                                                    when (it) {
                                                        StpMobSchedule.SHOW_SUCCESS -> {
                                                            isPaused = true
                                                        }

                                                        StpMobSchedule.CLOSE -> {
                                                            scope.launch {
                                                                // With AppConfig.isPendingHot set, the flag is
                                                                // consumed and the screen ends at once without
                                                                // filling the bar.
                                                                if (AppConfig.isPendingHot) {
                                                                    AppConfig.isPendingHot = false
                                                                    countDown = 0
                                                                } else {
                                                                    // Fills the rest in three steps over 1.2 s: from
                                                                    // progress 0.4 the step is 0.2, giving 0.6, 0.8 and
                                                                    // then 1f before countDown drops to 0.
                                                                    val step =
                                                                        (1f - progress) / 3
                                                                    progress += step
                                                                    delay(600)
                                                                    progress += step
                                                                    delay(600)
                                                                    progress = 1f
                                                                    countDown = 0
                                                                }
                                                            }
                                                        }

                                                        else -> {
                                                            // Any other show status only starts StpMgInterMob's
                                                            // cache load; the screen stays until the loop or
                                                            // another callback ends it.
                                                            scope.launch {
                                                                StpMgInterMob.getInstance()
                                                                    .startLoadCache(mContext)
                                                            }
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                    }

                                    StpMobSchedule.DIS_PLAY -> {
                                        scope.launch {
                                            StpMgInterMob.getInstance().startLoadCache(mContext)
                                        }

                                    }

                                    else -> {
                                        // Marks the flow closed, which makes the waiting loop
                                        // return without its own show attempt; this is the value
                                        // later passed to onResult.
                                        isClose = true
                                        scope.launch {
                                            // Same three-step fill, but over 1.3 s, then countDown
                                            // 0 finishes the screen.
                                            val step = (1f - progress) / 3
                                            progress += step
                                            delay(800)
                                            progress += step
                                            delay(500)
                                            progress = 1f
                                            countDown = 0
                                        }
                                    }
                                }
                            }
                    }
                }
            }
        }
    }
    LaunchedEffect(countDown) {
        // A positive countDown means the waiting phase; zero means finish.
        if (countDown > 0) {
            // Local flag captured by the consent callback; while it stays true the loop grows the
            // bar slowly by a fixed 0.03 per step.
            var shouldShowAd = true
            if (progress < 1f && !isPaused) {
                // Ask for consent first where required; loading starts once it is settled
                if (isEuropeanCountry()) {
                    ConsentManager.getInstance(mContext).run {
                        // The callback may run after the form is dismissed. The canRequestAds check
                        // below starts preloading at once when ads may already be requested.
                        requestConsent(mContext as Activity) {
                            shouldShowAd = false
                            isPreload = true
                        }
                        if (canRequestAds()) {
                            shouldShowAd = false
                            isPreload = true
                        }
                    }
                } else {
                    // Outside Europe no consent step runs, so loading starts at once and the bar
                    // uses the randomised increments.
                    shouldShowAd = false
                    isPreload = true
                }
            }
            withContext(Dispatchers.IO) {
                // Fifteen steps of 1000 ms each; remainingSteps counts them down.
                val totalWaitTimeMillis = 15000L
                val maxSteps = 15
                val delayPerStep = totalWaitTimeMillis / maxSteps
                var remainingSteps = maxSteps
                // Advance the progress bar step by step until full or an ad becomes ready
                while (progress < 1f) {
                    if (isPaused) {
                        return@withContext
                    }
                    if (isClose) {
                        return@withContext
                    }
                    // canShow is polled only once remainingSteps is 9 or less, after six steps, so
                    // the bar runs about six seconds before any early jump to full.
                    if (remainingSteps < 10) {
                        if (StpMgOpenMob.getInstance().canShow()) {
                            progress = 1f
                            break
                        }
                    }
                    remainingSteps--
                    delay(delayPerStep)
                    // In the slow mode 0.03 per step needs 34 steps to pass 1f, and remainingSteps
                    // keeps falling below zero meanwhile, since only the other branches use it.
                    if (shouldShowAd) {
                        progress += 0.03f
                    } else if (remainingSteps == 1) {
                        progress = 1f
                    } else {
                        val incrementPercentage = Random.nextInt(5, 15)
                        // Takes 50 to 140 percent of an even share of what is left: at progress
                        // 0.3 with remainingSteps 7 and a draw of 10, the increment is 0.7 * 10 /
                        // 10 / 7 = 0.1.
                        val increment = (1f - progress) * incrementPercentage / 10 / remainingSteps
                        progress += increment
                    }
                }
                // Reached only when the loop ended with progress at 1f, not through the isPaused
                // or isClose returns; the show callback then decides how the screen ends.
                scope.launch {
                    StpMgOpenMob.getInstance().show(
                        mContext as Activity, StpMobEnum.OP_SCREEN
                    ) {
                        when (it) {
                            StpMobSchedule.SHOW_SUCCESS -> {
                                isPaused = true
                            }

                            StpMobSchedule.CLOSE -> {
                                scope.launch {
                                    if (AppConfig.isPendingHot) {
                                        AppConfig.isPendingHot = false
                                        countDown = 0
                                    } else {
                                        val step =
                                            (1f - progress) / 3
                                        progress += step
                                        delay(600)
                                        progress += step
                                        delay(600)
                                        progress = 1f
                                        countDown = 0
                                    }
                                }
                            }

                            else -> {
                                // Any status other than a shown or closed ad ends the screen right
                                // away with isClose true.
                                isClose = true
                                countDown = 0
                            }
                        }
                    }
                }
            }
        } else {
            // Finishing branch: the loop is stopped before the result goes out, and onResult
            // receives the current isClose.
            StpMgOpenMob.getInstance().stopLoopOpen()
            onResult(isClose)
        }
    }
    OnLifecycleEvent { _, event ->
        when (event) {
            Lifecycle.Event.ON_RESUME -> {
                // Once the flow has finished, each later resume reports false again, so onResult
                // can be called more than once.
                if (countDown == 0) {
                    onResult(false)
                }
            }

            else -> {

            }
        }
    }
    // The splash art fills the width at the top, with the logo and name centred over it, and the
    // bar sits 120 dp above the bottom.
    Box(
        modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart
    ) {
        Box(
            modifier = Modifier.fillMaxWidth(), contentAlignment = Alignment.TopStart
        ) {
            Image(
                painter = painterResource(R.drawable.bg_splash),
                contentDescription = null,
                contentScale = ContentScale.FillWidth
            )
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .align(Alignment.Center),
                verticalArrangement = Arrangement.Center,
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                Image(painter = painterResource(R.drawable.logo_app), contentDescription = null)
                Spacer(modifier = Modifier.height(20.dp))
                Image(
                    painter = painterResource(R.drawable.text_app_name_splash),
                    contentDescription = null
                )
            }
        }
        Box(
            modifier = Modifier
                .align(Alignment.BottomCenter)
                .padding(bottom = 120.dp),
            contentAlignment = Alignment.TopStart
        ) {
            // Reads progress through a lambda, so each write from the effects redraws the bar; it
            // spans half the screen width.
            LinearProgressIndicator(
                progress = { progress },
                modifier = Modifier
                    .fillMaxWidth(0.5f)
                    .height(20.dp),
                color = Color(0xFFFA585A),
                trackColor = Color(0xFFFDFDFD),
                strokeCap = StrokeCap.Round,
            )
        }
    }
}
