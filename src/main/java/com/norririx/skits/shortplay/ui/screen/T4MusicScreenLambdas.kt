/*
 * Holds shared slot bodies: a list slot that draws nothing, a colored divider, a "Manage" label
 * and an empty-list item.
 */
package com.norririx.skits.shortplay.ui.screen

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.sp

internal object T4MusicScreenLambdas {
    /**
     * Takes a list of composables but never invokes them, so none of them is drawn.
     */
    @JvmField
    val lambda1: @Composable (List<@Composable() (() -> Unit)>) -> Unit =
        { it: List<@Composable() (() -> Unit)> -> }

    @JvmField
    val lambda2: @Composable () -> Unit = { HorizontalDivider(color = Color(0xFF2D2A36)); }

    /**
     * The label is a literal, not a string resource, so it reads "Manage" in every locale.
     */
    @JvmField
    val lambda3: @Composable (RowScope.() -> Unit) = {
        Text(text = "Manage", color = Color.White, fontSize = 14.sp);
    }

    @JvmField
    val lambda4: @Composable LazyItemScope.() -> Unit = { ListEmptyView() }
}
