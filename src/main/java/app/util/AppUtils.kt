/*
 * Android helpers for sharing, store links, notifications, connectivity checks, settings and
 * splash navigation, view enabling, font asset listing and label formatting, all as top-level or
 * Context/Activity extension functions with no state between them except the cached screen size.
 * setWindowDimensions reads the display size into the private screenWidth and screenHeight, and
 * getScreenWidth returns 0 until it has run. getMinutesToNextWindow gives the delay to the next
 * daily window at windowStartHour or twelve hours later, and showNotification posts a notification
 * with a one-shot PendingIntent for a caller-built Intent, such as one from createSplashIntent.
 */
package app.util

import android.annotation.TargetApi
import android.app.Activity
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.res.AssetManager
import android.graphics.Color
import android.graphics.Point
import android.media.RingtoneManager
import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.net.Uri
import android.os.Build
import android.provider.Settings
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.webkit.MimeTypeMap
import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat
import androidx.core.graphics.BlendModeCompat
import com.module.R
import com.sm.textonvideo.activities.SplashActivity
import app.logging.Logger
import java.io.File
import java.util.Calendar
import java.util.Locale
import java.util.concurrent.TimeUnit

const val windowStartHour = 9
const val splashExtraKey = "from_notification"
/**
 * Shared cache filled by setWindowDimensions; both values stay 0 until it is called.
 */
private var screenWidth = 0
private var screenHeight = 0

fun setScreenWidth(width: Int) {
    screenWidth = width
}

fun setScreenHeight(height: Int) {
    screenHeight = height
}

fun getScreenWidth() = screenWidth

fun shareFile(context: Context, url: File) {
    val type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(
        MimeTypeMap.getFileExtensionFromUrl(url.name)
    ) ?: "*/*"
    val uri = getUriForFile(url, context)
    val share = Intent(Intent.ACTION_SEND)
    share.type = type
    share.putExtra(Intent.EXTRA_STREAM, uri)
    context.startActivity(Intent.createChooser(share, ""))
}

fun Context.shareApp(shareText: String) {
    val intent = Intent()
    intent.action = Intent.ACTION_SEND
    intent.putExtra(
        Intent.EXTRA_TEXT,
        "$shareText\n\nhttps://play.google.com/store/apps/details?id=$packageName"
    )
    intent.type = "text/plain"
    startActivity(Intent.createChooser(intent, "Share"))
}

/**
 * Stores the display size in pixels into the shared width and height fields.
 */
@TargetApi(Build.VERSION_CODES.HONEYCOMB_MR2)
fun Context.setWindowDimensions() {
    val window = getSystemService(Context.WINDOW_SERVICE) as WindowManager
    val d = window.defaultDisplay
    val p = Point()
    d.getSize(p)
    setScreenWidth(p.x)
    setScreenHeight(p.y)
}

/**
 * Depth-first walk that sets the parent before its children, so every descendant of a ViewGroup
 * ends with the same enabled state.
 */
fun setEnabledRecursive(view: View, b: Boolean) {
    view.isEnabled = b
    if (view is ViewGroup) for (i in 0 until view.childCount) {
        val child = view.getChildAt(i)
        setEnabledRecursive(child, b)
    }
}

fun Context.verifyInstallerId(): Boolean {
    val validInstallers = ArrayList(
        listOf(
            "com.android.vending",
            "com.google.android.feedback",
            "com.sec.android.app.samsungapps",
            "com.realmestore.app",
            "com.amazon.venezia",
            "vivo",
            "xiaomi",
            "com.heytap.market"
        )
    )
    // Matching is by substring, so the short entries accept any installer name containing them; a
    // null package manager or no recorded installer returns false.
    packageManager?.getInstallerPackageName(packageName)?.let { packageName ->
        for (installer in validInstallers) {
            if (packageName.contains(installer))
                return true
        }
    }
    return false
}

fun Context.rateApp() {
    val appPackageName = packageName
    // Opens the store app through the market scheme; if no activity handles it, the catch falls
    // back to the web page for the same package.
    try {
        val uri = Uri.parse("market://details?id=$appPackageName")
        val viewerIntent = Intent(Intent.ACTION_VIEW, uri)
        // NEW_DOCUMENT is added only from API 21, so on newer devices the store page opens as its
        // own task entry.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            viewerIntent.addFlags(
                Intent.FLAG_ACTIVITY_NO_HISTORY or Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_MULTIPLE_TASK or Intent.FLAG_ACTIVITY_NEW_DOCUMENT
            )
        } else {
            viewerIntent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY or Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_MULTIPLE_TASK
            )
        }
        startActivity(viewerIntent)
    } catch (anfe: ActivityNotFoundException) {
        startActivity(
            Intent(
                Intent.ACTION_VIEW,
                Uri.parse("http://play.google.com/store/apps/details?id=$appPackageName")
            )
        )
    }
}

// Minutes until windowStartHour today, or until twelve hours later if that has already passed, or
// until windowStartHour tomorrow if both have.
fun getMinutesToNextWindow(): Long {
    // Example: at 10:30, the 9:00 target is past, so the 21:00 target gives 630 minutes; at 22:00
    // both are past, so 9:00 tomorrow gives 660. Milliseconds are not cleared and toMinutes
    // truncates, so 08:59:30 gives 0.
    val now = Calendar.getInstance()
    val morning = Calendar.getInstance()
    val evening = Calendar.getInstance()

    morning.set(Calendar.HOUR_OF_DAY, windowStartHour)
    morning.set(Calendar.MINUTE, 0)
    morning.set(Calendar.SECOND, 0)

    evening.set(Calendar.HOUR_OF_DAY, windowStartHour + 12)
    evening.set(Calendar.MINUTE, 0)
    evening.set(Calendar.SECOND, 0)

    val nowTime = now.time
    val morningTime = morning.time
    val eveningTime = evening.time

    var diffMillis = morningTime.time - nowTime.time
    if (diffMillis <= 0) {
        diffMillis = eveningTime.time - nowTime.time
    }
    if (diffMillis <= 0) {
        morning.add(Calendar.DATE, 1)
        diffMillis = morning.time.time - nowTime.time
    }

    return TimeUnit.MILLISECONDS.toMinutes(diffMillis)
}

fun Context.showNotification(
    channelId: String, notificationId: Int,
    title: String, message: String, intent: Intent
) {
    val notificationManager =
        getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

    val alarmSound: Uri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)

    val color = ContextCompat.getColor(this, R.color.colorPrimary)

    // Request code 0 and FLAG_ONE_SHOT mean the PendingIntent can be sent only once, and later
    // notifications share the same request code.
    val pendingIntent =
        PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_ONE_SHOT)
    // Channels exist only from API 26; the channel is created on every call, and its name and
    // description both come from the same string resource.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
        val importance = NotificationManager.IMPORTANCE_DEFAULT
        val notificationChannel = NotificationChannel(
            channelId, getString(com.sm.textonvideo.R.string.scheduled_notification),
            importance
        )
        notificationChannel.description = getString(com.sm.textonvideo.R.string.scheduled_notification)
        notificationChannel.enableLights(true)
        notificationChannel.lightColor = Color.BLUE
        notificationChannel.enableVibration(true)
        notificationChannel.setShowBadge(true)
        notificationManager.createNotificationChannel(notificationChannel)
    }
    val notificationBuilder = NotificationCompat.Builder(this, channelId)
        .setSmallIcon(com.sm.textonvideo.R.drawable.ic_notification)
        .setContentTitle(title)
        .setContentText(message)
        .setStyle(NotificationCompat.BigTextStyle().bigText(message))
        .setAutoCancel(true)
        .setSound(alarmSound)
        .setPriority(NotificationCompat.PRIORITY_LOW)
        .setColor(color)
        .setContentIntent(pendingIntent)
    notificationManager.notify(notificationId, notificationBuilder.build())
}

fun Context.isConnectingToInternet(): Boolean {
    var cm: ConnectivityManager? = null
    // The service is first requested from the application context and only if that throws, from
    // this context; if both fail, cm stays null and the result is false.
    try {
        cm = applicationContext.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
    } catch (e: Exception) {
        try {
            e.printStackTrace()
            cm = getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        } catch (e1: Exception) {
            e1.printStackTrace()
        }
    }
    try {
        if (cm != null) {
            // From API 21 only the active network counts, and connecting also returns true; below
            // that, any network in the CONNECTED state returns true and logs its type name.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                val netInfo = cm.activeNetworkInfo
                return netInfo != null && netInfo.isConnectedOrConnecting

            } else {
                cm.allNetworkInfo?.forEach {
                    if (it.state == NetworkInfo.State.CONNECTED) {
                        Logger.log("Utils", "isConnectingToInternet: NETWORKNAME=${it.typeName}")
                        return true
                    }
                }
            }
        }
    } catch (e: Exception) {
        e.printStackTrace()
    }
    return false
}

fun Activity.openSettingScreen(requestCode: Int) {
    val intent = Intent()
    intent.action = Settings.ACTION_APPLICATION_DETAILS_SETTINGS
    intent.data = Uri.fromParts("package", packageName, null)
    // A requestCode of 0 or less opens the app details screen without waiting for a result.
    if (requestCode > 0)
        startActivityForResult(intent, requestCode)
    else
        startActivity(intent)
}

fun Context.createSplashIntent(): Intent {
    // NEW_TASK with CLEAR_TASK removes the current task's activities, so the splash becomes the
    // only screen, and the splashExtraKey extra is set to true.
    return Intent(this, SplashActivity::class.java).apply {
        addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK)
        putExtra(splashExtraKey, true)
    }
}

fun listFontFiles(assetManager: AssetManager): Array<String> {
    // The !! throws if the asset list comes back null.
    return assetManager.list("fonts/regular")!!
}

fun formatEnumLabel(e: BlendModeCompat?): CharSequence? {
    if (e == null) return null
    val name = e.name
    // From API 29, an underscored name keeps only its first two parts, e.g. COLOR_DODGE gives
    // "Color Dodge"; otherwise the whole name is capitalized, giving "Color_dodge".
    return if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q &&
        name.contains("_")
    ) {
        val parts = name.split("_").toTypedArray()
        capitalizeWord(parts[0]) + " " + capitalizeWord(parts[1])
    } else {
        capitalizeWord(name)
    }
}

fun capitalizeWord(word: String): String {
    // Requires a non-empty word, since substring(0, 1) throws on an empty string; e.g. "dodge" or
    // "DODGE" gives "Dodge".
    return word.substring(0, 1).uppercase(Locale.getDefault()) + word.substring(1)
        .lowercase(Locale.getDefault())
}
