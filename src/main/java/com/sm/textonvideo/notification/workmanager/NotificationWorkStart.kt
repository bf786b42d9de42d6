/*
 * Each run posts one notification, titled app_name with scheduled_notification as its text and an
 * id from the application's generateId, then reports success.
 */
package com.sm.textonvideo.notification.workmanager

import android.content.Context
import androidx.work.Worker
import androidx.work.WorkerParameters
import app.util.createSplashIntent
import app.util.showNotification
import com.sm.textonvideo.R
import com.sm.textonvideo.application.BaseApplication

/**
 * Enqueued by MainActivity for the next notification window; the notification opens the app
 * through the splash screen.
 */
class NotificationWorkStart(context: Context, params: WorkerParameters) : Worker(context, params) {

    override fun doWork(): Result {
        // The cast needs the application context to be BaseApplication, else the run throws
        // ClassCastException.
        applicationContext.showNotification(
            applicationContext.packageName + "SCHEDULED",
            (applicationContext as BaseApplication).generateId(),
            applicationContext.getString(R.string.app_name),
            applicationContext.getString(R.string.scheduled_notification),
            applicationContext.createSplashIntent()
        )
        // Success ends this work, so WorkManager does not retry it.
        return Result.success()
    }
}
