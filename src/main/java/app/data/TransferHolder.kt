/*
 * Alias for GallerySession, plus a shortcut to its shared selection list.
 */
package app.data

import app.editor.core.gallery.GallerySession

typealias TransferHolder = GallerySession

object Selections {
    fun current() = GallerySession.getInstance().selection
}
