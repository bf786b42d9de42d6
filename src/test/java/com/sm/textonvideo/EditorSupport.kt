package com.sm.textonvideo

import android.app.Activity
import android.app.Dialog
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.media.MediaMetadataRetriever
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.SeekBar
import androidx.recyclerview.widget.RecyclerView
import app.util.IntentKeys
import app.util.KEY_VIDEO_PATH
import com.crystal.crystalrangeseekbar.widgets.CrystalRangeSeekbar
import com.google.android.exoplayer2.video.VideoSize
import com.sm.textonvideo.activities.AddTextActivity
import com.sm.textonvideo.activities.VideoEditActivity
import com.sm.textonvideo.datalayers.database.ColorPatternDatabase
import com.sm.textonvideo.datalayers.model.TextModel
import com.warkiz.widget.IndicatorSeekBar
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowEnvironment
import org.robolectric.shadows.ShadowMediaMetadataRetriever
import java.io.File
import java.time.Duration

/** Test-side helpers for the Video editor and Text style screens. */
object Editor {
    val app get() = RuntimeEnvironment.getApplication()

    fun idle() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))

    /** The pattern database is a process-wide singleton: each test starts with its own. */
    fun freshDatabase() {
        val field = ColorPatternDatabase::class.java.getDeclaredField("instance").apply { isAccessible = true }
        (field.get(null) as ColorPatternDatabase?)?.close()
        field.set(null, null)
    }

    /** A trimmed video of [ms] whose duration the host's metadata retriever knows. */
    fun video(ms: Int): String {
        val path = File(app.cacheDir, "trimmed.mp4").apply { writeText("") }.absolutePath
        for (source in listOf(path, "file://$path"))
            ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_DURATION, "$ms")
        return path
    }

    fun <T : Activity> open(cls: Class<T>, intent: Intent): T =
        Robolectric.buildActivity(cls, intent).setup().get().also { idle() }

    fun editor(path: String): VideoEditActivity =
        ShadowEnvironment.addExternalDir("sdcard").let { open(VideoEditActivity::class.java, Intent(app, VideoEditActivity::class.java).putExtra(KEY_VIDEO_PATH, path)) }

    /** The decoder would report the video size; here the player's own listener is told. */
    fun videoSize(editor: VideoEditActivity, width: Int, height: Int) {
        val player = field(editor, "player")!!
        val listener = field(player, "componentListener")!!
        listener.javaClass.getMethod("onVideoSizeChanged", VideoSize::class.java).apply { isAccessible = true }.invoke(listener, VideoSize(width, height))
        idle()
    }

    private fun field(owner: Any, name: String): Any? =
        owner.javaClass.getDeclaredField(name).apply { isAccessible = true }.get(owner)

    /** Taps Add text and returns the Text style screen it asked for. */
    fun tapAddText(editor: Activity): Intent {
        editor.findViewById<View>(R.id.tvAddText).performClick()
        return shadowOf(editor).nextStartedActivityForResult.intent
    }

    fun textStyle(intent: Intent): AddTextActivity = open(AddTextActivity::class.java, intent)

    fun dialog(withView: Int): Dialog = ShadowDialog.getShownDialogs().last { it.isShowing && it.findViewById<View>(withView) != null }

    /** Types into the open text or name dialog and presses its save button. */
    fun enter(text: String, save: Int): EditText {
        val dialog = dialog(save)
        val field = dialog.findViewById<EditText>(R.id.edtText)
        field.setText(text)
        dialog.findViewById<View>(save).performClick()
        return field
    }

    /** Row [position] of a list, laid out whether or not its panel is showing. */
    fun row(activity: Activity, list: Int, position: Int): View {
        val rv = activity.findViewById<RecyclerView>(list)
        rv.measure(View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY))
        rv.layout(0, 0, 4000, 200)
        return rv.findViewHolderForAdapterPosition(position)!!.itemView
    }

    fun tapRow(activity: Activity, list: Int, position: Int) = row(activity, list, position).performClick()

    fun tap(activity: Activity, id: Int) = activity.findViewById<View>(id).performClick()

    /** Moves a style bar the way a finger does (the screen reacts only to the user's moves). */
    fun slide(activity: AddTextActivity, id: Int, value: Int) {
        val bar = activity.findViewById<SeekBar>(id)
        bar.progress = value
        activity.onProgressChanged(bar, value, true)
    }

    /** Done on the Text style screen: its result intent. */
    fun done(activity: AddTextActivity): Intent {
        tap(activity, R.id.tvDone)
        assertOk(activity)
        return shadowOf(activity).resultIntent
    }

    private fun assertOk(activity: Activity) = check(shadowOf(activity).resultCode == Activity.RESULT_OK) { "no result" }

    fun image(result: Intent): Bitmap = result.getByteArrayExtra("data")!!.let { BitmapFactory.decodeByteArray(it, 0, it.size)!! }

    fun model(result: Intent) = result.getSerializableExtra(IntentKeys.textModelKey()) as TextModel

    /** What the Text style screen returns for a text, without styling it there. */
    fun textResult(text: String): Intent {
        val bitmap = Bitmap.createBitmap(60, 20, Bitmap.Config.ARGB_8888).apply { eraseColor(0xFFFF0000.toInt()) }
        val bytes = java.io.ByteArrayOutputStream().also { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }.toByteArray()
        return Intent().putExtra("data", bytes).putExtra(IntentKeys.textModelKey(), TextModel().apply { this.text = text })
    }

    fun addText(editor: VideoEditActivity, text: String) {
        shadowOf(editor).receiveResult(tapAddText(editor), Activity.RESULT_OK, textResult(text))
        idle()
    }

    fun stickers(editor: Activity): List<View> = editor.findViewById<android.view.ViewGroup>(R.id.rlBg).let { bg -> (0 until bg.childCount).map { bg.getChildAt(it) } }

    fun rangeBar(editor: Activity, row: Int): CrystalRangeSeekbar =
        editor.findViewById<LinearLayout>(R.id.llSubtitle).getChildAt(row).findViewById(R.id.crystalRangeSeekBar)

    fun setRange(editor: Activity, row: Int, from: Int, to: Int) = rangeBar(editor, row).setMinStartValue(from.toFloat()).setMaxStartValue(to.toFloat()).apply()

    fun touch(view: View, action: Int, x: Float, y: Float = view.height / 2f) {
        val time = SystemClock.uptimeMillis()
        view.dispatchTouchEvent(MotionEvent.obtain(time, time, action, x, y, 0))
    }

    /** Drags the video bar's thumb until it stands at [ms]. */
    fun scrub(editor: Activity, ms: Int) {
        val bar = editor.findViewById<IndicatorSeekBar>(R.id.sbVideo)
        var low = 0f
        var high = bar.width.toFloat()
        repeat(24) {
            val middle = (low + high) / 2
            touch(bar, MotionEvent.ACTION_DOWN, middle)
            if (bar.progress < ms) low = middle else high = middle
        }
        touch(bar, MotionEvent.ACTION_DOWN, high)
    }

    fun control(sticker: View, tag: String): View = sticker.findViewWithTag(tag)
}
