/*
 * Provides a checked-change handler that ignores the new enabled state.
 */
package com.norririx.skits.shortplay.ui.screen

object TaskItemNoOpAction {
    fun onCheckedChange(enabled: Boolean) {}
}
