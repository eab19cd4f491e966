/*
 * Adapts a no-argument start callback to the drag-start signature by discarding the touch offset
 * it receives.
 */
package com.norririx.skits.shortplay.ui.screen

class AppSliderDragStartLambda(
    private val onDragStart: () -> Unit,
) : (androidx.compose.ui.geometry.Offset) -> Unit {
    override fun invoke(offset: androidx.compose.ui.geometry.Offset) {
        onDragStart()
    }
}
