/*
 * Plays a local video file whose path arrives in the launching intent, using an ExoPlayer bound to
 * the layout's player view, and keeps a seek bar and elapsed-time label in step with it. A
 * Runnable reposted every 10 ms on a main-thread Handler copies the player position into the seek
 * bar. Pausing, stopping and the start of a seek-bar drag remove that Runnable, and the `playing`
 * flag decides whether it is posted again when the drag ends. onCreate builds the player before
 * onResume calls startPlayback, and onDestroy releases it. Interstitial ads are loaded at start
 * and when onComplete is called, and shown on back navigation.
 */
package com.sm.textonvideo.activities

import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.view.View
import android.widget.SeekBar
import com.google.android.exoplayer2.ExoPlaybackException
import com.google.android.exoplayer2.MediaItem
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.SimpleExoPlayer
import com.sm.textonvideo.R
import app.callbacks.CompletionCallback
import app.logging.Logger
import app.util.AdManager
import app.util.DateFormatter
import app.util.KEY_VIDEO_PATH
import app.util.getDurationMillis
import app.util.shareFile
import kotlinx.android.synthetic.main.activity_video_preview.*
import java.io.File

class VideoPreviewActivity : AdsBillingActivity(), CompletionCallback, View.OnClickListener {


    /**
     * Length in milliseconds; it serves as the seek bar maximum and as the end position checked in
     * progressUpdater.
     */
    private var duration: Int = 0

    private val progressHandler = Handler()

    private var player: SimpleExoPlayer? = null
    private var playing: Boolean = false
    private var videoPath = ""


    private fun initViews() {
        // The intent must carry KEY_VIDEO_PATH, otherwise the !! throws during onCreate.
        videoPath = intent.getStringExtra(KEY_VIDEO_PATH)!!
        tvToolbarTitle?.text = File(videoPath).name
        ivEnd?.visibility = View.VISIBLE
        ivShareVideo?.visibility = View.VISIBLE
        ivEnd?.setImageResource(R.drawable.ic_back)

    }

    private fun initPlayer() {
        this.player = SimpleExoPlayer.Builder(this).build()

        exoplayerView!!.player = this.player

        this.player?.setMediaItem(MediaItem.fromUri(Uri.parse(videoPath)))
        this.player?.prepare()
        this.player?.play()
        playing = true

        // The !! throws if getDurationMillis returns null for this path.
        duration = getDurationMillis(videoPath, this)!!.toInt()
        initDurationText()
        ivPlayVideo!!.setBackgroundResource(R.drawable.ic_baseline_pause_24)
        // First post of the updater; from here it reposts itself every 10 ms until removed.
        progressHandler.postDelayed(progressUpdater, 10)
        this.player?.addListener(object : Player.EventListener {
            override fun onPlaybackStateChanged(playbackState: Int) {
                if (playbackState == Player.STATE_ENDED) {
                    // Reaching the end rewinds to 0 and pauses, so the next play starts from the
                    // beginning.
                    stopPlayback()
                }
            }

            override fun onPlayerError(error: ExoPlaybackException) {
                Logger.log("VideoPreviewActivity", " error : " + error)
                showMessage(getString(R.string.generate_video_corrupted))
                // Closes the preview after the message, which also shows the interstitial through
                // onBackPressed.
                onBackPressed()
            }
        })
    }

    private fun stopPlayback() {
        playing = false
        progressHandler.removeCallbacks(progressUpdater)
        sbVideo!!.progress = 0
        player?.seekTo(0)
        player?.pause()

        tvDuration!!.text = DateFormatter.formatDuration(sbVideo!!.progress.toLong())
        ivPlayVideo!!.setBackgroundResource(R.drawable.ic_play)

    }

    private fun initSeekBar() {
        sbVideo!!.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
                if (fromUser) {
                    // A drag to position 0 is ignored, so neither the player nor the label moves
                    // there.
                    if (seekBar.progress < 1)
                        return
                    if (player != null)
                        this@VideoPreviewActivity.player!!.seekTo(sbVideo!!.progress.toLong())
                    tvDuration!!.text = DateFormatter.formatDuration(sbVideo!!.progress.toLong())
                }
            }

            override fun onStartTrackingTouch(seekBar: SeekBar) {
                // Stops the updater during the drag so it does not overwrite the thumb with the
                // player's position.
                progressHandler.removeCallbacks(progressUpdater)
            }

            override fun onStopTrackingTouch(seekBar: SeekBar) {
                if (player != null)
                    this@VideoPreviewActivity.player!!.seekTo(sbVideo!!.progress.toLong())
                // The updater resumes only while playing; when paused, the label is set once to
                // the dropped position.
                if (playing) {
                    progressHandler.postDelayed(progressUpdater, 10)
                } else {
                    tvDuration!!.text = DateFormatter.formatDuration(sbVideo!!.progress.toLong())
                }
            }
        })
    }

    private fun initDurationText() {
        sbVideo!!.max = duration
        tvDuration!!.text = DateFormatter.formatDuration(0)
    }

    private fun startPlayback() {
        // Playback is started only if the player is not already playing, but the icon and updater
        // post happen either way.
        if (!player?.isPlaying!!) {
            player?.prepare()
            player?.play()
            playing = true
        }
        ivPlayVideo!!.setBackgroundResource(R.drawable.ic_baseline_pause_24)
        progressHandler.postDelayed(progressUpdater, 10)
    }

    private fun togglePlayback() {
        if (player?.isPlaying!!) {
            pausePlayback()
        } else {
            startPlayback()
        }
    }

    private fun pausePlayback() {
        playing = false
        progressHandler.removeCallbacks(progressUpdater)
        player?.pause()
        ivPlayVideo!!.setBackgroundResource(R.drawable.ic_play)
    }

    private fun initListeners() {
        ivEnd?.setOnClickListener(this)
        ivPlayVideo?.setOnClickListener(this)
        ivShareVideo?.setOnClickListener(this)

        initSeekBar()
    }

    private fun init() {
        AdManager.loadInterstitial(this)
        initListeners()
        // initViews must run before initPlayer, which reads the videoPath set there.
        initViews()
        initPlayer()
    }

    override fun getLayoutResId(): Int? {
        return R.layout.activity_video_preview
    }

    override fun getCompleteListener(): CompletionCallback? {
        return this
    }

    override fun onBackPressed() {
        super.onBackPressed()
        AdManager.showInterstitial(this)
    }


    override fun onClick(v: View?) {
        when (v!!.id) {
            R.id.ivEnd -> {
                onBackPressed()
            }
            R.id.ivPlayVideo -> {
                togglePlayback()
            }
            R.id.ivShareVideo -> {
                shareFile(this, File(videoPath))
            }
        }
    }

    private val progressUpdater: Runnable = object : Runnable {
        override fun run() {
            if (sbVideo == null)
                return
            // Player position in milliseconds maps one to one onto the seek bar, whose max is
            // duration.
            sbVideo!!.progress = player?.currentPosition!!.toInt()
            tvDuration!!.text = DateFormatter.formatDuration(sbVideo!!.progress.toLong())
            // Reposted before the end check; stopPlayback below removes it again when the end is
            // reached.
            progressHandler.postDelayed(this, 10)
            // For example, with duration 5000, only a reported position of exactly 5000 resets
            // playback here.
            if (player?.currentPosition!!.toInt() == duration) {
                stopPlayback()
                player?.pause()
                player?.seekTo(0)
                sbVideo!!.progress = 0
                ivPlayVideo!!.setBackgroundResource(R.drawable.ic_play)
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        init()
    }


    override fun onDestroy() {
        super.onDestroy()
        exoplayerView?.onPause()
        // The player is not used again after release.
        player?.release()
    }

    override fun onPause() {
        super.onPause()
        // onPause pauses and onResume restarts, so playback resumes automatically when the
        // activity returns and also begins after the first onCreate.
        pausePlayback()
    }

    override fun onResume() {
        super.onResume()
        startPlayback()
    }

    override fun onComplete() {
        AdManager.loadInterstitial(this)
    }
}
