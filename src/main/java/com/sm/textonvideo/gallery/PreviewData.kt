package com.sm.textonvideo.gallery

import android.database.Cursor
import android.provider.MediaStore

/** The folder (media bucket) whose files the grid shows. */
class PreviewData(val bucketId: Long) {
    companion object {
        /** Reads the folder of the cursor's current row, as [ImageLoader] lists them. */
        @JvmStatic
        fun fromCursor(cursor: Cursor) =
            PreviewData(cursor.getLong(cursor.getColumnIndexOrThrow(MediaStore.Video.Media.BUCKET_ID)))
    }
}
