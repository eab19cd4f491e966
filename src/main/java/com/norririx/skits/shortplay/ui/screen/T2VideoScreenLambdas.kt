package com.norririx.skits.shortplay.ui.screen

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.sp
import com.skydoves.landscapist.coil.CoilImageState
import com.norririx.skits.shortplay.R

internal object T2VideoScreenLambdas {
    /**
     * It takes a list of composables and draws none of them.
     */
    @JvmField
    val lambda1: @Composable (List<@Composable() (() -> Unit)>) -> Unit = { it: List<@Composable() (() -> Unit)> ->
    }

    /**
     * The divider colour is a fixed ARGB value, not a theme colour, so theme changes leave it as
     * is.
     */
    @JvmField
    val lambda2: @Composable () -> Unit = { HorizontalDivider(color = Color(0xFF2D2A36)); }

    /**
     * This label is a literal rather than a string resource, so unlike allowButtonContent it is never
     * translated.
     */
    @JvmField
    val manageButtonContent: @Composable (RowScope.() -> Unit) = {
        Text(text = "Manage", color = Color.White, fontSize = 12.sp);
    }

    @JvmField
    val allowButtonContent: @Composable (RowScope.() -> Unit) = {
        Text(text = stringResource(id = R.string.allow), color = Color.White, fontSize = 12.sp);
    }

    @JvmField
    val emptyVideoItem: @Composable LazyItemScope.() -> Unit = { ListEmptyView() }

    /**
     * emptyVideoItem and emptyHistoryItem are identical items that both show the empty-list view.
     */
    @JvmField
    val emptyHistoryItem: @Composable LazyItemScope.() -> Unit = { ListEmptyView() }

    // CoilImage content: a loading view centered over the image area.
    @JvmField
    val lambda7: @Composable BoxScope.(CoilImageState.Loading) -> Unit = { it: CoilImageState.Loading ->
        Box(modifier = Modifier.matchParentSize(), contentAlignment = Alignment.TopStart) {
            LoadingView(modifier = Modifier.align(Alignment.Center));
        }
    }
}
