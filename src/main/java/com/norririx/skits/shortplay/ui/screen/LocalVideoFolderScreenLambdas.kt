/*
 * Shares two ListEmptyView slot bodies: lambda1 for lazy grids and lambda2 for lazy lists.
 */
package com.norririx.skits.shortplay.ui.screen

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable

internal object LocalVideoFolderScreenLambdas {
    @JvmField
    val lambda1: @Composable LazyGridItemScope.() -> Unit = { ListEmptyView() }

    /**
     * Same view as lambda1 under a list receiver instead of a grid one.
     */
    @JvmField
    val lambda2: @Composable LazyItemScope.() -> Unit = { ListEmptyView() }
}
