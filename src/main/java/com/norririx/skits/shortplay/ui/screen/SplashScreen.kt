/*
 * Shows a splash screen whose progress bar runs while ad consent is gathered, the Mobile Ads SDK
 * is initialised, and an app-open ad is loaded and maybe shown, then calls onFinish. Four
 * remembered states drive it: progress feeds the bar, counter keys the main effect, flagSet keys
 * the SDK effect, and flagChecked records that the open ad has shown. A positive counter runs one
 * splash pass: consent, then runSplashProgress, then an ad show. Ad callbacks either finish by
 * filling the bar through fillProgressInSteps, which sets counter to 0, or start a new pass by
 * changing counter. A counter of 0 stops the open-ad loop and calls onFinish.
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
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import com.blankj.utilcode.util.AppUtils
import com.google.android.gms.ads.MobileAds
import com.norririx.skits.shortplay.common.ext.isEuropeanCountry
import com.norririx.skits.shortplay.mobmg.StpMobEnum
import com.norririx.skits.shortplay.mobmg.StpMgInterMob
import com.norririx.skits.shortplay.mobmg.StpMgOpenMob
import com.norririx.skits.shortplay.mobmg.StpMobSchedule
import kotlin.jvm.internal.Ref
import kotlin.random.Random
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import unnamed.AppConfig
import unnamed.ConsentManager
import com.norririx.skits.shortplay.R

/**
 * Counter starts at 1 so the first composition runs one pass; the screen ends only when some path
 * writes 0.
 */
@Composable
fun SplashScreen(onFinish: () -> Unit = {}) {
  // A disabled handler intercepts nothing, so back presses reach the next handler in line.
  BackHandler(enabled = false) { }

  val progress = remember { mutableFloatStateOf(0f) }
  val counter = remember { mutableIntStateOf(1) }
  val context = LocalContext.current
  val scope = rememberCoroutineScope()
  // flagChecked turns true once the open ad has shown, which makes runSplashProgress stop with
  // false and skips consent on later passes.
  val flagChecked = remember { mutableStateOf(false) }
  // flagSet turns true after consent is settled or outside Europe, and because it keys the effect
  // below, the SDK setup starts only then.
  val flagSet = remember { mutableStateOf(false) }

  // On first composition flagSet is false, so this body does nothing until the consent path flips
  // it.
  LaunchedEffect(getBooleanStateValue(flagSet)) {
    if (isFlagSet(flagSet)) {
      scope.launch {
        // The SDK is initialised on the IO dispatcher, while the open-ad loop and its callbacks
        // are driven from Main.
        withContext(Dispatchers.IO) {
          MobileAds.initialize(context.applicationContext) {}
          withContext(Dispatchers.Main) {
            StpMgOpenMob.getInstance().startLoopOpen(
                context = context,
                mobEnum = StpMobEnum.OP_SCREEN,
            ) { sch ->
              when (sch) {
                // A loaded ad is shown at once on the host activity; on SHOW_SUCCESS the progress
                // loop stops, on CLOSE the close sequence decides between another pass and
                // finishing, and any other show result only starts the interstitial cache load.
                StpMobSchedule.LOAD_SUCCESS -> {
                  scope.launch {
                    context.findActivity()?.let { act ->
                      StpMgOpenMob.getInstance().show(act, StpMobEnum.OP_SCREEN) { show ->
                        when (show) {
                          StpMobSchedule.SHOW_SUCCESS -> setFlagChecked(flagChecked, true)
                          StpMobSchedule.CLOSE -> scope.launch { runCloseSequence(flagChecked, counter, progress) }
                          else -> scope.launch { StpMgInterMob.getInstance().startLoadCache(context) }
                        }
                      }
                    }
                  }
                }
                // Any load result other than these two fills the bar in thirds 500 ms apart and
                // ends the screen.
                StpMobSchedule.DIS_PLAY -> scope.launch { StpMgInterMob.getInstance().startLoadCache(context) }
                else -> scope.launch { fillProgressInSteps(progress, counter, 500L) }
              }
            }
          }
        }
      }
    }
  }

  // Keyed on counter, so every write of a new value restarts this effect and cancels a running
  // pass.
  LaunchedEffect(getIntStateValue(counter)) {
    if (getIntStateValue(counter) > 0) {
      AppConfig.setSplashActive(true)
      // BooleanRef lets the consent callback, which may fire later, switch runSplashProgress from
      // linear to eased steps mid-run, because the loop reads it on every step.
      val canProgress = Ref.BooleanRef().apply { element = true }
      // Consent is only sought while the bar is unfilled and no ad has shown, so a rerun after an
      // ad skips it.
      if (getProgress(progress) < 1f && !isFlagChecked(flagChecked)) {
        val inEu = isEuropeanCountry()
        if (inEu) {
          val consent = ConsentManager.getInstance(context)
          // Needs the composition's context to be an Activity, or this cast throws.
          consent.requestConsent(context as Activity) {
            canProgress.element = false
            setFlagState(flagSet, true)
          }
          // If ads can already be requested, the SDK path starts without waiting for the consent
          // callback.
          if (consent.canRequestAds()) {
            canProgress.element = false
            setFlagState(flagSet, true)
          }
        } else {
          canProgress.element = false
          setFlagState(flagSet, true)
        }
      }

      val proceed = withContext(Dispatchers.IO) {
        runSplashProgress(canProgress, progress, flagChecked)
      }
      // False means the ad already showed and its callbacks own the rest of the flow.
      if (proceed) {
        scope.launch {
          // When the app is not in the foreground, the counter goes to 0 and the screen finishes without an ad.
          if (AppUtils.isAppForeground()) {
            // A failed or other show result sets counter to 0 and finishes.
            StpMgOpenMob.getInstance().show(context as Activity, StpMobEnum.OP_SCREEN) { s ->
              when (s) {
                StpMobSchedule.SHOW_SUCCESS -> setFlagChecked(flagChecked, true)
                StpMobSchedule.CLOSE -> scope.launch { runCloseSequence(flagChecked, counter, progress) }
                else -> setCounter(counter,0)
              }
            }
          } else {
            setCounter(counter, 0)
          }
        }
      }
    } else {
      StpMgOpenMob.getInstance().stopLoopOpen()
      onFinish()
    }
  }

  // On a resume seen while counter is 0, the shown flag clears and counter jumps to 99, a new
  // positive value that reruns the pass.
  OnLifecycleEvent { _, event ->
    if (event == Lifecycle.Event.ON_RESUME && getIntStateValue(counter) == 0) {
      setFlagChecked(flagChecked, false)
      setCounter(counter,99)
    }
  }

  // The background fills the width, with logo and name centred over it and the bar half-width, 120
  // dp above the bottom.
  Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
    Box(modifier = Modifier.fillMaxWidth(), contentAlignment = Alignment.TopStart) {
      Image(
          painter = painterResource(id = R.drawable.bg_splash),
          contentDescription = null,
          contentScale = ContentScale.FillWidth,
      )
      Column(
          modifier = Modifier
              .fillMaxWidth()
              .align(Alignment.Center),
          verticalArrangement = Arrangement.Center,
          horizontalAlignment = Alignment.CenterHorizontally
      ) {
        Image(
            painter = painterResource(id = R.drawable.logo_app),
            contentDescription = null,
        )
        Spacer(modifier = Modifier.height(20.dp))
        Image(
            painter = painterResource(id = R.drawable.text_app_name_splash),
            contentDescription = null,
        )
      }
    }

    Box(
        modifier = Modifier
            .align(Alignment.BottomCenter)
            .padding(bottom = 120.dp)
    ) {
      // Passing progress as a lambda means the state is read when the bar draws.
      LinearProgressIndicator(
          progress = { getProgress(progress) },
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

// Advances the progress bar in up to 30 one-second steps; returns true when the open ad should be shown.
private suspend fun runSplashProgress(
  canProgress: Ref.BooleanRef,
  progress: MutableFloatState,
  flagChecked: MutableState<Boolean>,
): Boolean {
  // 30 steps over 30,000 ms gives one step per 1000 ms.
  val map = 30
  var duration = 30_000L
  var counter = map
  val unit = duration / map
  while (getProgress(progress) < 1f) {
    if (isFlagChecked(flagChecked)) return false
    val cfg = AppConfig
    // counter < 20 first holds after 11 decrements, so the bar can jump to full and report ready
    // only after about 11 seconds.
    if (cfg.isSplashAdEnabled() && cfg.isPreloadEnabled() && counter < map - 10) {
      setProgress(progress, 1f)
      return true
    } else if (counter < map - 10 && StpMgOpenMob.getInstance().canShow()) {
      setProgress(progress, 1f)
      return true
    }
    counter--
    delay(unit)
    // Before consent settles the bar grows by a fixed 0.03 a second.
    if (canProgress.element) setProgress(progress, getProgress(progress) + 0.03f)
    else {
      // At counter 1 the bar snaps to full, which ends the loop with true.
      if (counter == 1) setProgress(progress, 1f)
      else {
        // Eased step: with progress 0.4, counter 10 and random 8 (range 5 to 14), the step is 0.6
        // × 8 / 10 / 10 = 0.048, so steps shrink as the bar nears full.
        val boost = 1f - getProgress(progress)
        val random = Random.nextInt(5, 15)
        val increment = boost * random / 10 / counter
        setProgress(progress, getProgress(progress) + increment)
      }
    }
  }
  // Reached when the bar filled without an early return.
  return true
}

/**
 * After the open ad closes, a pending flag in AppConfig is cleared and counter is raised by one,
 * starting a fresh pass with the shown flag reset; otherwise the bar fills in 600 ms steps and the
 * screen ends.
 */
private suspend fun runCloseSequence(
  flagChecked: MutableState<Boolean>,
  counter: MutableIntState,
  progress: MutableFloatState,
) {
  val cfg = AppConfig
  if (cfg.isAdPending()) {
    cfg.setAdPending(false)
    setFlagChecked(flagChecked, false)
    setCounter(counter,getIntStateValue(counter) + 1)
  } else {
    fillProgressInSteps(progress, counter, 600L)
  }
}

/**
 * Splits what is left into thirds: from 0.4 each step is 0.2, giving 0.6, then 0.8, then a final
 * set to 1 after two waits.
 */
private suspend fun fillProgressInSteps(
  progress: MutableFloatState,
  counter: MutableIntState,
  wait: Long,
) {
  val step = (1f - getProgress(progress)) / 3f
  setProgress(progress, getProgress(progress) + step)
  delay(wait)
  setProgress(progress, getProgress(progress) + step)
  delay(wait)
  setProgress(progress, 1f)
  // Writing 0 makes the counter effect stop the ad loop and call onFinish.
  setCounter(counter,0)
}

private fun getFloatStateValue(state: MutableFloatState): Float = state.floatValue

private fun getBooleanStateValue(state: MutableState<Boolean>): Boolean = state.value

private fun setBooleanStateValue(state: MutableState<Boolean>, value: Boolean) {
  state.value = value
}

private fun setFloatStateValue(state: MutableFloatState, value: Float) {
  state.floatValue = value
}

private fun getIntStateValue(state: MutableIntState): Int = state.intValue

private fun setIntStateValue(state: MutableIntState, value: Int) {
  state.intValue = value
}

private fun getFlagValue(state: MutableState<Boolean>): Boolean = state.value

private fun setFlagValue(state: MutableState<Boolean>, value: Boolean) {
  state.value = value
}

/**
 * The named wrappers below only forward to these plain state accessors, so each pair reads and
 * writes the same field of the same state object.
 */
private fun getProgress(state: MutableFloatState): Float = getFloatStateValue(state)

private fun isFlagSet(state: MutableState<Boolean>): Boolean = getBooleanStateValue(state)

private fun setFlagState(state: MutableState<Boolean>, value: Boolean) {
  setBooleanStateValue(state, value)
}

private fun setProgress(state: MutableFloatState, value: Float) {
  setFloatStateValue(state, value)
}

private fun setCounter(state: MutableIntState, value: Int) {
  setIntStateValue(state, value)
}

private fun isFlagChecked(state: MutableState<Boolean>): Boolean = getFlagValue(state)

private fun setFlagChecked(state: MutableState<Boolean>, value: Boolean) {
  setFlagValue(state, value)
}
