package app.editor.core.gallery

/**
 * Gallery hand-over: the picked videos and the screen that opened the gallery.
 */
class GallerySession {
    var selection = getDefaultSelection()
    var isFromHome = false
    var fromProjects = false

    companion object {
        private val instance = GallerySession()
        fun getInstance() = instance
    }
}

fun getDefaultSelection() = ArrayList<String>()
