/*
 * Shared Compose pieces for screens: a network-error dialog, an empty-list image, a looping
 * loading animation, an orientation lock, a lifecycle observer hook, a gradient button and a
 * native ad slot. The ad slot StpNativeView keeps the shown NativeAd, a visibility flag and a
 * retry counter in remembered state. A LaunchedEffect keyed on the counter asks StpMgNativeMob to
 * show an ad, and each failed attempt raises the counter, which restarts the effect.
 * OnLifecycleEvent feeds the slot's resume and destroy handling, and findActivity lets
 * LockScreenOrientation reach the hosting Activity through wrapped contexts.
 */
package com.norririx.skits.shortplay.ui.screen

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.paint
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.TileMode
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidViewBinding
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.compose.LocalLifecycleOwner
import com.airbnb.lottie.compose.LottieAnimation
import com.airbnb.lottie.compose.LottieCompositionSpec
import com.airbnb.lottie.compose.rememberLottieComposition
import com.google.android.gms.ads.nativead.NativeAd
import com.norririx.skits.shortplay.common.ext.logDebug
import com.norririx.skits.shortplay.mobmg.NativeShowEnum
import com.norririx.skits.shortplay.mobmg.StpMobEnum
import com.norririx.skits.shortplay.mobmg.StpMgNativeMob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import unnamed.ColorTokens
import com.norririx.skits.shortplay.R.drawable as DrawableIds
import com.norririx.skits.shortplay.R.layout as LayoutRes
import unnamed.NativeLayoutBinding
import unnamed.NativePadBinding
import com.norririx.skits.shortplay.R.string as StringIds

@Composable
fun DialogNetworkError(onConfirm: () -> Unit = {}) {
    Dialog(
        onDismissRequest = { onConfirm() },
        properties = DialogProperties(
            dismissOnClickOutside = false
        )
    ) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .paint(
                    painter = painterResource(id = DrawableIds.bg_dialog),
                    contentScale = ContentScale.FillBounds
                ),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.Center
        ) {
            Text(
                modifier = Modifier.padding(top = 20.dp, bottom = 10.dp),
                textAlign = TextAlign.Center,
                fontSize = 24.sp,
                text = stringResource(id = StringIds.net_error),
                color = ColorTokens.titleColor()
            )
            Text(
                modifier = Modifier.padding(horizontal = 30.dp, vertical = 20.dp),
                textAlign = TextAlign.Center,
                fontSize = 16.sp,
                text = stringResource(id = StringIds.net_error_tip),
                color = ColorTokens.secondaryText()
            )
            StpButtonBase(
                text = stringResource(id = StringIds.ok),
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(20.dp)
            ) {
                onConfirm()
            }
        }
    }
}

@Composable
fun ListEmptyView() {
    Box(modifier = Modifier.fillMaxWidth(), contentAlignment = Alignment.Center) {
        Image(
            painter = painterResource(DrawableIds.logo_empty),
            contentDescription = null,
            modifier = Modifier.padding(30.dp)
        )
    }
}

@Composable
fun LoadingView(modifier: Modifier = Modifier) {
    // The composition is null until the asset has loaded, so the animation draws nothing at first;
    // Int.MAX_VALUE iterations keep it looping while it is on screen.
    val composition by rememberLottieComposition(LottieCompositionSpec.Asset("lt/loading.json"))
    LottieAnimation(
        composition = composition,
        modifier = modifier
            .width(60.dp)
            .wrapContentHeight(),
        iterations = Int.MAX_VALUE,
        alignment = Alignment.CenterEnd,
        contentScale = ContentScale.FillWidth
    )
}

@Composable
fun LockScreenOrientation(orientation: Int) {
    val context = LocalContext.current
    // Keyed on Unit, so this runs once per entry into composition and a later change to
    // orientation is ignored until the composable leaves and comes back.
    DisposableEffect(Unit) {
        // With no Activity in the context chain, nothing is changed and disposal has nothing to
        // undo.
        val activity = context.findActivity() ?: return@DisposableEffect onDispose {}
        // The earlier orientation is saved so that leaving composition restores it rather than
        // leaving the screen locked.
        val originalOrientation = activity.requestedOrientation
        activity.requestedOrientation = orientation
        onDispose {
            activity.requestedOrientation = originalOrientation
        }
    }
}

@Composable
fun OnLifecycleEvent(onEvent: (owner: LifecycleOwner, event: Lifecycle.Event) -> Unit) {
    // Holding the latest lambda lets the one registered observer call the newest onEvent without
    // being removed and added again on each recomposition.
    val eventHandler = rememberUpdatedState(onEvent)
    val lifecycleOwner = rememberUpdatedState(LocalLifecycleOwner.current)

    // Keyed on the owner, so a new LifecycleOwner removes the observer from the old lifecycle and
    // adds it to the new one; on being added, the observer receives the events that bring it up to
    // the lifecycle's current state.
    DisposableEffect(lifecycleOwner.value) {
        val lifecycle = lifecycleOwner.value.lifecycle
        val observer = LifecycleEventObserver { owner, event ->
            eventHandler.value(owner, event)
        }

        lifecycle.addObserver(observer)
        onDispose {
            lifecycle.removeObserver(observer)
        }
    }
}

@Composable
fun StpButtonBase(text: String, modifier: Modifier = Modifier, clickListener: () -> Unit) {
    Box(
        modifier = modifier
            .background(
                brush = Brush.verticalGradient(
                    colors = listOf(
                        ColorTokens.gradientStart(),
                        ColorTokens.gradientEnd()
                    ),
                    tileMode = TileMode.Clamp
                ),
                shape = RoundedCornerShape(16.dp)
            )
            .padding(12.dp)
            .clickable(onClick = clickListener),
        contentAlignment = Alignment.Center
    ) {
        Text(
            text = text,
            color = Color.White,
            fontSize = 16.sp,
            textAlign = TextAlign.Center
        )
    }
}

// 原生广告容器
@Composable
fun StpNativeView(
    modifier: Modifier,
    mobEnum: StpMobEnum = StpMobEnum.NT_VIDEO,
    layoutId: Int = LayoutRes.layout_native_t
) {
    // This drawable is passed along to bindAd with every ad bound into the container.
    val stpBgLayout = DrawableIds.stpad_bg_layout
    val context = LocalContext.current

    val scope = rememberCoroutineScope()
    val nativeAd = remember { mutableStateOf<NativeAd?>(null) }
    // Starts true so the container is inflated before any ad arrives; it stays empty until
    // nativeAd is set.
    val isAdShown = remember { mutableStateOf(true) }
    val loadCount = remember { mutableIntStateOf(0) }

    if (getFlag(isAdShown)) { // 广告是否显示
        // Only the default layout_native_t selects NativeLayoutBinding; any other layoutId value
        // inflates NativePadBinding.
        if (layoutId == LayoutRes.layout_native_t) {
            // The update block runs again when nativeAd changes, binding the new ad into the
            // already inflated view.
            AndroidViewBinding(modifier = modifier, factory = NativeLayoutBinding::inflate) {
                getNativeAd(nativeAd)?.let { adContainer.bindAd(it, stpBgLayout) }
            }
        } else {
            AndroidViewBinding(modifier = modifier, factory = NativePadBinding::inflate) {
                getNativeAd(nativeAd)?.let { adContainer.bindAd(it, stpBgLayout) }
            }
        }
    }

    // Keyed on the counter, so each increment cancels this effect and starts a fresh attempt.
    LaunchedEffect(getCounter(loadCount)) {
        logDebug("===> MgNativeView start " + getCounter(loadCount), "STF_DDA_Native")
        if (getCounter(loadCount) > 10) return@LaunchedEffect // 显示 失败后 尝试再次显示次数
        // The first attempt runs at once and retries wait 2000 ms: counter values 0 through 10
        // each make one attempt, 11 in all, and at 11 loading stops until ON_RESUME resets it.
        if (getCounter(loadCount) > 0) delay(2000)
        // The callback's work is launched in the composition scope, which is cancelled when the
        // slot leaves composition.
        StpMgNativeMob.getInstance().checkShow(
            context, mobEnum,
            show = { state ->
                scope.launch {
                    // Only SHOW_READY takes an ad from the manager; every other state counts as no
                    // ad.
                    val ad = if (state == NativeShowEnum.SHOW_READY) StpMgNativeMob.getInstance().getNativeAd() else null
                    if (ad != null) {
                        // A different ad replaces the shown one, which is then done with.
                        getNativeAd(nativeAd)?.takeIf { it !== ad }?.destroy()
                        setNativeAd(nativeAd, ad)
                        // Setting the flag after the ad brings the container back if an earlier
                        // failure had hidden it.
                        updateFlag(isAdShown, true)
                    } else if (state != NativeShowEnum.WAIT_LOOP || !getFlag(isAdShown) || getNativeAd(nativeAd) == null) {
                        // A failure hides the view until a later load succeeds and sets the flag
                        // back to true; WAIT_LOOP polls again while no ad is shown and leaves a
                        // shown ad as it is.
                        if (state != NativeShowEnum.WAIT_LOOP) updateFlag(isAdShown, false)
                        // For example, WAIT_LOOP with an ad already shown and the flag true skips
                        // this branch, so no retry is made; WAIT_LOOP with no ad only raises the
                        // counter and leaves the flag as it is.
                        setCounter(loadCount, getCounter(loadCount) + 1)
                    }
                }
            }
        )
    }

    // A slot that leaves the screen is done with its ad, unless the manager still holds it for the
    // next slot because it was never shown.
    DisposableEffect(Unit) {
        onDispose {
            getNativeAd(nativeAd)?.takeIf { it !== StpMgNativeMob.getInstance().getNativeAd() }?.destroy()
        }
    }

    OnLifecycleEvent { _, e ->
        when (e) {
            Lifecycle.Event.ON_DESTROY -> {
                // The host's destroy event destroys the held ad without checking whether the
                // manager still holds it.
                getNativeAd(nativeAd)?.destroy()
            }

            Lifecycle.Event.ON_RESUME -> {
                logDebug(
                    msg = "OnLifecycleEvent ===> ON_RESUME " + getCounter(loadCount),
                    tag = "STF_DDA_Native"
                )
                // Resetting to 0 changes the effect key, so coming back to the screen starts
                // loading again at once, even after the retries ran out; when the counter is
                // already 0 the key stays the same and nothing restarts.
                if (getCounter(loadCount) > 0) setCounter(loadCount, 0)
            }

            else -> {}
        }

    }
}

/**
 * Reading state through these helpers during composition still subscribes the caller, so writes
 * through the setters trigger recomposition.
 */
private fun getFlag(state: MutableState<Boolean>): Boolean {
    return state.value
}

private fun updateFlag(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun getCounter(state: MutableIntState): Int {
    return state.intValue
}

private fun setCounter(state: MutableIntState, value: Int) {
    state.intValue = value
}

private fun getNativeAd(state: MutableState<NativeAd?>): NativeAd? {
    return state.value
}

private fun setNativeAd(state: MutableState<NativeAd?>, ad: NativeAd?) {
    state.value = ad
}

/**
 * Walks down the baseContext chain of ContextWrappers until it reaches an Activity, and returns
 * null when the chain ends in any other kind of Context.
 */
fun Context.findActivity(): Activity? = when (this) {
    is Activity -> this
    is ContextWrapper -> baseContext.findActivity()
    else -> null
}
