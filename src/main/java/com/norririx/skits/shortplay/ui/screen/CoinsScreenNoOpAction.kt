/*
 * Provides a click handler whose body is empty, so clicking changes nothing.
 */
package com.norririx.skits.shortplay.ui.screen

object CoinsScreenNoOpAction {
    fun onClick() {}
}
