/*
 * Holds lambda1, a full-width white header showing the R.string.selection text at 14.sp.
 */
package com.norririx.skits.shortplay.ui.screen

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.norririx.skits.shortplay.R

internal object VideoPlayScreenLambdas {
    /**
     * stringResource resolves the text for the current locale during composition; the 24dp side
     * and 16dp vertical padding inset it within its full-width bounds.
     */
    @JvmField
    val lambda1: @Composable () -> Unit = { Text(text = stringResource(id = R.string.selection), modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 24.dp, vertical = 16.dp), color = Color.White, fontSize = 14.sp); }
}
