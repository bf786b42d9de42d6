package app.gallery

import java.io.File

/**
 * A media file of the gallery grid, or a folder shown by the file of its cover. The grid's
 * selection state ([checked], [selectedCount]) is the same for both.
 */
class GalleryItem(
    val id: Int,
    val imagePath: String,
    var selectedCount: Int,
    width: Int,
    height: Int,
    val name: String,
    folderName: String,
    isImage: Boolean,
    val isVideo: Boolean,
    val duration: Long
) {
    var checked = false

    val file: File
        get() = File(imagePath)

    /** A folder: [bucketId] is its id, [file] its cover. */
    constructor(name: String, bucketId: Int, folderName: String, checked: Boolean, isFolder: Boolean, file: File) :
            this(bucketId, file.path, 0, 0, 0, name, folderName, false, false, 0L) {
        this.checked = checked
    }
}
