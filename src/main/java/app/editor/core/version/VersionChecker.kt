package app.editor.core.version

import android.content.Context
import android.content.pm.PackageInfo
import android.os.Handler
import android.os.Looper
import app.util.isConnectingToInternet
import com.google.gson.Gson
import com.sm.textonvideo.R
import java.net.URL

/**
 * Asks the store listing (the setting store_listing_url) for the published version and date of
 * the app. Calls back only when both are known; isPublished tells whether that version is newer
 * than the installed one. Offline or on any failure there is no call back.
 */
class VersionChecker(private val context: Context) {
    private class StoreListing(val version: String?, val date: String?)

    fun checkVersion(packageInfo: PackageInfo, callback: VersionCheckCallback) {
        if (!context.isConnectingToInternet()) return
        val url = context.getString(R.string.store_listing_url) + context.packageName
        Thread {
            try {
                val listing = Gson().fromJson(URL(url).readText(), StoreListing::class.java)
                val version = listing.version ?: return@Thread
                val date = listing.date ?: return@Thread
                val isPublished = isNewer(version, packageInfo.versionName ?: "")
                Handler(Looper.getMainLooper()).post {
                    callback.onVersionChecked(packageInfo, version, date, isPublished)
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }.start()
    }

    private fun isNewer(published: String, installed: String): Boolean {
        val a = published.split(".").map { it.toIntOrNull() ?: 0 }
        val b = installed.split(".").map { it.toIntOrNull() ?: 0 }
        for (i in 0 until maxOf(a.size, b.size)) {
            val diff = a.getOrElse(i) { 0 } - b.getOrElse(i) { 0 }
            if (diff != 0) return diff > 0
        }
        return false
    }
}
