/*
 * Holds noDivider, a content lambda that draws nothing when invoked.
 */
package com.norririx.skits.shortplay.ui.screen

import androidx.compose.runtime.Composable

internal object MainScreenLambdas {
    @JvmField
    val noDivider: @Composable (() -> Unit) = {}
}
