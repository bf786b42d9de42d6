/*
 * Shows the progress of a video merge that runs in a foreground service, and queues that merge
 * first unless the intent carries IS_FROM_NOTIFICATION. In that case init turns the extras into a
 * DbModel, stores it as JSON in a VideoData row after clearing older rows, and then restarts the
 * service. A broadcast receiver reads the service's last progress and output name on each
 * broadcast. It opens the project list once a finish broadcast arrives and the table is empty. The
 * receiver registered in init is unregistered in onDestroy.
 */
package com.sm.textonvideo.activities

import android.annotation.SuppressLint
import android.app.ActivityManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.view.View
import android.widget.ProgressBar

import androidx.appcompat.widget.AppCompatTextView
import androidx.core.app.NotificationManagerCompat

import com.google.gson.Gson
import com.sm.textonvideo.R
import com.sm.textonvideo.datalayers.database.ColorPatternDatabase
import com.sm.textonvideo.datalayers.database.VideoData
import com.sm.textonvideo.datalayers.model.DbModel
import com.sm.textonvideo.datalayers.model.TimeAndImageView
import com.sm.textonvideo.service.VideoMergeForegroundService

import app.callbacks.CompletionCallback
import app.util.AdManager
import app.util.IntentKeys
import app.util.showLostDataDialog

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class VideoMergeActivity : AdsBillingActivity(), CompletionCallback {

    /**
     * Assigned only in init; the receiver and init dereference it with !!, so both rely on init
     * having run.
     */
    var database: ColorPatternDatabase? = null
        private set
    private var videoData: VideoData? = null
    private var timeAndImageList = ArrayList<TimeAndImageView>()
    private var viewHeight: Float = 0f
    private var viewWidth: Float = 0f
    private var videoFilePath: String? = null
    private var progress: Int = 0
    private var statusText: String = ""
    private var videoName: String? = null
    private val coroutineScope = CoroutineScope(Dispatchers.IO)

    private val progressReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            if (intent.hasExtra(IntentKeys.mergeFinishedExtra())) {
                // This query runs on the main thread inside onReceive; a non-empty table after the
                // finish extra only refreshes the progress view.
                val list = database!!.textOnVideoAppDao().fetchAllData()!!
                if (list.isEmpty()) {
                    startMyProjectActivity()
                }
            }
            // Runs for every broadcast on this action, including the one that carries the finish
            // extra.
            updateProgressView()
        }
    }

    override fun onBackPressed() {
        val message = getString(R.string.something_is_in_progress)
        showLostDataDialog(message, this, object : View.OnClickListener {
            override fun onClick(v: View) {
                sendBroadcast(Intent(" ACTION_VIDEO_DISMISS"))
                startMainActivity()
            }
        })
    }

    @SuppressLint("SetTextI18n")
    private fun updateProgressView() {
        progress = VideoMergeForegroundService.getLastProgress()
        statusText = VideoMergeForegroundService.getOutputFileName()
        // Integer division scales the stored value down, so 455 shows as 45%. 1009 still gives
        // 100, but 1010 gives 101 and is skipped, leaving the last shown value in place.
        val currentProgress = (progress / 10)
        if (currentProgress <= 100) {
            val tvProgress = findViewById<AppCompatTextView>(R.id.tvProgress)
            tvProgress.text =
                "$statusText ${getString(R.string.processing)} " + "$currentProgress" + "%"
            val progressBar = findViewById<ProgressBar>(R.id.pbScanning)
            progressBar.progress = currentProgress
        }
    }

    @Suppress("DEPRECATION")
    private fun restartService(serviceClass: Class<*>) {
        val manager = getSystemService(ACTIVITY_SERVICE) as ActivityManager
        // Stops at the first running instance whose class name matches, then always starts the
        // service anew, whether or not one was running.
        for (service in manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.name == service.service.className) {
                val serviceIntent = Intent(this, serviceClass)
                stopService(serviceIntent)
                break
            }
        }
        val startIntent = Intent(this, serviceClass)
        startService(startIntent)
    }

    private fun readIntentExtras() {
        // A missing "list" extra makes this non-null cast throw; the dimension extras fall back to
        // 0 when absent.
        timeAndImageList = intent.getSerializableExtra("list") as ArrayList<TimeAndImageView>
        videoFilePath = intent.getStringExtra("videoFilePath")
        viewHeight = intent.getIntExtra("viewHeight", 0).toFloat()
        viewWidth = intent.getIntExtra("viewWidth", 0).toFloat()
        videoName = intent.getStringExtra("VIDEO_NAME")
    }

    private fun startMainActivity() {
        val mainIntent = Intent(this, MainActivity::class.java)
        mainIntent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
        launchWithAd(mainIntent)
    }

    private fun startMyProjectActivity() {
        val intent = Intent(this, MyProjectActivity::class.java)
        intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
        launchWithAd(intent)
        AdManager.showInterstitial(this)
    }

    private fun init() {
        database = ColorPatternDatabase.getInstance(this)
        if (!intent.hasExtra("IS_FROM_NOTIFICATION")) {
            readIntentExtras()
            val dbModel = DbModel()
            dbModel.setVideoHeight(viewHeight)
            dbModel.setVideoWidth(viewWidth)
            dbModel.setLstAllData(timeAndImageList)
            dbModel.setVideoFilePath(videoFilePath)
            dbModel.setVideoName(videoName)
            val gson = Gson()
            val json = gson.toJson(dbModel)
            // Throws if the "videoFilePath" extra was not supplied.
            videoData = VideoData(0, json, System.currentTimeMillis(), videoFilePath!!)
            // Deletes every earlier row so the table holds only the job being created here.
            val list = database!!.textOnVideoAppDao().fetchAllData()!!
            if (list.isNotEmpty()) {
                for (item in list) {
                    database!!.textOnVideoAppDao().deleteData(item)
                }
            }

            // The insert and the restart run in order inside one coroutine, so the service starts
            // only after the row is stored.
            coroutineScope.launch {
                // Store the pending merge job off the main thread
                database!!.textOnVideoAppDao().insertOnlySingleData(videoData!!)

                // (Re)start the merge service from the main thread
                withContext(Dispatchers.Main) {
                    restartService(VideoMergeForegroundService::class.java)
                }
            }
        }
        AdManager.loadInterstitial(this)
        // Registered on both paths, including when the activity is opened from the notification;
        // the action string is matched exactly, leading space included.
        registerReceiver(progressReceiver, IntentFilter(" ACTION_VIDEO_PROGRESS"))
        val notificationManagerCompat = NotificationManagerCompat.from(this)
        // The notice text depends on whether the app may post notifications, since the foreground
        // service reports through them.
        if (notificationManagerCompat.areNotificationsEnabled()) {
            findViewById<AppCompatTextView>(R.id.tvNotice).text =
                getString(R.string.video_merging_is_under_progress)
        } else {
            findViewById<AppCompatTextView>(R.id.tvNotice).setText(R.string.txt_notification_block_msg)
        }
    }

    override fun getLayoutResId(): Int? {
        return R.layout.activity_video_merge
    }

    /**
     * The base activity receives this activity itself, so its completion events arrive at
     * onComplete.
     */
    override fun getCompleteListener(): CompletionCallback = this

    /**
     * Loads a fresh interstitial each time a completion is reported, so one is ready for the next
     * launch.
     */
    override fun onComplete() {
        AdManager.loadInterstitial(this)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        init()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Pairs with the registration in init; init runs on every create, so the receiver is
        // always registered by the time this runs.
        unregisterReceiver(progressReceiver)
    }
}
