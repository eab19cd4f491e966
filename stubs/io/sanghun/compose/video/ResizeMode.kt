// Replacement for compose-video (io.sanghun:compose-video) written for this project over media3.
package io.sanghun.compose.video

import androidx.media3.ui.AspectRatioFrameLayout

enum class ResizeMode(internal val value: Int) {
    FIT(AspectRatioFrameLayout.RESIZE_MODE_FIT),
    FILL(AspectRatioFrameLayout.RESIZE_MODE_FILL),
}
