/*
 * Keeps the CoilImage loading slot lambda1 in a static field, so every caller reuses one instance.
 */
package com.norririx.skits.shortplay.ui.screen

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import com.skydoves.landscapist.coil.CoilImageState

internal object FirstRecommendDialogLambdas {
    // CoilImage content: a loading view centered over the image area.
    @JvmField
    val lambda1: @Composable BoxScope.(CoilImageState.Loading) -> Unit = { it: CoilImageState.Loading ->
        Box(Modifier.matchParentSize(), contentAlignment = Alignment.TopStart) {
            // The child's own Center alignment overrides the Box's TopStart, so the loading view
            // stays centered.
            LoadingView(modifier = Modifier.align(Alignment.Center));
        }
    }
}
