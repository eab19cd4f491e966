/*
 * Holds shared slot bodies as static fields, one instance each: a list item for StpNativeView and
 * two CoilImage loading slots that draw the same centered view.
 */
package com.norririx.skits.shortplay.ui.screen

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import com.norririx.skits.shortplay.mobmg.StpMobEnum
import com.skydoves.landscapist.coil.CoilImageState
import com.norririx.skits.shortplay.R

internal object HistoryScreenLambdas {
    /**
     * Full-width list item; StpNativeView decides what it shows from the StpMobEnum.NT_BROWSER key
     * and the R.layout.layout_native_b layout.
     */
    @JvmField
    val nativeAdItem: @Composable LazyItemScope.() -> Unit = {
        StpNativeView(Modifier.fillMaxWidth(), StpMobEnum.NT_BROWSER, R.layout.layout_native_b);
    }

    // CoilImage content: a loading view centered over the image area.
    @JvmField
    val lambda2: @Composable BoxScope.(CoilImageState.Loading) -> Unit = { it: CoilImageState.Loading ->
        Box(Modifier.matchParentSize(), contentAlignment = Alignment.TopStart) {
            // Align.Center on the child overrides the Box's TopStart contentAlignment.
            LoadingView(modifier = Modifier.align(Alignment.Center));
        }
    }

    // CoilImage content: a loading view centered over the image area.
    @JvmField
    val lambda3: @Composable BoxScope.(CoilImageState.Loading) -> Unit = { it: CoilImageState.Loading ->
        Box(Modifier.matchParentSize(), contentAlignment = Alignment.TopStart) {
            // Same body as lambda2, but a separate field, so either can change without touching
            // the other.
            LoadingView(modifier = Modifier.align(Alignment.Center));
        }
    }
}
