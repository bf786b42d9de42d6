/*
 * Runs a queue of saved text-on-video projects, kept as rows in the local database, through ffmpeg
 * as a foreground service. Work starts in onCreate: loadVideoData decodes the first row's JSON
 * into an input path, a name and overlay images with time ranges. startVideoMerge checks the
 * input, readVideoDuration stores the length, and prepareAndEncode builds the ffmpeg arguments,
 * starts the task and shows the progress notification. The encoder callbacks update the
 * notification and the static progress, broadcast state, delete the finished row and then either
 * start the next row or stop the service. Index 0 of videoDataList is always the job in progress,
 * and the per-job fields are overwritten for each new job.
 */
package com.sm.textonvideo.service

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Color
import android.media.MediaMetadataRetriever
import android.net.Uri
import android.os.Build
import android.os.IBinder
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import com.google.gson.Gson
import com.sm.textonvideo.R
import com.sm.textonvideo.activities.AdsBillingActivity
import com.sm.textonvideo.activities.AlertDialogActivity
import com.sm.textonvideo.activities.MyProjectActivity
import com.sm.textonvideo.activities.VideoMergeActivity
import com.sm.textonvideo.application.BaseApplication
import com.sm.textonvideo.datalayers.database.ColorPatternDatabase
import com.sm.textonvideo.datalayers.database.VideoData
import com.sm.textonvideo.datalayers.model.DbModel
import com.sm.textonvideo.datalayers.model.TimeAndImageView
import app.ffmpeg.EncoderListener
import app.ffmpeg.FfmpegTask
import app.util.IntentKeys
import app.util.getTempFolderName
import app.util.getVideoFolderName
import app.util.clearMediaDirectories
import app.util.formatSecondsMillis
import app.util.scanMediaFile
import app.util.showNotification
import java.io.File

/**
 * onStartCommand does no work, so starting the service while it already runs does not begin a
 * second job; the queue is read only from onCreate and after each finished job.
 */
class VideoMergeForegroundService : Service() {
    /**
     * All queued rows as last fetched. Index 0 is the current job, and the success and failure
     * paths remove it from both this list and the database.
     */
    private var videoDataList: ArrayList<VideoData>? = null
    private var inputVideoPath: String? = null
    /**
     * Set in prepareAndEncode to the video folder plus "/<videoName>.mp4", then read by the
     * notification, media scan and delete steps.
     */
    private var outputVideoPath: String? = null

    /**
     * Handle returned by execute, used only by the dismiss receiver to stop a running encode.
     */
    private var ffmpegTask: FfmpegTask? = null
    private var videoName: String? = null
    private var database: ColorPatternDatabase? = null
    /**
     * Overlay entries of the current project; their count chooses between the chained filter and
     * the single-overlay command.
     */
    private var timeAndImages: ArrayList<TimeAndImageView> = arrayListOf()
    private var notificationManager: NotificationManager? = null
    private var notificationBuilder: NotificationCompat.Builder? = null
    /**
     * packageName + "ANDROID". onCreate sets it only on API 26 and above, and
     * showCreatedNotification sets it again before use.
     */
    private var channelId: String? = null
    /**
     * Divisor for the raw progress values; readVideoDuration fills it before any encode starts.
     */
    private var videoDurationSeconds: Double = 0.0
    /**
     * Created in onCreate only on API 26 and above, then configured and registered in
     * showForegroundNotification.
     */
    private var notificationChannel: NotificationChannel? = null
    override fun onCreate() {
        super.onCreate()
        database = ColorPatternDatabase.getInstance(this)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            channelId = this.packageName + "ANDROID"
            notificationChannel = NotificationChannel(
                channelId,
                this.resources.getString(R.string.scheduled_notification),
                NotificationManager.IMPORTANCE_LOW
            )
        }

        // Registered before the first job starts so a dismissal can arrive during encoding;
        // onDestroy unregisters the same receiver.
        registerReceiver(dismissReceiver, IntentFilter(" ACTION_VIDEO_DISMISS"))
        startVideoMerge()
    }

    override fun onDestroy() {
        super.onDestroy()
        unregisterReceiver(dismissReceiver)
    }

    override fun onBind(intent: Intent): IBinder? {
        return null
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // START_STICKY without reading the intent: the jobs come from the database, not from start
        // intents.
        return START_STICKY
    }

    private fun loadVideoData() {
        // Fetches every queued row, but only the first one is decoded. With an empty result the
        // path, name and overlay fields keep the previous job's values.
        videoDataList = database!!.textOnVideoAppDao().fetchAllData() as ArrayList<VideoData>
        if (videoDataList!!.isNotEmpty()) {
            val model = Gson().fromJson(videoDataList!![0].data, DbModel::class.java)
            timeAndImages = model.lstAllData
            inputVideoPath = model.videoFilePath
            videoName = model.videoName
        }
    }

    private fun startVideoMerge() {
        // Called from onCreate and after each finished job; it reloads from the database, so rows
        // deleted by the previous job are not seen again. With an empty queue it does nothing.
        loadVideoData()
        if (videoDataList!!.isNotEmpty()) {
            if (File(inputVideoPath!!).exists()) {
                // The duration has to be known before encoding begins, because each progress
                // callback divides by it.
                readVideoDuration()
                prepareAndEncode()
            } else {
                // The row is deleted before endFailedJob so that its reload does not pick the same
                // missing file again and repeat forever.
                database!!.textOnVideoAppDao().deleteData(videoDataList!![0])
                endFailedJob()
            }
        }
    }

    /**
     * Dismissal stops the running encode, removes the progress notification and tells listeners
     * the job ended. It then deletes the partly written output and stops the service.
     */
    private val dismissReceiver = object : BroadcastReceiver() {
        // The encode is stopped before the output is deleted. The queue row is not deleted here,
        // so the project stays in the database.
        override fun onReceive(context: Context, intent: Intent) {
            stopForeground(true)
            if (notificationManager != null) {
                // 71 is the one id used by startForeground, the progress updates and every cancel,
                // so this removes the progress notification.
                notificationManager!!.cancel(71)
            }
            if (ffmpegTask != null) {
                ffmpegTask!!.stopTask()
            }
            sendCompleteBroadcast()
            deleteOutputFile()
            stopSelf()
        }
    }

    private fun showForegroundNotification() {
        try {
            // Tapping the notification reopens VideoMergeActivity with IS_FROM_NOTIFICATION set;
            // CLEAR_TOP with SINGLE_TOP reuses an existing instance.
            val notifyIntent = Intent(applicationContext, VideoMergeActivity::class.java)
            notifyIntent.putExtra("IS_FROM_NOTIFICATION", true)
            notifyIntent.flags =
                Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
            val pendingIntent = PendingIntent.getActivity(
                applicationContext, 0,
                notifyIntent, 0
            )
            // Assigned here, after the encode has been started; updateNotificationProgress and the
            // cancel calls use this reference.
            notificationManager =
                applicationContext.getSystemService(NOTIFICATION_SERVICE) as NotificationManager
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                notificationChannel!!.description =
                    applicationContext.getString(R.string.scheduled_notification)
                notificationChannel!!.enableLights(true)
                notificationChannel!!.lightColor = Color.BLUE
                notificationChannel!!.enableVibration(false)
                notificationChannel!!.setShowBadge(true)
                notificationChannel!!.setSound(null, null)
                notificationManager!!.createNotificationChannel(
                    notificationChannel!!
                )
            }
            notificationBuilder = NotificationCompat.Builder(
                applicationContext, channelId!!
            )
            // Last path segment, e.g. ".../Videos/Trip.mp4" gives "Trip.mp4". It is stored in the
            // companion so getOutputFileName returns it and showCreatedNotification uses it as a
            // title.
            outputFileName =
                outputVideoPath!!.split("/".toRegex()).toTypedArray()[outputVideoPath!!.split("/".toRegex()).toTypedArray().size - 1]
            notificationBuilder!!.setContentTitle(outputFileName)
            notificationBuilder!!.setSmallIcon(R.drawable.ic_notification)
            notificationBuilder!!.setPriority(NotificationCompat.PRIORITY_MAX)
            notificationBuilder!!.setAutoCancel(true)
            notificationBuilder!!.setOngoing(true)
            notificationBuilder!!.setContentIntent(pendingIntent)
            notificationBuilder!!.setSound(null)
            notificationBuilder!!.setColor(
                ContextCompat.getColor(
                    applicationContext, R.color.black
                )
            )
            // Promotes the service with id 71; later notify calls with the same id replace this
            // notification instead of adding one.
            startForeground(71, notificationBuilder!!.build())
        } catch (e: java.lang.Exception) {
            // Any failure while building or posting the notification is swallowed, and the encode
            // already started keeps running.
            e.message
        }
    }

    private fun sendCompleteBroadcast() {
        // Carries no extras; listeners read state through the companion getters.
        sendBroadcast(Intent(" ACTION_VIDEO_COMPLETE"))
    }

    private fun sendProgressBroadcast() {
        // No payload; receivers read the value through getLastProgress, which reportProgress sets
        // just before this call.
        sendBroadcast(Intent(" ACTION_VIDEO_PROGRESS"))
    }

    private fun checkNotificationsEnabled() {
        val notificationManagerCompat = NotificationManagerCompat.from(
            applicationContext
        )
        val areNotificationsEnabled = notificationManagerCompat.areNotificationsEnabled()
        // When the user has blocked notifications, AlertDialogActivity is opened instead. NEW_TASK
        // is needed because the start comes from a service context.
        if (!areNotificationsEnabled) {
            val notifyIntent = Intent(applicationContext, AlertDialogActivity::class.java)
            notifyIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            this.startActivity(notifyIntent)
        }
    }

    private fun updateNotificationProgress(progress: Int) {
        try {
            // The raw value is treated as tenths of a percent against a maximum of 100; e.g. 730
            // draws the bar at 73 and the text reads "73%".
            notificationBuilder!!.setProgress(100, progress / 10, false)
            val text: String = this.getString(R.string.preparing_video)
            val formatedText = "$text ${progress / 10}%"
            notificationBuilder!!.setStyle(
                NotificationCompat.BigTextStyle().bigText(formatedText)
            )
            notificationManager!!.notify(71, notificationBuilder!!.build())
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    private fun readVideoDuration() {
        val retriever = MediaMetadataRetriever()
        retriever.setDataSource(applicationContext, Uri.parse(inputVideoPath))
        // METADATA_KEY_DURATION is a millisecond count given as a string, hence the parse to Long.
        val timeInMillis =
            retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)!!.toLong()
        // Keeps the milliseconds. For example, 12,900 ms gives 12.9, and a clip under a second
        // does not give 0.
        videoDurationSeconds = timeInMillis / 1000.0
        retriever.release()
    }

    private fun showCreatedNotification() {
        channelId = packageName + "ANDROID"
        val myVideoIntent =
            Intent(applicationContext, MyProjectActivity::class.java)
        myVideoIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        myVideoIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK)
        myVideoIntent.putExtra(IntentKeys.videoCreatedExtra(), true)
        // generateId gives each finished video its own id, so this notice is not replaced by or
        // cancelled with the progress notification 71. A tap opens MyProjectActivity in a cleared
        // task with the created flag set.
        showNotification(
            channelId!!,
            (applicationContext as BaseApplication).generateId(),
            outputFileName,
            "Video created successfully",
            myVideoIntent
        )
    }

    /** Reports a job that gave no video, then goes on with the next queued one, or stops when none is left. */
    private fun endFailedJob() {
        // Callers delete the database row before calling, because startVideoMerge reloads from the
        // database. queueEmpty is computed after the removal: with two rows and the first failing,
        // one row remains, queueEmpty is false and the next job starts.
        showNotification(packageName + "ANDROID", (applicationContext as BaseApplication).generateId(), videoName ?: "",
            getString(R.string.video_not_created), Intent(applicationContext, MyProjectActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        videoDataList!!.removeAt(0)
        sendBroadcast(Intent(" ACTION_VIDEO_PROGRESS").putExtra(IntentKeys.mergeFinishedExtra(), true).putExtra(IntentKeys.queueEmptyExtra(), videoDataList!!.isEmpty()))
        stopForeground(true)
        if (videoDataList!!.isEmpty()) stopSelf() else startVideoMerge()
    }

    private fun deleteFileAndRefresh(filePath: String) {
        // Runs on success to remove the source video once the output exists, then refreshes the
        // media folders.
        File(filePath).delete()
        clearMediaDirectories()
    }

    private fun deleteOutputFile() {
        // Checked first so the method can run when no output was written yet, as in a failure or
        // an early dismissal.
        val file = File(outputVideoPath!!)
        if (file.exists()) {
            file.delete()
        }
    }

    private fun clearMediaCache() {
        // Only the first external media directory is used, matching where prepareAndEncode writes
        // its output.
        val directories = externalMediaDirs
        val firstDirectory = directories[0]

        val outputPath = firstDirectory.absolutePath + File.separator + getTempFolderName()
        // create the directory if it doesn't exist
        var dir = File(outputPath)
        if (!dir.exists())
            // The folder is created if missing so the clearing below always works on an existing
            // path.
            dir.mkdir()
        dir = File(dir.absolutePath)
        if (dir.isDirectory) {
            val children = dir.list()
            if (children != null) {
                for (i in children.indices) {
                    // Only direct children are deleted. A child folder that is not empty stays,
                    // and then the dir.delete() below leaves the temp folder too.
                    File(dir, children[i]).delete()
                }
            }
        }

        dir.delete()
        deleteOutputFile()
        clearMediaDirectories()
    }

    private fun runFfmpeg(complexCommand: Array<String>) {
        try {
            // Exceptions while creating or starting the task are only printed; in that case
            // onFailure never runs and the job is not removed from the queue.
            val task = FfmpegTask()
            task.setListener(object : EncoderListener {
                override fun onStart() {}

                override fun onFailure(message: String?) {
                    // On failure the temp folder (with the input) and any partial output are
                    // removed, the row is dropped and the job ends as failed.
                    clearMediaCache()
                    database!!.textOnVideoAppDao().deleteData(videoDataList!![0])
                    endFailedJob()
                }

                override fun onProgress(millis: Int?) {
                    reportProgress(millis!!)
                }

                override fun onFinish() {

                }

                override fun onSuccess(message: String?) {
                    // The order is: remove the input file, delete the row, drop it from the list,
                    // then scan the output so it appears in the media store.
                    deleteFileAndRefresh(inputVideoPath!!)
                    database!!.textOnVideoAppDao().deleteData(videoDataList!![0])
                    videoDataList!!.removeAt(0)
                    scanMediaFile(applicationContext, outputVideoPath!!)
                    // The notice and permission check are skipped when MyProjectActivity or
                    // VideoMergeActivity is on top of this stack; with an empty stack both run.
                    val top = AdsBillingActivity.getActivityStack()
                    if (top.isNotEmpty()) {
                        if (!top[top.size - 1].endsWith(
                                MyProjectActivity::class.java.name, true
                            ) && !top[top.size - 1].endsWith(
                                VideoMergeActivity::class.java.name, true
                            )
                        ) {
                            showCreatedNotification()
                            checkNotificationsEnabled()
                        }
                    } else {
                        checkNotificationsEnabled()
                        showCreatedNotification()
                    }

                    sendCompleteBroadcast()
                    if (notificationManager != null) {
                        // Removes the progress notification; a created notice posted above has its
                        // own id and stays.
                        notificationManager!!.cancel(71)
                    }

                    // The queueEmpty extra tells listeners whether more work follows. With rows
                    // left, startVideoMerge starts the next job in this same service instance.
                    if (videoDataList!!.isEmpty()) {
                        sendBroadcast(
                            Intent(" ACTION_VIDEO_PROGRESS").putExtra(
                                IntentKeys.mergeFinishedExtra(), true
                            ).putExtra(IntentKeys.queueEmptyExtra(), true)
                        )

                        stopForeground(true)
                        stopSelf()
                    } else {
                        sendBroadcast(
                            Intent(" ACTION_VIDEO_PROGRESS").putExtra(
                                IntentKeys.mergeFinishedExtra(), true
                            ).putExtra(IntentKeys.queueEmptyExtra(), false)
                        )
                        startVideoMerge()
                    }
                }

                private fun reportProgress(millis: Int) {
                    // The raw progress value is divided by the duration in seconds, and the
                    // notification divides it by 10 again. For example, 5000 over a 10-second
                    // video gives 500, shown as 50%.
                    val progress: Int = (millis / videoDurationSeconds).toInt()
                    setLastProgress(progress)
                    updateNotificationProgress(progress)
                    sendProgressBroadcast()
                }
            })

            // Kept so the dismiss receiver can stop this encode.
            ffmpegTask = task.execute(complexCommand)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    private fun prepareAndEncode() {
        // Only an existing input leads to encoding; startVideoMerge has already checked this.
        if (!File(inputVideoPath!!).exists()) {
            if (inputVideoPath == null) {
                outputVideoPath = null
            }
        } else {
            val directories = externalMediaDirs
            val firstDirectory = directories[0]

            val outputPath = firstDirectory.absolutePath + File.separator + getVideoFolderName()
            // create output directory if it doesn't exist
            val dir = File(outputPath)
            if (!dir.exists())
                dir.mkdir()

            val datafiles = File(dir.absolutePath)
            if (!datafiles.exists())
                datafiles.mkdir()

            val fileName =
                "/" + videoName + ".mp4"
            outputVideoPath = datafiles.toString() + fileName

            // Two or more overlays use the chained filter; exactly one uses the single-overlay
            // command, which reads index 0.
            if (timeAndImages.size > 1) runFfmpeg(buildOverlayArgs()) else runFfmpeg(
                buildSingleOverlayArgs()
            )
            // Shown after the task starts, so early progress callbacks can arrive before
            // notificationManager and notificationBuilder are set and are then caught in
            // updateNotificationProgress.
            showForegroundNotification()
        }
    }

    /**
     * Input 0 is the video and inputs 1..n are the images. For two images the filter is
     * "[0][1]overlay…[v1];[v1][2]overlay…[v2]" and [v2] is mapped. "0:a?" maps the source audio
     * only when it has one.
     */
    private fun buildOverlayArgs(): Array<String> {
        val cmdList: MutableList<String> = mutableListOf()
        cmdList.add("-i")
        cmdList.add(inputVideoPath!!)
        for (i in timeAndImages) {
            cmdList.add("-i")
            cmdList.add(i.imagePath)
        }
        cmdList.add("-filter_complex")
        // chain one overlay per image, each shown only within its own time range
        var s = ""
        // The first branch is tested before the last, so this is correct only for two or more
        // entries; a single entry would end with a semicolon and no label use. Only the last link
        // drops the trailing semicolon.
        for (i in timeAndImages.indices) {
            if (i == 0) {
                val j = i + 1
                s =
                    "$s[$i][${j}]overlay=0:0:enable='between(t,${formatSecondsMillis(timeAndImages[i].startTime)},${
                        formatSecondsMillis(timeAndImages[i].endTime)
                    })'[v${j}];"
            } else if (i == timeAndImages.size - 1) {
                val j = i + 1
                s =
                    "$s[v${i}][${j}]overlay=0:0:enable='between(t,${formatSecondsMillis(timeAndImages[i].startTime)},${
                        formatSecondsMillis(timeAndImages[i].endTime)
                    })'[v${j}]"
            } else {
                val j = i + 1
                s =
                    "$s[v${i}][${j}]overlay=0:0:enable='between(t,${formatSecondsMillis(timeAndImages[i].startTime)},${
                        formatSecondsMillis(timeAndImages[i].endTime)
                    })'[v${j}];"
            }
        }
        cmdList.add(s)
        cmdList.add("-map")
        cmdList.add("[v${timeAndImages.size}]")
        cmdList.add("-map")
        cmdList.add("0:a?")
        cmdList.add("-preset")
        cmdList.add("ultrafast")
        // A group-of-pictures size of 25 puts a keyframe at least every 25 frames.
        cmdList.add("-g")
        cmdList.add("25")

        cmdList.add(outputVideoPath!!)
        return cmdList.toTypedArray()
    }

    /**
     * Overlays one image at full frame origin during its time range. Audio is copied without
     * re-encoding, -crf 24 sets video quality, and -shortest ends the output with the shorter
     * stream.
     */
    private fun buildSingleOverlayArgs(): Array<String> {
        val singleCmdList: MutableList<String> = mutableListOf()
        singleCmdList.add("-i")
        singleCmdList.add(inputVideoPath!!)

        singleCmdList.add("-i")
        singleCmdList.add(timeAndImages[0].imagePath)

        singleCmdList.add("-threads")
        singleCmdList.add("6")

        singleCmdList.add("-filter_complex")
        singleCmdList.add(
            "[0:v][1:v] overlay=0:0:enable='between(t,${formatSecondsMillis(timeAndImages[0].startTime)},${
                formatSecondsMillis(timeAndImages[0].endTime)
            })'"
        )
        singleCmdList.add("-preset")
        singleCmdList.add("ultrafast")
        singleCmdList.add("-g")
        singleCmdList.add("25")

        singleCmdList.add("-c:a")
        singleCmdList.add("copy")
        singleCmdList.add("-crf")
        singleCmdList.add("24")
        singleCmdList.add("-shortest")

        singleCmdList.add(outputVideoPath!!)
        return singleCmdList.toTypedArray()
    }

    /**
     * Static state lets activities read the current file name and progress without binding, as
     * onBind returns null. lastProgress is set only by reportProgress, so it keeps the previous
     * job's value until the next callback.
     */
    companion object {
        private var outputFileName = ""
        private var lastProgress = 0

        fun getOutputFileName(): String {
            return outputFileName
        }

        fun getLastProgress(): Int {
            return lastProgress
        }

        fun setLastProgress(progress: Int) {
            lastProgress = progress
        }
    }

}
