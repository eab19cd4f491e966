/*
 * Runs Compose drag detection for a slider, wiring three callback objects into detectDragGestures.
 * Start and end notifications reach the caller's callbacks with no gesture details, while each
 * drag movement is turned into a slider value by AppSliderDragLambda. The call suspends inside the
 * pointer input scope and handles gestures one after another.
 */
package com.norririx.skits.shortplay.ui.screen

import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.ui.input.pointer.PointerInputScope

internal suspend fun PointerInputScope.detectAppSliderDrag(
    onDragStart: () -> Unit,
    onDragEnd: () -> Unit,
    scope: androidx.compose.foundation.layout.BoxWithConstraintsScope,
    range: ClosedFloatingPointRange<Float>,
    onValueChange: (Float) -> Unit,
) = detectDragGestures(
    onDragStart = AppSliderDragStartLambda(onDragStart),
    onDragEnd = AppSliderDragEndLambda(onDragEnd),
    onDrag = AppSliderDragLambda(scope, range, onValueChange),
)
