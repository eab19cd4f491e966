/*
 * Reads the device's videos and audio files from the media store on the IO dispatcher and turns
 * each row into a Media. Both public queries share queryMedia, which adds the width and height
 * columns only for videos. loadThumbnail makes a preview bitmap for one content uri, using a
 * different method depending on the Android version.
 */
package com.norririx.skits.shortplay.common.ext

import android.content.ContentUris
import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.media.MediaMetadataRetriever
import android.net.Uri
import android.os.Build
import android.provider.MediaStore
import android.util.Size
import com.norririx.skits.shortplay.model.d.Media
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.io.File

/** The device's videos from the media store, newest first. */
suspend fun Context.queryVideos(): List<Media> =
    queryMedia(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, true)

/** The device's audio files from the media store, newest first. */
suspend fun Context.queryAudios(): List<Media> =
    queryMedia(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, false)

/**
 * One query of [contentUri]; rows carry content uris. Without read access (or with no media
 * provider) the list is empty.
 */
private suspend fun Context.queryMedia(contentUri: Uri, isVideo: Boolean): List<Media> =
    withContext(Dispatchers.IO) {
        // This column order fixes the cursor indexes read below: 0 id, 1 name, 2 size, 3 duration,
        // 4 file path, and, for videos only, 5 width and 6 height. Reordering this list breaks
        // every read.
        val columns = mutableListOf(
            MediaStore.MediaColumns._ID,
            MediaStore.MediaColumns.DISPLAY_NAME,
            MediaStore.MediaColumns.SIZE,
            MediaStore.MediaColumns.DURATION,
            MediaStore.MediaColumns.DATA
        )
        if (isVideo) {
            columns.add(MediaStore.MediaColumns.WIDTH)
            columns.add(MediaStore.MediaColumns.HEIGHT)
        }
        val list = arrayListOf<Media>()
        try {
            // Sorting on _ID after DATE_ADDED gives rows added in the same second a fixed order. A
            // null cursor leaves the list empty.
            contentResolver.query(
                contentUri, columns.toTypedArray(), null, null,
                "${MediaStore.MediaColumns.DATE_ADDED} DESC, ${MediaStore.MediaColumns._ID} DESC"
            )?.use { cursor ->
                while (cursor.moveToNext()) {
                    val id = cursor.getLong(0)
                    // A null path becomes "", so the name fallback File("").name is "" and
                    // parentDir also ends up "".
                    val path = cursor.getString(4) ?: ""
                    list.add(
                        Media(
                            id = id,
                            uri = ContentUris.withAppendedId(contentUri, id),
                            name = cursor.getString(1) ?: File(path).name,
                            size = cursor.getLong(2),
                            time = cursor.getLong(3),
                            width = if (isVideo) cursor.getInt(5) else 0,
                            height = if (isVideo) cursor.getInt(6) else 0,
                            parentDir = File(path).parent ?: ""
                        )
                    )
                }
            }
        } catch (e: SecurityException) {
            // A refused query is only logged. Rows read before the exception stay in the returned
            // list.
            logDebug("media query refused: ${e.message}")
        }
        list
    }

/** A small preview of a video frame or a track's album art; null when there is none. */
fun Context.loadThumbnail(uri: Uri): Bitmap? = try {
    // From Android Q the resolver returns a thumbnail scaled to fit 320x320. Earlier versions
    // decode embedded album art first and fall back to a representative video frame.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
        contentResolver.loadThumbnail(uri, Size(320, 320), null)
    } else {
        val retriever = MediaMetadataRetriever()
        try {
            retriever.setDataSource(this, uri)
            retriever.embeddedPicture?.let { BitmapFactory.decodeByteArray(it, 0, it.size) }
                ?: retriever.frameAtTime
        } finally {
            // The retriever is released even when setDataSource throws. Any exception on either
            // path makes the function return null.
            retriever.release()
        }
    }
} catch (e: Exception) {
    null
}
