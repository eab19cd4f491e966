/*
 * Each invocation creates a new, independent mutable integer state that starts at zero.
 */
package com.norririx.skits.shortplay.ui.screen

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.mutableIntStateOf

internal object SelectedTabIndexFactory : () -> MutableIntState {
    override fun invoke() = mutableIntStateOf(0)
}
