// Replacement for compose-video (io.sanghun:compose-video) written for this project over media3.
package io.sanghun.compose.video.uri

import android.net.Uri

sealed class VideoPlayerMediaItem {

    /** A video streamed from an http(s) address. */
    data class NetworkMediaItem(val url: String) : VideoPlayerMediaItem()

    /** A video on the device, by its file or content Uri. */
    data class StorageMediaItem(val storageUri: Uri) : VideoPlayerMediaItem()
}
