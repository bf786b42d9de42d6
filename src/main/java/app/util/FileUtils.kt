/*
 * Handles media file tasks: formatting durations, managing folders under the primary external
 * media directory, reading and writing one JSON data file in the app's private data directory, and
 * turning content, document and file uris into filesystem paths. getFilePath is the entry point
 * for uris. resolvePath picks a branch by scheme and authority, and then either queries a content
 * provider through getDataColumn or builds a path from the document id. When resolving throws or
 * yields nothing, copyUriToExternalStorage copies the content with copyUriToFile and returns the
 * copy's path instead. The directory getters create only one level with mkdir, so the external
 * media directory must exist first, which createMediaDirectories arranges. Several helpers swallow
 * IO errors and return "", false or null, while the duration readers let retriever exceptions
 * propagate.
 */
package app.util

import android.annotation.SuppressLint
import android.app.Activity
import android.app.Service
import android.content.ContentResolver
import android.content.ContentUris
import android.content.Context
import android.database.Cursor
import android.media.MediaMetadataRetriever
import android.media.MediaScannerConnection
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.DocumentsContract
import android.provider.MediaStore
import android.text.TextUtils
import android.util.Log
import androidx.core.content.FileProvider
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.FileWriter
import java.io.IOException


/**
 * Splits millis into whole hours, minutes and seconds, and pads minutes only when an hour part is
 * shown. For example, 3,725,000 gives 1, 2 and 5, so the result is "1:02:05". 65,000 gives "1:05",
 * with no hour part and unpadded minutes.
 */
fun formatDuration(millis: Long): String {
    val hours = (millis / (1000 * 60 * 60)).toInt()
    val minutes =
        ((millis % (1000 * 60 * 60)) / (1000 * 60)).toInt()
    val seconds =
        ((millis % (1000 * 60 * 60)) % (1000 * 60) / 1000).toInt()
    val h = if (hours > 0) "$hours:" else ""
    val m: String = (if (hours > 0 && minutes < 10) "0$minutes" else minutes.toString()) + ":"
    val s = if (seconds < 10) "0$seconds" else seconds.toString() + ""
    return h + m + s
}
/**
 * Seconds are zero-padded to at least two digits and the remainder to exactly three. For example,
 * 65,432 gives "65.432" and 5 gives "00.005".
 */
fun formatSecondsMillis(millis: Long): String {
    val seconds = millis / (1000)
    val remainderMillis = millis % (1000)
    return String.format("%02d.%03d", seconds, remainderMillis)
}

fun formatSecondsMillis(millis: Int) = formatSecondsMillis(millis.toLong())

/**
 * The folder names are joined to getExternalMediaDir, while the data file name is joined to the
 * app's private data directory.
 */
fun getTempFolderName() = "Temp"
fun getWorkFolderName() = "Work"
fun getImageFolderName() = "Images"
fun getVideoFolderName() = "Videos"
fun getDataFileName() = "server_ads.json"

/**
 * Null MIME types make the scanner infer the type from the file extension.
 */
fun scanMediaFile(context: Context, path: String) {
    MediaScannerConnection.scanFile(context, arrayOf(path), null,
        ScanCompletedListener
    )
}


/**
 * Returns an empty string when the file is missing or unreadable, since FileNotFoundException is
 * an IOException.
 */
fun Context.readFromDataFile(): String {
    var fin: FileInputStream? = null
    return try {
        val file = File(applicationInfo.dataDir + "/" + getDataFileName())
        fin = FileInputStream(file)
        val buffer = ByteArray(fin.available())
        fin.read(buffer)
        fin.close()
        String(buffer)
    } catch (e: IOException) {
        e.printStackTrace()
        ""
    }
}

/**
 * FileWriter replaces any existing content. Failures are only printed, so callers cannot tell that
 * a write failed.
 */
fun Context.writeToDataFile(mJsonResponse: String) {
    try {
        val fileWriter = FileWriter(applicationInfo.dataDir + "/" + getDataFileName())
        fileWriter.write(mJsonResponse)
        fileWriter.flush()
        fileWriter.close()
    } catch (e: IOException) {
        e.printStackTrace()
    }
}


/** Copies the content of [srcUri] into [file]; false when it could not be read or written. */
fun Context.copyUriToFile(srcUri: Uri?, file: File?): Boolean {
    // A null srcUri or file throws inside the try and ends as false, like any read or write error.
    try {
        val inputStream = this.contentResolver.openInputStream(srcUri!!)
            ?: return false

        // Both streams are closed by use even when the copy throws.
        inputStream.use {
            FileOutputStream(file).use { outputStream ->
                com.google.android.gms.common.util.IOUtils.copyStream(inputStream, outputStream)
            }
        }
        return true

    } catch (e: Exception) {
        e.printStackTrace()
        return false
    }
}


/**
 * The media directory is created first with mkdirs, because getTempDirectory and getTrimDirectory
 * create only one level with mkdir and need that parent.
 */
fun Activity.createMediaDirectories() {
    File(getExternalMediaDir()).run {
        if (!this.exists()) {
            this.mkdirs()
        }
    }

    File(getTempDirectory()).run {
        if (!this.exists()) {
            this.mkdirs()
        }
    }

    File(getTrimDirectory()).run {
        if (!this.exists()) {
            this.mkdirs()
        }
    }
}



/**
 * Deletes only the direct children of Temp, Work and Images. File.delete fails on non-empty
 * subfolders, so those stay, and Videos is never touched.
 */
fun Activity.clearMediaDirectories() {
    File(getExternalMediaDir() + File.separator + getTempFolderName()).run {
        if (isDirectory) {
            list()
                ?.forEach { File(this, it).delete() }
        }
    }

    File(getExternalMediaDir() + File.separator + getWorkFolderName()).run {
        if (isDirectory) {
            list()
                ?.forEach { File(this, it).delete() }
        }
    }

    File(getExternalMediaDir() + File.separator + getImageFolderName()).run {
        if (isDirectory) {
            list()
                ?.forEach { File(this, it).delete() }
        }
    }
}
/**
 * Does the same clearing for callers that run as a Service, using the Service overload of
 * getExternalMediaDir.
 */
fun Service.clearMediaDirectories() {
    File(getExternalMediaDir() + File.separator + getTempFolderName()).run {
        if (isDirectory) {
            list()
                ?.forEach { File(this, it).delete() }
        }
    }

    File(getExternalMediaDir() + File.separator + getWorkFolderName()).run {
        if (isDirectory) {
            list()
                ?.forEach { File(this, it).delete() }
        }
    }

    File(getExternalMediaDir() + File.separator + getImageFolderName()).run {
        if (isDirectory) {
            list()
                ?.forEach { File(this, it).delete() }
        }
    }
}


fun Context.deleteDataFile() {
    val file = File(applicationInfo.dataDir + "/" + getDataFileName())
    if (file.exists()) {
        file.delete()
    }
}

/**
 * path must be non-null, because File(String) throws on null.
 */
fun deleteMediaFile(path : String?) {
    val file = File(path)
    if (file.exists()) {
        file.delete()
    }
}

/**
 * Returns the text after the last '/' of the path. For example, "/a/b/clip.mp4" gives "clip.mp4".
 * A trailing '/' gives "", and a uri with no path throws at the !!.
 */
fun getFileNameFromUri(uri: Uri?): String? {
    if (uri == null) return null
    val uri_path: String = uri.path!!
    val i = uri_path.lastIndexOf('/')
    return if (i != -1) {
        uri_path.substring(i + 1)
    } else null
}

/**
 * A null name throws at the !!, and an empty one returns null. The copy goes to the root of
 * external storage under the same name and replaces any file already there. Null is returned when
 * the copy fails.
 */
fun Context.copyUriToExternalStorage(contentUri: Uri): String? {
    val file_name = getFileNameFromUri(contentUri)!!

    if (TextUtils.isEmpty(file_name)) return null


    val file_path =
        Environment.getExternalStorageDirectory().path + File.separator + file_name
    val file = File(file_path)
    if (!this.copyUriToFile(contentUri, file)) return null


    return file.absolutePath
}


/**
 * Creates the Images folder with a single mkdir if it is missing, and returns its path even if
 * creation failed.
 */
fun Activity.getImageDirectory(): String {

    val file_new =
        File(getExternalMediaDir() + File.separator + getImageFolderName())
    if (!file_new.exists()) {
        file_new.mkdir()
    }
    return file_new.absolutePath
}

/**
 * Uses the first entry of externalMediaDirs, which is the primary shared storage volume.
 */
fun Activity.getExternalMediaDir() = this.externalMediaDirs[0].absolutePath
fun Service.getExternalMediaDir() = this.externalMediaDirs[0].absolutePath

/**
 * Both the receiver and uri must be non-null. With either one null the try fails, and then the !!
 * in the catch throws out of this function.
 */
fun Context?.getFilePath(uri: Uri?): String {
    return try {
        // A uri that resolves to no path falls back to copying its content, as a failure does.
        resolvePath(this, uri!!).takeUnless { it.isNullOrEmpty() }!!
    } catch (e: Exception) {
        e.printStackTrace()
        Log.d("DREG", "FilePath Catch: $e")
        // An empty path when the content cannot be copied either.
        this!!.copyUriToExternalStorage(uri!!) ?: ""
    }

}

/**
 * Runs a query with no projection and whereClause as the selection, then reads the data column of
 * the first row. A null cursor or an empty result gives "". A null value in that column cannot be
 * held by the non-null path and throws, and getFilePath then falls back to copying.
 */
@SuppressLint("Recycle")
fun getDataColumn(
    contentResolver: ContentResolver,
    uri: Uri,
    whereClause: String,
): String {
    var path: String
    val cursor: Cursor? =
        contentResolver.query(
            uri,
            null,
            whereClause,
            null,
            null
        )
    if (cursor != null && cursor.moveToFirst()) {
        path = if (uri == MediaStore.Images.Media.EXTERNAL_CONTENT_URI) {
            cursor.getString(
                cursor.getColumnIndex(
                    MediaStore.Images.Media.DATA
                )
            )
        } else if (uri == MediaStore.Audio.Media.EXTERNAL_CONTENT_URI) {
            cursor.getString(
                cursor.getColumnIndex(
                    MediaStore.Audio.Media.DATA
                )
            )
        } else if (uri == MediaStore.Video.Media.EXTERNAL_CONTENT_URI) {
            cursor.getString(
                cursor.getColumnIndex(
                    MediaStore.Video.Media.DATA
                )
            )
        } else {
            cursor.getString(cursor.getColumnIndex(MediaStore.MediaColumns.DATA))

        }
    } else {
        path = ""
    }
    cursor?.close()
    return path
}



/**
 * Uses the same single-level creation as getImageDirectory, here for the Temp folder.
 */
fun Activity.getTempDirectory(): String {

    val file_new =
        File(getExternalMediaDir() + File.separator + getTempFolderName())
    if (!file_new.exists()) {
        file_new.mkdir()
    }
    return file_new.absolutePath
}

fun Activity.getTrimDirectory(): String {

    val file_new =
        File(getExternalMediaDir() + File.separator + getTempFolderName())
    if (!file_new.exists()) {
        file_new.mkdir()
    }
    return file_new.absolutePath
}


/**
 * From API 24 the uri comes from FileProvider, which requires the file to lie under a path
 * configured for that authority and throws otherwise. Older versions get a plain file uri.
 */
fun getUriForFile(file: File, context: Context): Uri {
    return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
        FileProvider.getUriForFile(
            context,
            "com.sm.textonvideo.provider", file
        )
    } else {
        Uri.fromFile(file)
    }
}



fun resolvePath(ctx: Context?, uri: Uri?): String? {
    var path: String? = ""
    if (ctx != null && uri != null) {
        // For content uris that are not documents, one fixed authority uses its last path segment
        // as the path. All others query their own data column with an empty selection.
        if (isContentUri(uri) && !isDocument(ctx, uri)) {
            path = if (isGooglePhotosAuthority(uri.authority!!)) {
                uri.lastPathSegment
            } else getDataColumn(
                ctx.contentResolver,
                uri,
                ""
            )
        } else if (isFileUri(uri)) {
            path = uri.path
        } else if (isDocument(ctx, uri)) {
            // Document ids are split on ':'. For example, "video:42" selects the video table and
            // queries "_id = 42". A type other than image, video or audio falls back to images,
            // and an id without exactly one ':' leaves the path "".
            val docId = DocumentsContract.getDocumentId(uri)
            val idSplit = docId.split(":".toRegex()).toTypedArray()
            val uriAuthority = uri.authority!!
            if (isMediaDocument(uriAuthority)) {
                if (idSplit.size == 2) {
                    val mediaType = idSplit[0]
                    val id = idSplit[1]
                    var mediaUri: Uri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI
                    if ("image" == mediaType) {
                        mediaUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI
                    } else if ("video" == mediaType) {
                        mediaUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI
                    } else if ("audio" == mediaType) {
                        mediaUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI
                    }
                    path = getDataColumn(
                        ctx.contentResolver,
                        mediaUri,
                        "_id = $id"
                    )
                }
            } else if (isDownloadsAuthority(uriAuthority)) {
                // The whole document id must parse as a Long. Otherwise valueOf throws
                // NumberFormatException, which getFilePath catches.
                val contentUri = ContentUris.withAppendedId(
                    Uri.parse("content://downloads/public_downloads"),
                    java.lang.Long.valueOf(docId)
                )
                path = getDataColumn(
                    ctx.contentResolver,
                    contentUri, ""
                )
            } else if (isExternalStorageAuthority(uriAuthority)) {
                // Only the primary volume is mapped. For example, "primary:DCIM/a.mp4" becomes the
                // external storage root plus "/DCIM/a.mp4", and other volumes leave the path "".
                if (idSplit.size == 2) {
                    val type = idSplit[0]
                    if (type.equals("primary", ignoreCase = true)) {
                        path = Environment.getExternalStorageDirectory()
                            .toString() + "/" + idSplit[1]
                    }
                }
            }
        }
    }
    // Returns "" when no branch matched, and may return null when uri.path or lastPathSegment is
    // null.
    return path
}

/**
 * Exceptions from setDataSource propagate, but finally always releases the retriever. A missing
 * duration gives "", and 65,000 gives "1:05".
 */
fun getFormattedDuration(path: String?,context: Context): String {
    var formattedDuration = ""
    val retriever = MediaMetadataRetriever()
    try {
        retriever.setDataSource(context, Uri.fromFile(File(path)))
        val duration =
            retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)
        if (duration != null) {
            formattedDuration = formatDuration(duration.toLong())
        }
    } finally {
        retriever.release()
    }
    return formattedDuration
}

fun Activity.getVideoDirectory(): String {

    val file_new =
        File(getExternalMediaDir() + File.separator + getVideoFolderName())
    if (!file_new.exists()) {
        file_new.mkdir()
    }
    return file_new.absolutePath
}

/**
 * Returns null when there is no duration metadata. Failures from setDataSource propagate after the
 * release, and a non-numeric value throws at toLong.
 */
fun getDurationMillis(path: String?, context: Context): Long? {
    var duration: Long? = null
    val retriever = MediaMetadataRetriever()
    val time = try {
        retriever.setDataSource(context, Uri.fromFile(File(path)))
        retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)
    } finally {
        retriever.release()
    }
    if (time != null) {
        duration = time.toLong()
    }
    return duration
}

/**
 * @param uriAuthority The Uri authority to check.
 * @return Whether the Uri authority is an external storage document.
 */
fun isExternalStorageAuthority(uriAuthority: String): Boolean {
    return "com.android.externalstorage.documents" == uriAuthority
}

/**
 * @param uriAuthority The Uri authority to check.
 * @return Whether the Uri authority is a media document.
 */
fun isMediaDocument(uriAuthority : String): Boolean {
    return "com.android.providers.media.documents" == uriAuthority
}

/**
 * @param uri The Uri to check.
 * @return Whether the Uri has the content scheme.
 */
fun isContentUri(uri: Uri?): Boolean {
    return uri != null && "content".equals(uri.scheme, ignoreCase = true)
}

/**
 * @param uri The Uri to check.
 * @return Whether the Uri is a SAF document.
 */
fun isDocument(context: Context?, uri: Uri?): Boolean {
    return if (context != null && uri != null) {
        DocumentsContract.isDocumentUri(context, uri)
    } else false
}

/**
 * @param uri The Uri to check.
 * @return Whether the Uri has the file scheme.
 */
fun isFileUri(uri: Uri?): Boolean {
    return uri != null && "file".equals(uri.scheme, ignoreCase = true)
}


/**
 * For uris with this authority, resolvePath takes the last path segment as the path instead of
 * querying.
 */
fun isGooglePhotosAuthority(uriAuthority: String): Boolean {
    return "com.google.android.apps.photos.content" == uriAuthority
}

/**
 * @param uriAuthority The Uri authority to check.
 * @return Whether the Uri authority is the downloads provider.
 */
fun isDownloadsAuthority(uriAuthority: String): Boolean {
    return "com.android.providers.downloads.documents" == uriAuthority
}
