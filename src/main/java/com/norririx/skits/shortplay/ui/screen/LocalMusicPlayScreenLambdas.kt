/*
 * Holds lambda1, a reusable ColumnScope content slot that emits nothing.
 */
package com.norririx.skits.shortplay.ui.screen

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable

internal object LocalMusicPlayScreenLambdas {
    @JvmField
    val lambda1: @Composable ColumnScope.() -> Unit = {}
}
