/*
 * Cleanup for a Compose DisposableEffect. It releases the media controller future, then cancels
 * the shared position-polling job. Setting the reference to null afterwards means later cancel
 * calls through the reference do nothing.
 */
package com.norririx.skits.shortplay.ui.screen

import androidx.media3.session.MediaController
import com.google.common.util.concurrent.ListenableFuture
import kotlinx.coroutines.Job

class MediaControllerDisposable constructor(
    private val controllerFuture: ListenableFuture<MediaController>,
    private val playbackJob: kotlin.jvm.internal.Ref.ObjectRef<Job?>,
) : androidx.compose.runtime.DisposableEffectResult {
    override fun dispose() {
        MediaController.releaseFuture(controllerFuture)
        playbackJob.element?.cancel()
        playbackJob.element = null
    }
}
