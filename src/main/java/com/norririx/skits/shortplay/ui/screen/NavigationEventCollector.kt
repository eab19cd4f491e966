/*
 * Turns a stream of navigation actions into calls to three plain callbacks, so each Back, Forward
 * or Reload action collected runs the matching code.
 */
package com.norririx.skits.shortplay.ui.screen

import kotlinx.coroutines.flow.FlowCollector

class NavigationEventCollector(
    private val onBack: () -> Unit,
    private val onForward: () -> Unit,
    private val onReload: () -> Unit
) : FlowCollector<WebViewNavigator.NavigationAction> {
    override suspend fun emit(value: WebViewNavigator.NavigationAction) {
        when (value) {
            WebViewNavigator.NavigationAction.Back -> onBack()
            WebViewNavigator.NavigationAction.Forward -> onForward()
            WebViewNavigator.NavigationAction.Reload -> onReload()
        }
    }
}
