/*
 * Holds two content lambdas, lambda1 and lambda2, that both draw nothing.
 */
package com.norririx.skits.shortplay.ui.screen

import androidx.compose.runtime.Composable

internal object WebBrowserScreenLambdas {
  @JvmField
  val lambda1: @Composable () -> Unit = {}

  @JvmField
  val lambda2: @Composable () -> Unit = {}
}
