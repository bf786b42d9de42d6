/*
 * True only for non-null types beginning "video/"; null gives false.
 */
package com.sm.textonvideo.gallery

object MimeUtils {
    fun isVideoMime(mimeType: String?) = mimeType?.startsWith("video/") == true
}
