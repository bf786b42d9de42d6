/*
 * Lets the user place text pictures as stickers over a playing video, give each a start and end
 * second, and flatten them into timed images for merging. Each picture returned by AddTextActivity
 * becomes a StickerView on the overlay layout, a TextModel, and a row with its own range bar;
 * textModels and stickerViews stay at matching indices. Playback, seeking and the progress loop
 * use those times to show the stickers active at the current second. Saving draws the overlay once
 * per sticker, writes PNGs and, once a name is confirmed, passes files and times to
 * VideoMergeActivity.
 */
package com.sm.textonvideo.activities

import android.annotation.SuppressLint
import android.app.Dialog
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Matrix
import android.media.MediaMetadataRetriever
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.view.LayoutInflater
import android.view.View
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.RelativeLayout
import androidx.appcompat.widget.AppCompatEditText
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.constraintlayout.widget.ConstraintLayout
import com.crystal.crystalrangeseekbar.widgets.CrystalRangeSeekbar
import com.google.android.exoplayer2.ExoPlaybackException
import com.google.android.exoplayer2.MediaItem
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.SimpleExoPlayer
import com.google.android.exoplayer2.ui.StyledPlayerView
import com.google.android.exoplayer2.video.VideoListener
import com.sm.textonvideo.R
import com.sm.textonvideo.datalayers.model.TextModel
import com.sm.textonvideo.datalayers.model.TimeAndImageView
import com.warkiz.widget.IndicatorSeekBar
import com.warkiz.widget.OnSeekChangeListener
import com.warkiz.widget.SeekParams
import app.sticker.view.StickerView
import app.callbacks.CompletionCallback
import app.callbacks.StickerActionListener
import app.callbacks.RenameDialogListener
import app.util.DateFormatter
import app.util.IntentKeys
import app.util.KEY_VIDEO_PATH
import app.util.getDurationMillis
import app.util.getImageDirectory
import app.util.getVideoDirectory
import app.util.showLostDataDialog
import app.util.dialogVideoName
import java.io.File
import java.io.FileOutputStream
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Holds the editing state for one video: the parallel lists of text models and stickers, the
 * player, and the edit context saved while AddTextActivity is open.
 */
class VideoEditActivity : AdsBillingActivity(), CompletionCallback, View.OnClickListener, RenameDialogListener {
    override fun onComplete() {
    }

    /**
     * Edit context: onEditRequested stores the sticker, its range row and its times here, and
     * handleAddTextResult reads them when an edited picture returns.
     */
    private var currentSticker: StickerView? = null
    private var currentView: View? = null
    private var currentStartTime = 0
    private var currentEndTime = 0
    /**
     * True while the user has started playback; decides whether releasing the seek bar restarts
     * the progress loop.
     */
    private var playing = false
    private var player: SimpleExoPlayer? = null
    /**
     * Video length in milliseconds, used as the seek bar maximum and to detect the end in the
     * progress loop.
     */
    private var duration = 0
    private val progressHandler = Handler()
    private var filePath: String? = null
    private var videoHeight = 0
    private var videoWidth = 0
    /**
     * Video length in whole seconds, used as the upper bound of each new text's range bar.
     */
    private var durationSeconds: Long = 0
    /**
     * textModels[i] belongs to stickerViews[i]; the adds and removes below keep both lists
     * aligned, since updateStickerVisibility and saveVideo index them together.
     */
    private val textModels = ArrayList<TextModel>()
    private val stickerViews = ArrayList<StickerView>()
    /**
     * Filled by saveVideo with one saved image and its millisecond range per sticker, then sent to
     * VideoMergeActivity.
     */
    private val timeImages = ArrayList<TimeAndImageView>()
    private var videoName = ""


    override fun getLayoutResId(): Int? = R.layout.activity_video_edit



    /**
     * Asks before leaving; the default back handling runs only from the dialog's confirm click, so
     * a single press does not drop the edits.
     */
    override fun onBackPressed() {
        val msg = getString(R.string.video_discard_from_edit)
        showLostDataDialog(msg, this, object : View.OnClickListener {
            override fun onClick(view: View) {
                super@VideoEditActivity.onBackPressed()
            }
        })
    }

    override fun onCancel() {

    }

    /**
     * Draws the layout, with whichever children are visible at that moment, into a new bitmap of
     * the layout's current size; a layout not yet measured has size 0, which Bitmap.createBitmap
     * rejects.
     */
    private fun createLayoutBitmap(layout: RelativeLayout): Bitmap {
        val b = Bitmap.createBitmap(layout.width, layout.height, Bitmap.Config.ARGB_8888)
        val c = Canvas(b)
        layout.draw(c)
        return b
    }

    /**
     * Reads the duration in milliseconds and keeps whole seconds by integer division, e.g. 65432
     * ms becomes 65; missing metadata makes the !! throw.
     */
    private fun extractDuration(pathContent: String) {

        val mp = MediaMetadataRetriever()
        mp.setDataSource(this, Uri.parse(pathContent))
        val videoLength = mp.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)!!.toLong()
        durationSeconds = videoLength / 1000
        mp.release()
    }

    /**
     * filePath stays null when the activity has no extras; it must be set before initPlayer, which
     * builds the media item from it.
     */
    private fun readIntentExtras() {
        if (intent.extras != null) {
            filePath = getIntent().getStringExtra(KEY_VIDEO_PATH)
            extractDuration(filePath.toString())
        }
    }

    /**
     * The index i keeps file names apart within one save, since several stickers can be written
     * under the same timestamp. mkdir creates only the last directory level.
     */
    @SuppressLint("SimpleDateFormat")
    private fun createImageFile(i: Int): File {
        val timeStamp = SimpleDateFormat(getString(R.string.dateFormat)).format(Date())
        val imageFileName = getString(R.string.photo_name) + timeStamp + "_" + i + IntentKeys.imageExtension()
        val dir = File(getImageDirectory())
        if (!dir.exists()) {
            dir.mkdir()
        }
        return File(getImageDirectory() + File.separator + imageFileName)
    }

    /**
     * Scales through a matrix to the requested size, e.g. 540x960 to 1080x1920 is a factor of 2 on
     * each axis. The input bitmap is recycled, so callers must not use it afterward.
     */
    private fun resizeBitmap(bitmap: Bitmap, newWidth: Int, newHeight: Int): Bitmap {
        val width = bitmap.width
        val height = bitmap.height
        val scaleWidth = newWidth.toFloat() / width
        val scaleHeight = newHeight.toFloat() / height
        val matrix = Matrix()
        matrix.postScale(scaleWidth, scaleHeight)
        val resizedBitmap = Bitmap.createBitmap(bitmap, 0, 0, width, height, matrix, false)
        bitmap.recycle()
        return resizedBitmap
    }

    /**
     * Builds the player for filePath and starts it at once, then installs the end and error
     * listeners and loads the duration into the time labels.
     */
    @SuppressLint("UnsafeOptInUsageError")
    private fun initPlayer() {
        player = SimpleExoPlayer.Builder(this).build()
        val exoplayerView = findViewById<StyledPlayerView>(R.id.exoplayerView)
        exoplayerView.player = player
        val mediaItem: MediaItem = MediaItem.fromUri(Uri.parse(filePath))
        player?.setMediaItem(mediaItem)
        player?.prepare()
        player?.play()

        // Reset playback when the video ends; leave the screen on a playback error
        player?.addListener(object : Player.EventListener {
            override fun onPlaybackStateChanged(state: Int) {
                if (state == Player.STATE_ENDED) {
                    resetPlayback()
                }
            }
            // onBackPressed is overridden, so an error shows the discard dialog rather than
            // closing the screen directly.
            override fun onPlayerError(error: ExoPlaybackException) {
                showMessage(getString(R.string.generate_video_corrupted), true)
                onBackPressed()
            }
        })

        // Track the video's dimensions
        player?.addVideoListener(object : VideoListener {
            override fun onVideoSizeChanged(width: Int, height: Int, unappliedRotationDegrees: Int, pixelWidthHeightRatio: Float) {
                videoHeight = height
                videoWidth = width
            }
        })
        // The player view's size is only a starting value; onVideoSizeChanged replaces it with the
        // video's pixel size once the player reports one.
        videoHeight = findViewById<FrameLayout>(R.id.exoplayerView).height
        videoWidth = findViewById<FrameLayout>(R.id.exoplayerView).width
        // Must be set before setupTimeLabels, which reads it for the seek bar maximum and the end
        // label.
        duration = getDurationMillis(filePath, this)!!.toInt()
        setupTimeLabels()
    }

    /**
     * currentTime is in seconds, like the model times. All stickers are hidden with their
     * controls, then each one whose range contains the time is shown; both ends count, so a text
     * from 2 to 5 shows at 5 s and hides at 6 s.
     */
    private fun updateStickerVisibility(currentTime: Long) {
        for (stickerView in stickerViews) {
            stickerView.visibility = View.GONE
            stickerView.setControlItemsHidden(true)
        }
        for (i in textModels.indices) {
            if (currentTime >= textModels[i].startTime && currentTime <= textModels[i].endTime) {
                stickerViews[i].visibility = View.VISIBLE
            }
        }
    }

    /**
     * Request code 13 is the one onActivityResult accepts; edit mode false makes the result add a
     * new sticker.
     */
    private fun openAddTextScreen() {
        val intent = Intent(this, AddTextActivity::class.java)
        intent.putExtra(IntentKeys.editModeKey(), false)
        intent.putExtra(KEY_VIDEO_PATH, filePath)
        startActivityForResult(intent, 13)
    }

    override fun getCompleteListener(): CompletionCallback {
        return this
    }

    /**
     * Each sticker is captured alone: all are hidden, one is shown without its controls, and the
     * overlay layout is drawn. Afterwards all are shown again with their controls.
     */
    private fun saveVideo() {
        // Rotation metadata decides below whether width and height are swapped when scaling; it is
        // null if the file has none.
        val mp = MediaMetadataRetriever()
        mp.setDataSource(filePath)
        val videoRotation = mp.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION)
        val videoRotationVal: Int? = videoRotation?.toInt()
        mp.release()

        timeImages.clear()
        for (i in stickerViews.indices) {
            for (stickerView in stickerViews) {
                stickerView.visibility = View.GONE
            }
            stickerViews[i]!!.visibility = View.VISIBLE
            stickerViews[i].setControlItemsHidden(true)
            val imageBitmap = createLayoutBitmap(findViewById(R.id.rlBg))
            // A capture no taller than the video and not already its size is scaled with
            // filtering, e.g. a 1080x608 overlay for a 1920x1080 video becomes 1920x1080, or
            // 1080x1920 when rotation is 90 or 270. A taller capture or an exact match goes
            // through resizeBitmap, which does not swap sides.
            val finalBitmap = if (imageBitmap.height <= videoHeight &&
                    (imageBitmap.height != videoHeight || imageBitmap.width != videoWidth)) {
                if (videoRotationVal != null && videoRotationVal == 90 || videoRotationVal != null && videoRotationVal == 270) {
                    Bitmap.createScaledBitmap(imageBitmap, videoHeight, videoWidth, true)
                } else {
                    Bitmap.createScaledBitmap(imageBitmap, videoWidth, videoHeight, true)
                }
            } else {
                resizeBitmap(imageBitmap, videoWidth, videoHeight)
            }
            // A failed write leaves no file, so that sticker gets no entry in timeImages.
            val spFile = saveBitmapToFile(finalBitmap, i)
            if (spFile.exists()) {
                val timeAndImageView = TimeAndImageView()
                timeAndImageView.imagePath = spFile.absolutePath
                // Model times are seconds; the merge step gets milliseconds, e.g. 3 s becomes
                // 3000.
                timeAndImageView.startTime = textModels[i].startTime * 1000
                timeAndImageView.endTime = textModels[i].endTime * 1000
                timeImages.add(timeAndImageView)
            }
        }
        for (stickerView in stickerViews) {
            stickerView.visibility = View.VISIBLE
            stickerView.setControlItemsHidden(false)
        }
        if (timeImages.isEmpty()) {
            showMessage(getString(R.string.add_at_least_one_text), true)
        } else {
            // Suggested name from the current time; the dialog reports the user's choice to
            // onRenameConfirmed.
            val sdf = SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US)
            videoName = "Video_" + sdf.format(Date())
            dialogVideoName(this, videoName, this)
        }
    }

    private fun setClickListeners() {
        findViewById<AppCompatTextView>(R.id.tvAddText).setOnClickListener(this)
        findViewById<AppCompatImageView>(R.id.ivBack)?.setOnClickListener(this)
        findViewById<AppCompatImageView>(R.id.ivPlayVideo)?.setOnClickListener(this)
        findViewById<AppCompatTextView>(R.id.tvSave)?.setOnClickListener(this)
    }

    /**
     * Checks run in order: an empty name, then a name already used by an .mp4 in the video
     * directory; a name passing both dismisses the dialog and starts the merge with the path,
     * images, size and name.
     */
    override fun onRenameConfirmed(text: String, dialog: Dialog, edtText: AppCompatEditText) {
        if (text.isEmpty()) {
            edtText.error = getString(R.string.enter_valid_video_name)
        } else if (isVideoNameTaken(text)) {
            edtText.error = getString(R.string.file_name_exist)
        } else {
            dialog.dismiss()

            videoName = text
            val mIntent = Intent(this, VideoMergeActivity::class.java)
            mIntent.putExtra("videoFilePath", filePath)
            mIntent.putExtra(getString(R.string.list_data), timeImages)
            mIntent.putExtra("viewHeight", videoHeight)
            mIntent.putExtra("viewWidth", videoWidth)
            mIntent.putExtra("VIDEO_NAME", videoName)
            launchActivity(mIntent)
        }
    }

    /**
     * Stops the progress loop before seeking to 0 so a pending tick cannot write the old position
     * back, then shows each sticker with controls for editing.
     */
    private fun resetPlayback() {
        playing = false
        progressHandler.removeCallbacks(progressRunnable)
        findViewById<IndicatorSeekBar>(R.id.sbVideo).setProgress(0f)
        player?.seekTo(0)
        player?.pause()
        findViewById<AppCompatTextView>(R.id.tvStartTime).text = DateFormatter.formatDuration(findViewById<IndicatorSeekBar>(R.id.sbVideo).progress.toLong())
        findViewById<AppCompatImageView>(R.id.ivPlayVideo).setBackgroundResource(R.drawable.ic_play_edit)
        for (stickerView in stickerViews) {
            stickerView.visibility = View.VISIBLE
            stickerView.setControlItemsHidden(false)
        }
    }

    /**
     * Turns a picture returned by AddTextActivity into a sticker, a model and a range row. For an
     * edit, the old sticker and its model are removed first at the same index, so the new pair is
     * appended at the end of both lists and they stay aligned. The intent and its byte array must
     * be present, or the !! throws.
     */
    private fun handleAddTextResult(intent: Intent?) {
        val data = intent!!.getByteArrayExtra("data")
        val bmp = BitmapFactory.decodeByteArray(data, 0, data!!.size)
        val isEdit = intent.getBooleanExtra(IntentKeys.editModeKey(), false)
        if (isEdit) {
            textModels.removeAt(stickerViews.indexOf(currentSticker))
            stickerViews.remove(currentSticker)
            findViewById<RelativeLayout>(R.id.rlBg)?.removeView(currentSticker)
        }
        IntentKeys.controlsLocked = false
        IntentKeys.frameWidth = findViewById<FrameLayout>(R.id.exo_content_frame).width
        IntentKeys.frameHeight = findViewById<FrameLayout>(R.id.exo_content_frame).height
        val widthVideo = findViewById<FrameLayout>(R.id.exo_content_frame).width
        val heightVideo = findViewById<FrameLayout>(R.id.exo_content_frame).height
        // frameWidth equals widthVideo, so with integer math this is just the bitmap width, e.g.
        // 1080 * 400 / 1080 = 400. A content frame of width 0 throws ArithmeticException.
        IntentKeys.stickerX = IntentKeys.frameWidth * bmp.width / widthVideo
        IntentKeys.stickerY = IntentKeys.frameHeight * bmp.height / heightVideo

        // Size the overlay layout to the picture the player shows (its content frame)
        val layoutParams = RelativeLayout.LayoutParams(IntentKeys.frameWidth, IntentKeys.frameHeight)
        layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT) // Center the RelativeLayout
        findViewById<RelativeLayout>(R.id.rlBg).layoutParams = layoutParams

        IntentKeys.controlsLocked = false
        val textStickerView = StickerView(this, bmp.width, bmp.height, IntentKeys.stickerX, IntentKeys.stickerY)
        textStickerView.setStickerPosition(IntentKeys.stickerX, IntentKeys.stickerY)
        textStickerView.setControlItemsHidden(IntentKeys.controlsLocked)
        textStickerView.setEditable(true)
        textStickerView.setImageBitmap(bmp)
        // Index of this sticker's text in textModels
        textStickerView.setTag(-1, textModels.size)
        val textModel = intent.getSerializableExtra(IntentKeys.textModelKey()) as TextModel
        // An edited text keeps the old sticker's position on screen.
        if (isEdit) {
            textStickerView.x = currentSticker!!.x
            textStickerView.y = currentSticker!!.y
            textModel.startX = currentSticker!!.x.toInt()
            textModel.startY = currentSticker!!.y.toInt()
        } else {
            // frameWidth / widthVideo is 1 when both are equal, so a new sticker starts near the
            // top-left corner.
            textStickerView.x = (IntentKeys.frameWidth / widthVideo).toFloat()
            textStickerView.y = (IntentKeys.frameHeight / heightVideo).toFloat()
            textModel.startX = IntentKeys.frameWidth / widthVideo
            textModel.startY = IntentKeys.frameWidth / widthVideo
        }
        // id is the list size before adding, so it equals the new index at this moment; later
        // removals shift indices but do not change ids.
        textModel.id = textModels.size
        textModels.add(textModel)
        var timeLayout: View? = null
        // A new text gets its own range bar spanning the whole video in seconds. An edit reuses
        // the existing row and times captured in the listener's onEditRequested.
        if (!isEdit) {
            val inflater = LayoutInflater.from(this)
            timeLayout = inflater.inflate(R.layout.item_time_seekbar, null)
            findViewById<LinearLayout>(R.id.llSubtitle).addView(timeLayout)

            // Setup SeekBar
            val seekBar = timeLayout.findViewById<CrystalRangeSeekbar>(R.id.crystalRangeSeekBar)
            seekBar.setMinValue(0f).setMaxValue(durationSeconds.toFloat()).setMinStartValue(0f).setMaxStartValue(durationSeconds.toFloat()).apply()
            // The listener writes thumb moves straight into this model, so saveVideo reads the
            // latest range.
            seekBar?.setOnRangeSeekbarChangeListener(TextRangeListener(textModel))
        } else {
            timeLayout = currentView
            textModel.startTime = currentStartTime
            textModel.endTime = currentEndTime
            timeLayout?.findViewById<CrystalRangeSeekbar>(R.id.crystalRangeSeekBar)?.setOnRangeSeekbarChangeListener(TextRangeListener(textModel))
        }
        val finalTimeLayout = timeLayout
        textStickerView.setListener(object : StickerActionListener {
            // Greys each range row, then highlights this sticker's row and asks its parent to
            // bring it into view. Each row's root must be a ConstraintLayout for the cast to
            // succeed.
            override fun onStickerSelected() {
                for (i in 0 until findViewById<LinearLayout>(R.id.llSubtitle).childCount) {
                    val child = findViewById<LinearLayout>(R.id.llSubtitle).getChildAt(i) as ConstraintLayout
                    val seekBar = child.findViewById<CrystalRangeSeekbar>(R.id.crystalRangeSeekBar)
                    seekBar.setBarHighlightColor(Color.parseColor("#9D9D9D"))
                    seekBar.setLeftThumbDrawable(R.drawable.dot_white)
                    seekBar.setRightThumbDrawable(R.drawable.dot_white)
                    seekBar.invalidate()
                }
                val currentSeekBar = finalTimeLayout!!.findViewById<CrystalRangeSeekbar>(R.id.crystalRangeSeekBar)
                currentSeekBar.setBarHighlightColor(Color.parseColor("#FFBF00"))
                currentSeekBar.setLeftThumbDrawable(R.drawable.dot)
                currentSeekBar.setRightThumbDrawable(R.drawable.dot)
                finalTimeLayout.parent.requestChildFocus(finalTimeLayout, finalTimeLayout)
                currentSeekBar.invalidate()
            }

            // Saves the row, times and sticker for handleAddTextResult, then opens AddTextActivity
            // in edit mode with the model at this sticker's current index, which can differ from
            // its id after removals.
            override fun onEditRequested() {
                currentView = finalTimeLayout
                currentStartTime = textModel.startTime
                currentEndTime = textModel.endTime
                currentSticker = textStickerView
                val index = stickerViews.indexOf(textStickerView)
                val editIntent = Intent(this@VideoEditActivity, AddTextActivity::class.java)
                editIntent.putExtra(IntentKeys.textModelKey(), textModels[index])
                editIntent.putExtra(KEY_VIDEO_PATH, filePath)
                editIntent.putExtra(IntentKeys.editModeKey(), true)
                startActivityForResult(editIntent, 13)
            }
            // Removes this sticker's row and its entries from both lists at the sticker's current
            // index, keeping the lists aligned, then refreshes the count.
            override fun onStickerRemoved() {

                // Remove from LinearLayout
                findViewById<LinearLayout>(R.id.llSubtitle).removeView(finalTimeLayout)

                // Remove from stickerViews list
                val tag = stickerViews.indexOf(textStickerView)
                stickerViews.remove(textStickerView)

                // Remove from textModels list
                if (tag < textModels.size) {
                    textModels.removeAt(tag)
                }
                updateStickerCount()
            }
        })
        // Added to the list after its model, so both sit at the same index.
        findViewById<RelativeLayout>(R.id.rlBg).addView(textStickerView)
        stickerViews.add(textStickerView)
        updateStickerCount()
    }

    /**
     * PNG is lossless, so the quality value has no effect. A failed write deletes the file, so
     * callers check exists().
     */
    private fun saveBitmapToFile(bitmap: Bitmap?, i: Int): File {
        val image = createImageFile(i)
        try {
            val fileOutputStream = FileOutputStream(image)
            // A null bitmap throws at !!, which the catch below handles by deleting the file.
            if (!bitmap!!.compress(Bitmap.CompressFormat.PNG, 90, fileOutputStream)) image.delete()
            fileOutputStream.close()
        } catch (e: Exception) {
            image.delete()
            e.message
        }
        return image
    }

    /**
     * Seek bar progress is in milliseconds, matching player positions; sticker visibility gets it
     * divided down to whole seconds, e.g. 5400 becomes 5.
     */
    private fun setupSeekBar() {
        findViewById<IndicatorSeekBar>(R.id.sbVideo).setOnSeekChangeListener(object : OnSeekChangeListener {
            override fun onSeeking(seekParams: SeekParams) {
                if (seekParams.fromUser) {
                    // Only user drags seek live, and progress below 1 ms is ignored here;
                    // releasing the thumb still seeks in onStopTrackingTouch.
                    if (seekParams.progress >= 1) {
                        player.let {
                            player?.seekTo(findViewById<IndicatorSeekBar>(R.id.sbVideo).progress.toLong())
                        }
                        findViewById<AppCompatTextView>(R.id.tvStartTime).text = DateFormatter.formatDuration(findViewById<IndicatorSeekBar>(R.id.sbVideo).progress.toLong())
                        updateStickerVisibility(findViewById<IndicatorSeekBar>(R.id.sbVideo).progress / 1000.toLong())
                    }
                }
            }

            override fun onStartTrackingTouch(seekBar: IndicatorSeekBar) {
                // Stops the progress loop so it does not move the thumb while the user drags.
                progressHandler.removeCallbacks(progressRunnable)
            }

            override fun onStopTrackingTouch(seekBar: IndicatorSeekBar) {
                player.let {
                    player?.seekTo(findViewById<IndicatorSeekBar>(R.id.sbVideo).progress.toLong())
                }
                // Restarts the loop only during playback; while paused, the label and stickers are
                // updated once here instead.
                if (playing) {
                    progressHandler.postDelayed(progressRunnable, 10)
                } else {
                    findViewById<AppCompatTextView>(R.id.tvStartTime).text = DateFormatter.formatDuration(findViewById<IndicatorSeekBar>(R.id.sbVideo).progress.toLong())
                    updateStickerVisibility(findViewById<IndicatorSeekBar>(R.id.sbVideo).progress / 1000.toLong())
                }
            }
        })
    }

    /**
     * Sets the seek bar range to the duration in milliseconds so its progress maps straight to
     * player positions, and labels both ends.
     */
    @SuppressLint("SetTextI18n")
    private fun setupTimeLabels() {
        findViewById<IndicatorSeekBar>(R.id.sbVideo)!!.max = duration.toFloat()
        findViewById<AppCompatTextView>(R.id.tvStartTime).text = DateFormatter.formatDuration(0)
        findViewById<AppCompatTextView>(R.id.tvEndTime).text = DateFormatter.formatDuration(duration.toLong())
    }

    /**
     * Shows the number of stickers, or hides the label when there are none.
     */
    private fun updateStickerCount() {
        if (stickerViews.size > 0) {
            findViewById<AppCompatTextView>(R.id.tvCount)?.visibility = View.VISIBLE
            findViewById<AppCompatTextView>(R.id.tvCount)?.text = stickerViews.size.toString()
        } else {
            findViewById<AppCompatTextView>(R.id.tvCount)?.visibility = View.GONE
        }
    }

    /**
     * Cuts each name at its first dot unless the dot is first or last, so "clip.v2.mp4" gives
     * "clip" and matches the name clip; only files ending in .mp4 count. A missing or unlistable
     * directory yields false.
     */
    private fun isVideoNameTaken(name: String): Boolean {
        val directory = File(getVideoDirectory())
        val files = if (directory.exists()) directory.listFiles() else null
        files?.forEach { file ->
            val fileName = file.name
            val baseName = if (fileName.indexOf(".") > 0 && fileName.indexOf(".") < fileName.length - 1) fileName.substring(0, fileName.indexOf(".")) else fileName
            if (file.name.endsWith(".mp4") && baseName == name) return true
        }
        return false
    }

    @SuppressLint("NonConstantResourceId")
    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.ivBack -> onBackPressed()
            R.id.tvAddText -> openAddTextScreen()
            R.id.ivPlayVideo -> togglePlayback()
            R.id.tvSave -> saveVideo()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        init()
    }
    /**
     * Decides from the player's own isPlaying state rather than the playing flag.
     */
    private fun togglePlayback() {
        if (player!!.isPlaying) {
            pausePlayback()
        } else {
            startPlayback()
        }
    }

    /**
     * Called from onResume as well as the button; each call posts one tick of the progress loop,
     * and prepare runs again before play.
     */
    private fun startPlayback() {
        if (!player!!.isPlaying) {
            player?.prepare()
            player?.play()
            playing = true
        }
        findViewById<AppCompatImageView>(R.id.ivPlayVideo)!!.setBackgroundResource(R.drawable.ic_pause_edit)
        progressHandler.postDelayed(progressRunnable, 10)
    }

    /**
     * While paused, each sticker is shown with its controls, so all texts can be edited whatever
     * the current time.
     */
    private fun pausePlayback() {
        playing = false
        progressHandler.removeCallbacks(progressRunnable)
        player?.pause()
        findViewById<AppCompatImageView>(R.id.ivPlayVideo).setBackgroundResource(R.drawable.ic_play_edit)
        for (stickerView in stickerViews) {
            stickerView.visibility = View.VISIBLE
            stickerView.setControlItemsHidden(false)
        }
    }

    /**
     * Order matters: the path and duration must be read before the player is built, and the player
     * and duration must exist before the seek bar and buttons are used.
     */
    private fun init() {
        readIntentExtras()
        initPlayer()
        setupSeekBar()
        setClickListeners()
    }

    /**
     * Runs every 10 ms while playing: copies the player position into the seek bar and label,
     * shows the stickers active at that second, and schedules itself again.
     */
    private val progressRunnable: Runnable = object : Runnable {
        @SuppressLint("SetTextI18n")
        override fun run() {
            if (findViewById<IndicatorSeekBar>(R.id.sbVideo) != null) {
                findViewById<IndicatorSeekBar>(R.id.sbVideo).setProgress(player?.currentPosition!!.toFloat())
                findViewById<AppCompatTextView>(R.id.tvStartTime).text = DateFormatter.formatDuration(findViewById<IndicatorSeekBar>(R.id.sbVideo).progress.toLong())
                updateStickerVisibility(findViewById<IndicatorSeekBar>(R.id.sbVideo).progress / 1000.toLong())
                progressHandler.postDelayed(this, 10)
                // The end is caught here only when the position equals the duration exactly;
                // resetPlayback removes the tick scheduled just above, which ends the loop. The
                // player's STATE_ENDED listener also resets.
                if (player?.currentPosition!!.toInt() == duration) {
                    resetPlayback()
                    player?.pause()
                    player?.seekTo(0)
                    findViewById<IndicatorSeekBar>(R.id.sbVideo).setProgress(0f)
                    findViewById<AppCompatImageView>(R.id.ivPlayVideo).setBackgroundResource(R.drawable.ic_play_edit)
                    for (stickerView in stickerViews) {
                        stickerView.visibility = View.VISIBLE
                        stickerView.setControlItemsHidden(false)
                    }
                }
            }
        }
    }

    override fun onResume() {
        super.onResume()
        // Also runs on return from AddTextActivity, so playback resumes after each text is added.
        startPlayback()
    }

    override fun onStop() {
        super.onStop()
    }

    override fun onPause() {
        super.onPause()
        pausePlayback()
    }

    override fun onDestroy() {
        super.onDestroy()
        findViewById<StyledPlayerView>(R.id.exoplayerView)?.onPause()
        player?.release()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only OK results for request 13 are handled; a cancelled text screen changes nothing.
        if (requestCode == 13 && resultCode == RESULT_OK) {
            handleAddTextResult(data)
        }
    }
}
