/*
 * Gets VersionChecker's result: the package, the store version and date, and whether that version
 * is newer.
 */
package app.editor.core.version

import android.content.pm.PackageInfo

interface VersionCheckCallback {
    fun onVersionChecked(packageInfo: PackageInfo, playStoreVersion: String?, playStoreDate: String?, isPublished: Boolean)
}
