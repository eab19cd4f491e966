/*
 * Keeps observable Compose state for a web page's URL, title and loading progress. It also carries
 * navigation actions from callers to a collector through a shared flow. navigateBack emits in the
 * given scope, and handleNavigationEvents must be running for those actions to reach the
 * callbacks.
 */
package com.norririx.skits.shortplay.ui.screen

import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.debounce
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import kotlinx.coroutines.Dispatchers

class WebViewNavigator(
    private val coroutineScope: CoroutineScope
) {
    sealed interface NavigationAction {
        data object Back : NavigationAction
        data object Forward : NavigationAction
        data object Reload : NavigationAction
    }

    /**
     * The flow is created with no replay or buffer, so an action emitted while nothing collects is
     * dropped.
     */
    private val navigationEvents: MutableSharedFlow<NavigationAction> = MutableSharedFlow()

    val currentUrl: MutableState<String?> = mutableStateOf(null)

    val pageTitle: MutableState<String?> = mutableStateOf(null)

    val loadingProgress: MutableFloatState = mutableFloatStateOf(0f)

    fun setPageTitle(title: String?) {
        pageTitle.value = title
    }

    fun setCurrentUrl(url: String?) {
        currentUrl.value = url
    }

    fun navigateBack() {
        coroutineScope.launch {
            navigationEvents.emit(NavigationAction.Back)
        }
    }

    suspend fun handleNavigationEvents(
        onBack: () -> Unit,
        onForward: () -> Unit,
        onReload: () -> Unit
    ) = withContext(Dispatchers.Main) {
        // Runs on the main dispatcher and does not return until cancelled. debounce(350) passes an
        // action only after 350 ms with no newer one, so rapid repeated taps produce one callback.
        navigationEvents
            .debounce(350)
            .collect(
                collector = NavigationEventCollector(
                    onBack = onBack,
                    onForward = onForward,
                    onReload = onReload
                )
            )
    }
}
