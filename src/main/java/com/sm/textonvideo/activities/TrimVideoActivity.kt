/*
 * Lets the user pick a start and end second of a video with a two-thumb range bar, preview that
 * span, and cut it into a new MP4 with an FfmpegTask, then opens VideoEditActivity on the result.
 * onCreate runs init, which reads the path from the intent, loads frame tiles and the VideoView,
 * and wires the listeners. The first prepared callback fixes the duration and sets the full range.
 * startSec and endSec are shared by the range bar, the preview loop, the save check and the FFmpeg
 * arguments. A Handler runnable polls the player every 100 ms, and isProcessing and saveRequested
 * gate saving and going back while encoding runs.
 */
package com.sm.textonvideo.activities

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.media.AudioManager
import android.media.MediaMetadataRetriever
import android.media.MediaPlayer
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.view.View
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.VideoView

import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.constraintlayout.widget.ConstraintLayout

import com.sm.textonvideo.R
import com.sm.textonvideo.utils.customvideo.CustomRangeSeekBar
import com.sm.textonvideo.utils.customvideo.RangeSeekListener
import com.sm.textonvideo.utils.customvideo.TileView
import com.warkiz.widget.IndicatorSeekBar
import com.warkiz.widget.OnSeekChangeListener
import com.warkiz.widget.SeekParams

import core.media.encoder.task.EncoderListener
import core.media.encoder.task.FfmpegTask
import app.callbacks.CompletionCallback
import app.util.AdManager
import app.util.KEY_VIDEO_PATH
import app.util.DateFormatter
import app.util.getExternalMediaDir
import app.util.getTrimDirectory
import app.util.deleteMediaFile
import app.util.clearMediaDirectories
import app.util.showLostDataDialog
import app.util.showOnBackPressDialog
import app.util.setEnabledRecursive

import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Turns a millisecond value, such as VideoView.currentPosition, into the text shown in the time
 * labels.
 */
private fun Long.formatDuration() = DateFormatter.formatDuration(this)

/**
 * Serves as its own completion callback, audio focus listener and click listener for the back,
 * save, play and video-area views.
 */
class TrimVideoActivity : AdsBillingActivity(), CompletionCallback, AudioManager.OnAudioFocusChangeListener,
    View.OnClickListener {

    private var videoHeight = 0
    private var videoWidth = 0
    // Set by the first valid save click. Cleared when encoding finishes, on every resume, or when
    // the encode is cancelled from the back dialog.
    private var saveRequested = false // Debounce flag
    private var outputPath: String? = null
    // True from the encoder's onStart to its onFinish. While it is true, back opens the cancel
    // dialog and onResume does not start playback.
    private var isProcessing = false // to Track progress
    private var audioManager: AudioManager? = null
    // Kept so that the back dialog can cancel a running encode.
    private var ffmpegTask: FfmpegTask? = null
    // Guards onVideoDurationReady so that initRangeSelection runs only on the first prepared
    // callback. Later callbacks update the duration but keep the chosen range.
    private var isPrepared = false
    // Shortest span, in whole seconds, that onSaveClicked accepts. This also keeps endSec -
    // startSec at least 6 whenever onProgress divides by it.
    private var minDurationSec = 6
    // Whole seconds from MediaPlayer.duration, truncated; 65400 ms becomes 65. The range bar
    // percentages are scaled by this value.
    private var videoDurationSec = 0
    private val progressHandler = Handler()
    // Selected span in whole seconds. It goes into seekTo as startSec * 1000 and into FFmpeg as
    // plain seconds.
    private var startSec = 0
    private var endSec = 0


    // Duration in milliseconds from the VideoView. Every place that sets the seek bar maximum
    // divides it by 1000, so the seek bar works in seconds.
    private var videoDuration: Int = 0


    override fun getLayoutResId() = R.layout.activity_trim_video
    override fun getCompleteListener() = this

    // Builds an FFmpeg command that re-encodes the selected span to H.264. It uses one thread per
    // available processor and overwrites outputPath if it exists.
    private fun buildFfmpegArgs(): Array<String> {
        // Because -ss and -t come after -i, they apply to the output: the input is decoded from
        // the start and frames before startSec are dropped. With startSec 5 and endSec 20, the
        // arguments are -ss 5 -t 15.
        return arrayOf(

            "-threads", "${Runtime.getRuntime().availableProcessors()}",//check device processor
            "-i", videoPath!!,
            "-ss", "${startSec}",
            "-t", "${(endSec - startSec)}",
            "-vcodec", "libx264",
            "-crf", "30",
            "-preset", "ultrafast", // Use ultrafast preset for fastest encoding
            "-strict", "experimental",
            "-async", "1",
            "-y", outputPath!!,
        )
    }

    private var videoPath: String? = null //from intent

    // Starts an asynchronous encode. The listener shows the progress overlay and disables the main
    // view on start, and it hands off to VideoEditActivity on finish. Exceptions thrown while
    // setting up or starting the task are printed and swallowed.
    private fun runFfmpeg(cmd: Array<String>) {
        try {
            val task = FfmpegTask()
            task.setEncoderListener(object : EncoderListener {
                override fun onStart() {
                    isProcessing = true
                    findViewById<ConstraintLayout>(R.id.clProgress).visibility = View.VISIBLE
                    setEnabledRecursive(findViewById<ConstraintLayout>(R.id.cvMainView), false)
                }

                // Starts preview playback from startSec. onFinish below is what moves on to the
                // next screen.
                override fun onSuccess(message: String?) {
                    startPlayback()
                }

                @SuppressLint("SetTextI18n")
                override fun onProgress(progress: Int) {
                    // Integer arithmetic on the encoder's progress value. For example, progress
                    // 3000 with a 30-second span gives 3000 / 30 / 10 = 10. The span cannot be
                    // zero here, because saving requires at least minDurationSec.
                    val totalProgress = progress / (endSec - startSec) / 10
                    findViewById<ProgressBar>(R.id.pbTrimVideo)?.progress = totalProgress
                    findViewById<AppCompatTextView>(R.id.tvPercentage)?.text = "$totalProgress %"
                }

                override fun onCancel() {

                }

                // Clears both flags before leaving, then opens the edit screen with outputPath.
                override fun onFinish(title: String?) {
                    isProcessing = false
                    saveRequested = false
                    launchEditActivity()
                }
            })
            // The returned task is stored so that onBackPressed can cancel it.
            ffmpegTask = task.execute(cmd)

        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    // Reads METADATA_KEY_DURATION, which is in milliseconds, and divides it by 1000. A missing key
    // makes the !! throw, and the catch absorbs it. The finally block releases the retriever on
    // both paths.
    private fun readVideoDuration(uri: String) {
        val retriever = MediaMetadataRetriever()
        try {
            retriever.setDataSource(this, Uri.parse(uri))
            val time = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)!!.toLong()
            val duration = time / 1000
        } catch (e: Exception) {
            e.message
        } finally {
            retriever.release()
        }
    }

    // With no extras, videoPath stays null. With a path that does not exist on disk, the user sees
    // an error and the activity finishes.
    private fun loadVideoFromIntent() {

        if (intent.extras != null) {
            videoPath = intent.getStringExtra(KEY_VIDEO_PATH)
            if (File(videoPath.toString()).exists()) {
                readVideoDuration(videoPath.toString())
            } else {
                showMessage(getString(R.string.invalid_video_file), true)
                finish()
            }
        }

        getExternalMediaDir()
    }

    private fun setClickListeners() {
        findViewById<AppCompatImageView>(R.id.ivBack)?.setOnClickListener(this)
        findViewById<AppCompatTextView>(R.id.tvSave)?.setOnClickListener(this)
        findViewById<AppCompatImageView>(R.id.ivPlay)?.setOnClickListener(this)
        findViewById<RelativeLayout>(R.id.rlVideo)?.setOnClickListener(this)
    }

    // Converts a thumb percentage into whole seconds, updates startSec or endSec, moves the
    // preview to startSec and refreshes both time labels.
    private fun onRangeChanged(whichThumb: Int, percent: Float) {
        // 0: start thumb, 1: end thumb
        when (whichThumb) {
            0 -> {
                // Truncates toward zero: a 60-second video at 25.9 percent gives 60 * 25.9 / 100 =
                // 15.54, so startSec is 15.
                startSec = (videoDurationSec * percent / 100).toInt()
                findViewById<VideoView>(R.id.vvMainVideo).seekTo(startSec * 1000)
            }

            1 -> endSec = (videoDurationSec * percent / 100).toInt()
        }
        try {
            // Runs for either thumb, so moving the end thumb also sends the player and the seek
            // bar back to startSec.
            findViewById<IndicatorSeekBar>(R.id.sbVideo).max = videoDuration.toFloat() / 1000
            findViewById<VideoView>(R.id.vvMainVideo).seekTo(startSec * 1000)
            findViewById<IndicatorSeekBar>(R.id.sbVideo).setProgress(startSec.toFloat())
            var s = "" + startSec
            if (startSec < 10) {
                s = "0" + startSec
            }
            // Zero-padding the string does not change its integer value, so minutes and seconds
            // come from startSec itself; 75 gives 01:15.
            val minutes = s.toInt() / 60
            val seconds = s.toInt() % 60
            var s1 = "" + endSec
            if (endSec < 10) {
                s1 = "0" + endSec
            }
            val minute = s1.toInt() / 60
            val second = s1.toInt() % 60

            findViewById<AppCompatTextView>(R.id.tvStartTime).text = String.format(Locale.US, "%02d:%02d", minutes, seconds)
            findViewById<AppCompatTextView>(R.id.tvEndTime).text = String.format(Locale.US, "%02d:%02d", minute, second)

        } catch (exp: Exception) {
            exp.printStackTrace()
        }
    }

    // Moves the seek bar and the current-time label to the player position, then reposts itself
    // every 100 ms until the position reaches endSec.
    private val progressRunnable = object : Runnable {
        override fun run() {
            if (findViewById<IndicatorSeekBar>(R.id.sbVideo) != null) {
                findViewById<IndicatorSeekBar>(R.id.sbVideo).setProgress((findViewById<VideoView>(R.id.vvMainVideo)?.currentPosition!! / 1000).toFloat())
                findViewById<AppCompatTextView>(R.id.tvStartTime).text = findViewById<VideoView>(R.id.vvMainVideo).currentPosition.toLong().formatDuration()
                // The repost happens before the end check, so resetToStartPosition must remove
                // this pending callback, or polling would continue.
                progressHandler.postDelayed(this, 100)
                // Compares whole seconds. With 100 ms ticks, the loop sees each second several
                // times before moving past it.
                if (findViewById<VideoView>(R.id.vvMainVideo).currentPosition / 1000 == endSec) {
                    resetToStartPosition()
                    findViewById<VideoView>(R.id.vvMainVideo).pause()
                    findViewById<IndicatorSeekBar>(R.id.sbVideo).max = videoDuration.toFloat() / 1000
                    findViewById<VideoView>(R.id.vvMainVideo).seekTo(startSec * 1000)
                    findViewById<IndicatorSeekBar>(R.id.sbVideo).setProgress((findViewById<VideoView>(R.id.vvMainVideo)?.currentPosition!! / 1000).toFloat())
                    findViewById<AppCompatImageView>(R.id.ivPlay).visibility = View.VISIBLE
                }
            }

        }
    }

    // Stops polling, pauses, seeks to startSec and shows the play icon. The Handler callback is
    // removed first so the runnable cannot run again and move the seek bar.
    private fun resetToStartPosition() {
        progressHandler.removeCallbacks(progressRunnable)
        findViewById<VideoView>(R.id.vvMainVideo).pause()
        findViewById<IndicatorSeekBar>(R.id.sbVideo).max = videoDuration.toFloat() / 1000
        findViewById<VideoView>(R.id.vvMainVideo).seekTo(startSec * 1000)
        findViewById<IndicatorSeekBar>(R.id.sbVideo).setProgress((findViewById<VideoView>(R.id.vvMainVideo)?.currentPosition!! / 1000).toFloat())
        findViewById<AppCompatImageView>(R.id.ivPlay).visibility = View.VISIBLE
        findViewById<AppCompatTextView>(R.id.tvStartTime).text = findViewById<VideoView>(R.id.vvMainVideo).currentPosition.toLong().formatDuration()
    }

    // Called from every prepared callback. Only the first one initialises the range.
    private fun onVideoDurationReady(mp: MediaPlayer) {
        videoDurationSec = mp.duration / 1000
        if (!isPrepared) {
            isPrepared = true
            initRangeSelection()
        }
    }

    /**
     * Handles the logic when the save button is clicked.
     * Validates minimum duration, prevents duplicate saves, and starts the saving process.
     */
    private fun onSaveClicked() {
        // For example, startSec 10 and endSec 14 gives a span of 4, which is below 6, so a message
        // is shown and nothing is encoded.
        if (endSec - startSec < minDurationSec) {
            showMessage(getString(R.string.video_lenght_invalid_msg), true)
            return
        }
        // Ignores further taps until the flag is cleared in onFinish, onResume or the back-cancel
        // path.
        if (saveRequested) return
        saveRequested = true
        startSaving()
    }

    private fun setupSeekBar() {
        findViewById<IndicatorSeekBar>(R.id.sbVideo).setOnSeekChangeListener(object : OnSeekChangeListener {
            override fun onSeeking(seekParams: SeekParams) {
                // Reacts only to user drags. A value of 0 is skipped during the drag, but
                // onStopTrackingTouch still seeks to the final value.
                if (seekParams.fromUser && seekParams.progress >= 1) {
                    findViewById<VideoView>(R.id.vvMainVideo)?.seekTo(findViewById<IndicatorSeekBar>(R.id.sbVideo).progress * 1000)
                    findViewById<AppCompatTextView>(R.id.tvStartTime).text = findViewById<VideoView>(R.id.vvMainVideo).currentPosition.toLong().formatDuration()
                }
            }

            // Pauses polling during a drag so the runnable does not fight the user's thumb
            // position.
            override fun onStartTrackingTouch(seekBar: IndicatorSeekBar) {
                progressHandler.removeCallbacks(progressRunnable)
            }

            // Seeks to the released position. Polling resumes only if the video is playing;
            // otherwise the label is updated once.
            override fun onStopTrackingTouch(seekBar: IndicatorSeekBar) {
                findViewById<VideoView>(R.id.vvMainVideo)?.seekTo(findViewById<IndicatorSeekBar>(R.id.sbVideo).progress * 1000)
                if (findViewById<VideoView>(R.id.vvMainVideo)?.isPlaying!!) {
                    progressHandler.postDelayed(progressRunnable, 10)
                } else {
                    findViewById<AppCompatTextView>(R.id.tvStartTime).text = findViewById<VideoView>(R.id.vvMainVideo).currentPosition.toLong().formatDuration()
                }
            }
        })
    }


    /**
     * Launches VideoEditActivity with the trimmed video
     */
    private fun launchEditActivity() {
        // Passes the trimmed file path. finish() removes this screen from the back stack.
        startActivity(Intent(this, VideoEditActivity::class.java).apply {
            putExtra(KEY_VIDEO_PATH, outputPath)
        })
        finish()
    }

    private fun loadFrames(videoPath: Uri) {
        findViewById<TileView>(R.id.tlvVideoFrame).setVideo(videoPath)
    }

    // Pauses the preview, makes sure the media and trim folders exist, names the output file and
    // starts the encode.
    private fun startSaving() {
        if (findViewById<VideoView>(R.id.vvMainVideo).isPlaying) {
            pauseVideo()
        }
        val externalFolder = File(getExternalMediaDir())
        if (!externalFolder.exists()) {
            externalFolder.mkdir()
        }
        val trimFolder = File(getTrimDirectory())
        if (!trimFolder.exists()) {
            trimFolder.mkdir()
        }

        // Names the file "video" followed by a yyyyMMdd_HHmmss timestamp inside the trim folder.
        // Two saves in the same second would share a name, and FFmpeg's -y overwrites.
        outputPath = "/video${SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(Date())}.mp4".let { name ->
            "${trimFolder}$name"
        }
        runFfmpeg(buildFfmpegArgs())
    }

    // Selects the whole video, places the thumbs at 0 and 100 percent, seeks to the start and
    // writes both time labels.
    private fun initRangeSelection() {
        when {
            videoDurationSec > 0 -> {
                startSec = 0
                endSec = videoDurationSec
                findViewById<CustomRangeSeekBar>(R.id.sbVideoSelection).setThumbPercent(0, startSec * 100 / videoDurationSec)
                findViewById<CustomRangeSeekBar>(R.id.sbVideoSelection).setThumbPercent(1, endSec * 100 / videoDurationSec)
            }

            else -> {
                // With a zero duration, setThumbPercent is skipped because its percentage
                // calculation would divide by zero.
                startSec = 0
                endSec = videoDurationSec
            }
        }

        findViewById<CustomRangeSeekBar>(R.id.sbVideoSelection).refresh()
        // The seek bar maximum is in seconds, derived from the millisecond duration; 65400 ms
        // gives 65.4.
        findViewById<IndicatorSeekBar>(R.id.sbVideo).max = videoDuration.toFloat() / 1000
        findViewById<VideoView>(R.id.vvMainVideo).seekTo(startSec * 1000)
        var s = "" + startSec

        if (startSec < 10) {
            s = "0" + startSec
        }
        val minutes = s.toInt() / 60
        val seconds = s.toInt() % 60

        var s1 = "" + endSec
        if (endSec < 10) {
            s1 = "0" + endSec
        }
        val minute = s1.toInt() / 60
        val second = s1.toInt() % 60

        findViewById<AppCompatTextView>(R.id.tvStartTime).text = String.format(Locale.US, "%02d:%02d", minutes, seconds)
        findViewById<AppCompatTextView>(R.id.tvEndTime).text = String.format(Locale.US, "%02d:%02d", minute, second)
    }

    // Posted to the tile view, so the work runs from the message queue after init returns. That
    // means the prepared listener is already in place when setVideoURI starts loading.
    private fun loadVideoPreview() {
        findViewById<TileView>(R.id.tlvVideoFrame).post {
            if (File(videoPath.toString()).exists()) {
                val videoUri = Uri.parse(videoPath.toString())
                loadFrames(videoUri)
                findViewById<VideoView>(R.id.vvMainVideo).setVideoURI(Uri.parse(videoPath))
            }
        }
    }

    // Order matters here: loadVideoFromIntent must set videoPath before loadVideoPreview reads it.
    // Banner ads and audio focus are set up once per creation.
    private fun init() {
        AdManager.showBanner(this, findViewById(R.id.rlAds))
        audioManager = getSystemService(Context.AUDIO_SERVICE) as AudioManager
        loadVideoFromIntent()
        loadVideoPreview()
        setupVideoListeners()
        setupRangeSeekBar()
        setupSeekBar()
        setClickListeners()
        // On API 23 and above this requests full focus, and on older versions transient focus.
        // Focus changes are delivered to onAudioFocusChange.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            audioManager!!.requestAudioFocus(this, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN)
        } else {
            audioManager!!.requestAudioFocus(this, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT)
        }

    }

    // The prepared listener records the size and the millisecond duration, then seeks to startSec.
    // Playback completion rewinds to startSec and pauses.
    private fun setupVideoListeners() {
        findViewById<VideoView>(R.id.vvMainVideo).setOnPreparedListener(object : MediaPlayer.OnPreparedListener {
            override fun onPrepared(mp: MediaPlayer) {
                videoHeight = mp.videoHeight
                videoWidth = mp.videoWidth
                videoDuration = findViewById<VideoView>(R.id.vvMainVideo).duration
                onVideoDurationReady(mp)
                findViewById<VideoView>(R.id.vvMainVideo).seekTo(startSec * 1000)
            }
        })

        findViewById<VideoView>(R.id.vvMainVideo).setOnCompletionListener(object : MediaPlayer.OnCompletionListener {
            override fun onCompletion(mp: MediaPlayer) {
                resetToStartPosition()
            }
        })
    }

    // Only onRangeChanged is acted on. The start, update and end events are ignored.
    private fun setupRangeSeekBar() {
        // Range listener
        findViewById<CustomRangeSeekBar>(R.id.sbVideoSelection).setRangeSeekListener(object : RangeSeekListener {
            override fun onRangeStart(rangeSeekBar: CustomRangeSeekBar, whichThumb: Int, percent: Float) {}
            override fun onRangeChanged(rangeSeekBar: CustomRangeSeekBar, whichThumb: Int, percent: Float) {
                this@TrimVideoActivity.onRangeChanged(whichThumb, percent)
            }

            override fun onRangeUpdate(rangeSeekBar: CustomRangeSeekBar, whichThumb: Int, percent: Float) {}
            override fun onRangeEnd(rangeSeekBar: CustomRangeSeekBar, whichThumb: Int, percent: Float) {}
        })
    }

    // Starts the 100 ms polling loop that progressRunnable continues on its own.
    private fun scheduleProgressUpdate() {
        progressHandler.postDelayed(progressRunnable, 100)
    }

    // Always restarts from startSec rather than the paused position. It is used by the play
    // toggle, by onResume and after a successful encode.
    private fun startPlayback() {
        if (findViewById<VideoView>(R.id.vvMainVideo) != null) {
            findViewById<IndicatorSeekBar>(R.id.sbVideo).max = videoDuration.toFloat() / 1000
            findViewById<VideoView>(R.id.vvMainVideo).seekTo(startSec * 1000)
            findViewById<IndicatorSeekBar>(R.id.sbVideo).setProgress((findViewById<VideoView>(R.id.vvMainVideo)?.currentPosition!! / 1000).toFloat())
            findViewById<VideoView>(R.id.vvMainVideo).start()
            findViewById<AppCompatImageView>(R.id.ivPlay).visibility = View.GONE
            scheduleProgressUpdate()
        }
    }

    private fun togglePlayback() {
        // If the video is playing, it pauses. Otherwise playback restarts from startSec.
        if (findViewById<VideoView>(R.id.vvMainVideo).isPlaying) pauseVideo() else startPlayback()
    }


    // Stops polling before pausing so the seek bar stays where playback stopped.
    private fun pauseVideo() {
        if (findViewById<VideoView>(R.id.vvMainVideo) != null) {
            progressHandler.removeCallbacks(progressRunnable)
            findViewById<VideoView>(R.id.vvMainVideo).pause()
            findViewById<AppCompatImageView>(R.id.ivPlay).visibility = View.VISIBLE
        }
    }

    // Any transient or permanent focus loss, and also a focus gain, pauses the preview. Other
    // values are ignored.
    override fun onAudioFocusChange(focusChange: Int) {
        when (focusChange) {
            AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK, AudioManager.AUDIOFOCUS_LOSS_TRANSIENT, AudioManager.AUDIOFOCUS_LOSS, AudioManager.AUDIOFOCUS_GAIN -> pauseVideo()

            else -> {}
        }
    }

    // While encoding, a confirmation dialog offers to cancel. Confirming deletes the partial
    // output, resets the overlay and flags, re-enables the view, cancels the task and clears the
    // media folders. Otherwise a discard dialog pauses playback, shows an interstitial and leaves.
    override fun onBackPressed() {
        if (isProcessing) {
            showLostDataDialog(getString(R.string.something_is_in_progress), this) {
                deleteMediaFile(outputPath)

                if (findViewById<ConstraintLayout>(R.id.clProgress).visibility == View.VISIBLE) {
                    findViewById<ConstraintLayout>(R.id.clProgress).visibility = View.GONE
                    findViewById<ProgressBar>(R.id.pbTrimVideo).progress = 0
                    findViewById<AppCompatTextView>(R.id.tvPercentage)?.text = "${0} %"
                    isProcessing = false
                    saveRequested = false
                    setEnabledRecursive(findViewById<ConstraintLayout>(R.id.cvMainView), true)
                }
                // Assumes runFfmpeg stored a task, which holds whenever isProcessing was set by
                // onStart.
                ffmpegTask!!.cancel()
                clearMediaDirectories()
            }
            return
        }
        showOnBackPressDialog(
            this,
            getString(R.string.are_you_sure_you_want_to_continue_your_selected_video_will_be_discarded)
        ) {
            pauseVideo()
            AdManager.showInterstitial(this)
            super.onBackPressed()
        }
    }

    // Back goes through the same dialogs as the system back button, and both play views share the
    // toggle.
    override fun onClick(view: View?) {
        when (view?.id) {
            R.id.ivBack -> onBackPressed()
            R.id.tvSave -> onSaveClicked()
            R.id.ivPlay, R.id.rlVideo -> togglePlayback()
            else -> {}
        }
    }

    // Runs when the base activity reports completion. It shows the banner and preloads an
    // interstitial for the back flow.
    override fun onComplete() {
        AdManager.showBanner(this, findViewById(R.id.rlAds))
        AdManager.loadInterstitial(this)
    }

    // All setup happens in init, after the base class has set the layout from getLayoutResId.
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        init()
    }

    // Pausing also stops the polling loop, so no callbacks run while the activity is in the
    // background.
    override fun onPause() {
        super.onPause()
        pauseVideo()
    }

    override fun onResume() {
        super.onResume()
        // Clears the debounce so a save can be tried again after returning. startPlayback also
        // starts the video on every resume, including the first one, unless an encode is running.
        saveRequested = false
        // Reset flag to allow save to be triggered again
        if (!isProcessing) startPlayback()
    }

    override fun onStop() {
        super.onStop()

    }

    // Releases the audio focus taken in init before the activity is destroyed.
    override fun onDestroy() {
        audioManager?.abandonAudioFocus(this)
        super.onDestroy()
    }


}
