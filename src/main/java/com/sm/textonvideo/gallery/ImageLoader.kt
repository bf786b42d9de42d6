package com.sm.textonvideo.gallery

import android.content.ContentUris
import android.content.Context
import android.database.Cursor
import android.database.MatrixCursor
import android.provider.MediaStore

/**
 * Lists the folders holding videos, newest video first, one row per folder: the content uri of
 * its newest video as "uri", then "bucket_id" and "bucket_display_name".
 */
class ImageLoader {
    private var context: Context? = null
    private var listener: ImageLoaderListener? = null

    interface ImageLoaderListener {
        fun onFoldersLoaded(cursor: Cursor?)
    }

    fun init(context: Context, listener: ImageLoaderListener) {
        this.context = context
        this.listener = listener
    }

    fun load() {
        val uri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI
        val projection = arrayOf(MediaStore.Video.Media._ID, MediaStore.Video.Media.BUCKET_ID, MediaStore.Video.Media.BUCKET_DISPLAY_NAME)
        val folders = MatrixCursor(arrayOf("uri", MediaStore.Video.Media.BUCKET_ID, MediaStore.Video.Media.BUCKET_DISPLAY_NAME))
        val seen = HashSet<Long>()
        context!!.contentResolver.query(uri, projection, null, null, MediaStore.Video.Media.DATE_ADDED + " DESC")?.use {
            while (it.moveToNext()) {
                if (seen.add(it.getLong(1))) {
                    folders.addRow(arrayOf(ContentUris.withAppendedId(uri, it.getLong(0)).toString(), it.getLong(1), it.getString(2)))
                }
            }
        }
        listener?.onFoldersLoaded(folders)
    }

    /** Nothing to load here: [PreviewHelper] loads the files of the chosen folder. */
    fun loadFolder(index: Int) {
    }
}
