package com.norririx.skits.shortplay.ui.screen

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import com.skydoves.landscapist.coil.b

/**
 * Each val is one shared instance for the life of the process, so every reference gets the same
 * lambda object.
 */
internal object FirstRecommendDialogLambdas {
    // CoilImage content: a loading view centered over the image area.
    @JvmField
    val lambda1: @Composable BoxScope.(b.b_2) -> Unit = { it: b.b_2 ->
        Box(Modifier.matchParentSize(), contentAlignment = Alignment.TopStart) {
            // The outer Box fills the image bounds, so align(Center) centres the loader on the
            // image, not at the Box's top start.
            showLoadingView(modifier = Modifier.align(Alignment.Center));
        }
    }
}
