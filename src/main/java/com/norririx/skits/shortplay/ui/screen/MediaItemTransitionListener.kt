/*
 * Logs the held ExoPlayer's current media item index each time playback transitions to another
 * media item.
 */
package com.norririx.skits.shortplay.ui.screen

import androidx.media3.common.MediaItem
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.analytics.AnalyticsListener
import com.norririx.skits.shortplay.common.ext.logDebug

class MediaItemTransitionListener(private val player: ExoPlayer) : AnalyticsListener {

    override fun onMediaItemTransition(
        eventTime: AnalyticsListener.EventTime,
        mediaItem: MediaItem?,
        reason: Int
    ) {
        super.onMediaItemTransition(eventTime, mediaItem, reason)
        // The index is read from the player rather than from mediaItem, which may be null.
        logDebug("onMediaItemTransition: ${player.currentMediaItemIndex}")

    }

}
