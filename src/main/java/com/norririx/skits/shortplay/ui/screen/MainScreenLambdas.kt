package com.norririx.skits.shortplay.ui.screen

import androidx.compose.runtime.Composable

internal object Main2ScreenLambdas {
    /**
     * It draws nothing, so any slot given this renders no content.
     */
    @JvmField
    val lambda1: @Composable (() -> Unit) = {}
}
