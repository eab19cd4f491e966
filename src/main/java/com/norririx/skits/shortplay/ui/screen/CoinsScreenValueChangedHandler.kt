/*
 * Provides a value-change handler that ignores the given string entirely.
 */
package com.norririx.skits.shortplay.ui.screen

object CoinsScreenValueChangedHandler {
    fun onValueChanged(value: String) {}
}
