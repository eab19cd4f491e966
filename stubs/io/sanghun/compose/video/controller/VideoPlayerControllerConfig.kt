// Replacement for compose-video (io.sanghun:compose-video) written for this project over media3.
package io.sanghun.compose.video.controller

/** Which parts of the PlayerView controller show, and how long it stays up. */
data class VideoPlayerControllerConfig(
    val showSpeedAndPitchOverlay: Boolean,
    val showSubtitleButton: Boolean,
    val showCurrentTimeAndTotalTime: Boolean,
    val showBufferingProgress: Boolean,
    val showForwardIncrementButton: Boolean,
    val showBackwardIncrementButton: Boolean,
    val showBackTrackButton: Boolean,
    val showNextTrackButton: Boolean,
    val showRepeatModeButton: Boolean,
    val showFullScreenButton: Boolean,
    val controllerShowTimeMilliSeconds: Int,
    val controllerAutoShow: Boolean,
)
