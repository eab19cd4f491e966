/*
 * Turns the pointer's horizontal position into a slider value that is proportional to the slider's
 * width and clamped to the given range.
 */
package com.norririx.skits.shortplay.ui.screen

class AppSliderDragLambda(
    private val scope: androidx.compose.foundation.layout.BoxWithConstraintsScope,
    private val range: ClosedFloatingPointRange<Float>,
    private val onValueChange: (Float) -> Unit,
) : (androidx.compose.ui.input.pointer.PointerInputChange, androidx.compose.ui.geometry.Offset) -> Unit {
    override fun invoke(
        change: androidx.compose.ui.input.pointer.PointerInputChange,
        dragAmount: androidx.compose.ui.geometry.Offset,
    ) {
        try {
            // This is the pointer's absolute position within the input area, not the per-event
            // delta, so the value follows the finger directly.
            val x = change.position.x
            // The Int width is promoted to Float in the division below, so there is no integer
            // truncation.
            val maxWidth = scope.constraints.maxWidth
            // Map the horizontal touch position onto the slider's value range
            val newValue = (x / maxWidth * (range.endInclusive - range.start) + range.start)
                .coerceIn(range)
            onValueChange(newValue)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }
}
