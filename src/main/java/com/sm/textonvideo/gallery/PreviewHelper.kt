/*
 * attach must run before showPreview, which reads context with !!. Each showPreview keeps the
 * cursor it hands to the listener, and reset closes that cursor, so the listener must stop using
 * it once reset runs.
 */
package com.sm.textonvideo.gallery

import android.content.Context
import android.database.Cursor
import android.provider.MediaStore

/** Loads the videos of one folder, newest first, for the grid. */
class PreviewHelper {
    private var context: Context? = null
    private var listener: PreviewHelperListener? = null
    private var cursor: Cursor? = null

    interface PreviewHelperListener {
        fun onPhotosLoaded(cursor: Cursor?)
    }

    /** Drops the listener and closes the files of the folder shown before. */
    fun reset() {
        listener = null
        cursor?.close()
        cursor = null
    }

    fun attach(context: Context, listener: PreviewHelperListener) {
        this.context = context
        this.listener = listener
    }

    fun showPreview(data: PreviewData) {
        val projection = arrayOf(
            MediaStore.Video.Media._ID, MediaStore.Video.Media.DATA, MediaStore.Video.Media.DISPLAY_NAME,
            MediaStore.Video.Media.DURATION, MediaStore.Video.Media.MIME_TYPE
        )
        // The query may return null, which is stored and passed on as is; the bucket id is bound
        // as decimal text.
        cursor = context!!.contentResolver.query(
            MediaStore.Video.Media.EXTERNAL_CONTENT_URI, projection, MediaStore.Video.Media.BUCKET_ID + " = ?",
            arrayOf(data.bucketId.toString()), MediaStore.Video.Media.DATE_ADDED + " DESC"
        )
        listener?.onPhotosLoaded(cursor)
    }
}
