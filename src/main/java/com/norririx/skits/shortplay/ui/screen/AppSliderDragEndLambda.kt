/*
 * Wraps a no-argument callback in a function object whose every invocation simply forwards to it.
 */
package com.norririx.skits.shortplay.ui.screen

class AppSliderDragEndLambda(
    private val onDragEnd: () -> Unit,
) : () -> Unit {
    override fun invoke() {
        onDragEnd()
    }
}
