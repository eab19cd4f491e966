/*
 * Holds lambda1, a close-button image slot; the null contentDescription leaves the image unlabeled
 * for accessibility services.
 */
package com.norririx.skits.shortplay.ui.screen

import androidx.compose.foundation.Image
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.painterResource
import com.norririx.skits.shortplay.R

internal object T3BrowserScreenLambdas {
    @JvmField
    val lambda1: @Composable () -> Unit = { Image(painter = painterResource(id = R.drawable.btn_close), contentDescription = null); }
}
