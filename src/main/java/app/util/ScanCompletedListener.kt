/*
 * Logs each finished media scan, writing the scanned path and the resulting content URI as two
 * info lines.
 */
package app.util

import android.media.MediaScannerConnection
import android.net.Uri
import app.logging.Logger

object ScanCompletedListener : MediaScannerConnection.OnScanCompletedListener {
    override fun onScanCompleted(path: String?, uri: Uri?) {
        Logger.info("ExternalStorage", "Scanned $path:")
        Logger.info("ExternalStorage", "-> uri=$uri")
    }
}
