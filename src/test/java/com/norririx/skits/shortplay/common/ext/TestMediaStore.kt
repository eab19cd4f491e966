/*
 * Serves media queries from an in-memory SQLite table, where each row records its kind from the
 * second path segment of the insert uri. install registers the provider under the media authority.
 * add writes a WAV file and inserts a row for it. query and openFile select rows by kind and by an
 * optional trailing id.
 */
package com.norririx.skits.shortplay.common.ext

import android.content.ContentProvider
import android.content.ContentUris
import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.net.Uri
import android.os.ParcelFileDescriptor
import android.provider.MediaStore
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import org.robolectric.Robolectric

/**
 * The device's media store in tests: a provider on the "media" authority over an in-memory table
 * (one per run), whose rows point at small WAV files the test writes.
 */
class TestMediaStore : ContentProvider() {
    private lateinit var db: SQLiteDatabase

    override fun onCreate(): Boolean {
        // create(null) opens an in-memory database, so its rows last only as long as this
        // provider.
        db = SQLiteDatabase.create(null)
        db.execSQL(
            "CREATE TABLE media (_id INTEGER PRIMARY KEY AUTOINCREMENT, kind TEXT, _display_name TEXT," +
                " _size INTEGER, duration INTEGER, _data TEXT, width INTEGER, height INTEGER, date_added INTEGER)"
        )
        return true
    }

    override fun query(uri: Uri, projection: Array<out String>?, selection: String?, selectionArgs: Array<out String>?, sortOrder: String?): Cursor {
        var where = "kind = ?"
        val args = mutableListOf(uri.pathSegments[1])
        if (uri.pathSegments.size > 3) {
            where += " AND _id = ?"
            args.add(uri.lastPathSegment!!)
        }
        // The caller's selection is wrapped in parentheses so its OR terms stay inside the kind
        // filter. Its arguments follow the kind and id arguments, matching the order of the
        // placeholders.
        selection?.let { where += " AND ($it)" }
        selectionArgs?.let { args.addAll(it) }
        return db.query("media", projection, where, args.toTypedArray(), null, null, sortOrder)
    }

    override fun insert(uri: Uri, values: ContentValues?): Uri {
        // The kind always comes from the uri and replaces any kind in values. The returned uri
        // ends in the new row id, which is the four-segment form that query and openFile use to
        // find that one row.
        val row = ContentValues(values).apply { put("kind", uri.pathSegments[1]) }
        return ContentUris.withAppendedId(uri, db.insert("media", null, row))
    }

    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor {
        // The path is the _data column of the row the uri selects, so the uri must carry the kind
        // and the row id.
        val path = query(uri, arrayOf("_data"), null, null, null).use { it.moveToFirst(); it.getString(0) }
        return ParcelFileDescriptor.open(File(path), ParcelFileDescriptor.MODE_READ_ONLY)
    }

    override fun getType(uri: Uri): String? = null
    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<out String>?) = 0
    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<out String>?) = 0

    companion object {
        /**
         * Shared by every add in the run and increased before each use, so DATE_ADDED runs 1, 2, 3
         * and a later file always has the larger value.
         */
        private var added = 0L

        fun install() {
            Robolectric.setupContentProvider(TestMediaStore::class.java, MediaStore.AUTHORITY)
        }

        /** Writes [folder]/[name] (a silent WAV of [ms]) and lists it; later calls are newer. */
        fun add(context: Context, kind: Uri, folder: String, name: String, ms: Int, width: Int = 0, height: Int = 0): Uri {
            // The folder under filesDir is created first, and the full path is what DATA stores.
            val file = File(context.filesDir, "$folder/$name").apply { parentFile!!.mkdirs() }
            file.writeBytes(wav(ms))
            val values = ContentValues().apply {
                put(MediaStore.MediaColumns.DISPLAY_NAME, name)
                put(MediaStore.MediaColumns.SIZE, file.length())
                put(MediaStore.MediaColumns.DURATION, ms)
                put(MediaStore.MediaColumns.DATA, file.absolutePath)
                put(MediaStore.MediaColumns.WIDTH, width)
                put(MediaStore.MediaColumns.HEIGHT, height)
                put(MediaStore.MediaColumns.DATE_ADDED, ++added)
            }
            // The resolver passes this to the installed provider's insert; !! turns a null result
            // into an exception.
            return context.contentResolver.insert(kind, values)!!
        }

        /** 8 kHz mono 16-bit silence. */
        private fun wav(ms: Int): ByteArray {
            // 8000 samples a second at 2 bytes each: ms 1500 gives 8000 * 1500 / 1000 * 2 = 24000
            // data bytes. Multiplying first avoids losing sub-second samples, and ms must stay at
            // or below 268435 for 8000 * ms to fit in an Int.
            val data = 8000 * ms / 1000 * 2
            // This is the 44-byte WAV header: RIFF size 36 + data, then a 16-byte PCM fmt chunk
            // (format 1, mono, 8000 Hz, 16000 bytes a second, block align 2, 16 bits), then the
            // data size. The data bytes stay zero from allocate, which is silence.
            return ByteBuffer.allocate(44 + data).order(ByteOrder.LITTLE_ENDIAN)
                .put("RIFF".toByteArray()).putInt(36 + data).put("WAVE".toByteArray())
                .put("fmt ".toByteArray()).putInt(16).putShort(1).putShort(1).putInt(8000).putInt(16000)
                .putShort(2).putShort(16).put("data".toByteArray()).putInt(data)
                .array()
        }
    }
}
