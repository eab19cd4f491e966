package com.norririx.skits.shortplay.model.d

import android.net.Uri
import java.io.File

/**
 * One local video or audio file as the media store lists it: [time] is the duration in ms,
 * [parentDir] the absolute folder path (no trailing '/'), [width]/[height] are 0 for audio.
 */
data class Media(
    val id: Long,
    val uri: Uri,
    val name: String,
    val size: Long,
    val time: Long,
    val width: Int,
    val height: Int,
    val parentDir: String
) {
    var isEdit: Boolean = false

    /** The file's own uri, whose last part is its file name: where it is played and kept in history. */
    val fileLocation: String get() = Uri.fromFile(File(parentDir, name)).toString()
}
