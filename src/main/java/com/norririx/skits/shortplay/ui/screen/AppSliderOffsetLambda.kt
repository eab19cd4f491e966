/*
 * Builds a purely horizontal pixel offset from a fixed float and ignores the density. The float is
 * truncated toward zero, so 12.7f gives IntOffset(12, 0) and -3.9f gives IntOffset(-3, 0).
 */
package com.norririx.skits.shortplay.ui.screen

import androidx.compose.ui.unit.IntOffset

class AppSliderOffsetLambda(
    private val offsetX: Float,
) : (androidx.compose.ui.unit.Density) -> IntOffset {
    override fun invoke(density: androidx.compose.ui.unit.Density): IntOffset =
        IntOffset(offsetX.toInt(), 0)
}
