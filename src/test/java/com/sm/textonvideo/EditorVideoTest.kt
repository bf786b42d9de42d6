/*
 * Tests the Video editor on a 10-second video whose player is told it is 640 by 360. Texts enter
 * either through the real Text style screen (styleAndReturn) or through a ready-made result
 * (Editor.addText); the tests then set range bars, scrub the video bar, drag stickers and press
 * their edit and delete controls. Saving opens a name dialog, and what the editor passes on is
 * read from the intent it starts for the merge screen. The checks cover visibility by time window,
 * drags clamped to the frame, stickers replaced on edit, name checks, and the size and text
 * position of the captured overlay.
 */
package com.sm.textonvideo

import android.app.Activity
import android.graphics.BitmapFactory
import android.graphics.Color
import android.view.MotionEvent
import android.view.View
import android.widget.LinearLayout
import app.sticker.view.StickerView
import app.util.IntentKeys
import app.util.getVideoDirectory
import com.sm.textonvideo.Editor.addText
import com.sm.textonvideo.Editor.control
import com.sm.textonvideo.Editor.done
import com.sm.textonvideo.Editor.enter
import com.sm.textonvideo.Editor.scrub
import com.sm.textonvideo.Editor.setRange
import com.sm.textonvideo.Editor.stickers
import com.sm.textonvideo.Editor.tap
import com.sm.textonvideo.Editor.tapAddText
import com.sm.textonvideo.Editor.touch
import com.sm.textonvideo.activities.VideoEditActivity
import com.sm.textonvideo.activities.VideoMergeActivity
import com.sm.textonvideo.datalayers.model.TimeAndImageView
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowToast
import java.io.File

/** Job 8: the Video editor. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class EditorVideoTest {

    /**
     * Resets the pattern database singleton before and after each test, as in the Text style
     * tests.
     */
    @Before @After
    fun database() = Editor.freshDatabase()

    /**
     * Without the size report the overlay has no video size to fit; 640 by 360 is also the size
     * the saved capture is expected to have.
     */
    private fun editor(): VideoEditActivity = Editor.editor(Editor.video(10_000)).also { Editor.videoSize(it, 640, 360) }

    /** Runs the Text style screen the editor asked for and hands its result back. */
    private fun styleAndReturn(editor: VideoEditActivity, request: android.content.Intent, text: String) {
        val screen = Editor.textStyle(request)
        // An empty text skips the dialog, as in edit mode, where the screen opens with the text
        // already filled in.
        if (text.isNotEmpty()) enter(text, R.id.btnSave)
        // The result is delivered under the same request intent the editor started, the way the
        // editor would receive it from the system.
        shadowOf(editor).receiveResult(request, Activity.RESULT_OK, done(screen))
        Editor.idle()
    }

    private fun save(editor: Activity, name: String): android.widget.EditText {
        tap(editor, R.id.tvSave)
        // The name dialog's confirm button shares the id tvSave with the editor's button; the
        // field is returned so callers can check its error.
        return enter(name, R.id.tvSave)
    }

    /** The texts and their windows handed to the merge screen. */
    @Suppress("UNCHECKED_CAST")
    private fun mergeList(editor: Activity): List<TimeAndImageView> {
        // nextStartedActivity consumes the intent, so each mergeList call reads the next merge
        // start, not the same one again.
        val merge = shadowOf(editor).nextStartedActivity
        assertEquals(VideoMergeActivity::class.java.name, merge.component!!.className)
        return merge.getSerializableExtra("list") as ArrayList<TimeAndImageView>
    }

    /**
     * Converted to a list so two screen positions compare by value.
     */
    private fun onScreen(view: View) = IntArray(2).also { view.getLocationOnScreen(it) }.toList()

    private fun windows(editor: Activity) = mergeList(editor).map { it.startTime to it.endTime }

    @Test
    fun textsAddedEditedDeletedAndSavedForTheMerge() {
        val editor = editor()
        styleAndReturn(editor, tapAddText(editor), "First")
        val first = stickers(editor).single()
        // Range values are in seconds: row 0 set to 2..5 shows the text at 3500 ms and hides it at
        // 7200 ms.
        setRange(editor, 0, 2, 5)
        scrub(editor, 3500)
        assertEquals(View.VISIBLE, first.visibility)
        scrub(editor, 7200)
        assertEquals(View.GONE, first.visibility)

        val (x, y) = first.width / 2f to first.height / 2f
        touch(first, MotionEvent.ACTION_DOWN, x, y)
        touch(first, MotionEvent.ACTION_MOVE, x + 50, y + 30)
        // A move of (50, 30) from the press point is expected to leave the sticker at x = 51.
        assertEquals(51f, first.x)
        touch(first, MotionEvent.ACTION_MOVE, x + 9000, y)
        // A drag far to the right is clamped so the sticker's right edge meets
        // IntentKeys.frameWidth.
        assertEquals(IntentKeys.frameWidth - first.width.toFloat(), first.x)

        // Pressing the edit control starts the Text style screen in edit mode; its result replaces
        // the sticker with a new view at the same x.
        touch(control(first, "iv_edit"), MotionEvent.ACTION_DOWN, 1f, 1f)
        val edit = shadowOf(editor).nextStartedActivityForResult.intent
        assertTrue(edit.getBooleanExtra(IntentKeys.editModeKey(), false))
        styleAndReturn(editor, edit, "")
        val edited = stickers(editor).single()
        assertTrue(edited !== first)
        assertEquals(first.x, edited.x)

        addText(editor, "Second")
        control(edited, "iv_delete").performClick()
        val second = stickers(editor).single()
        touch(second, MotionEvent.ACTION_DOWN, 30f, 10f)
        touch(second, MotionEvent.ACTION_MOVE, 130f, 90f)
        // After the edited text is deleted, one subtitle row remains, for the second text.
        assertEquals(1, editor.findViewById<LinearLayout>(R.id.llSubtitle).childCount)

        // Three names are refused with an error on the field: empty, starting with a dot, and one
        // that matches a file already in the video directory.
        assertNotNull(save(editor, "").error)
        assertNotNull(save(editor, ".hidden").error)
        File(editor.getVideoDirectory(), "taken.mp4").writeText("")
        assertNotNull(save(editor, "taken").error)
        save(editor, "fresh")
        val list = mergeList(editor)
        // A text whose range was never set spans the whole video, 0 to 10_000 ms.
        assertEquals(listOf(0 to 10_000), list.map { it.startTime to it.endTime })
        // The overlay stands over the picture the player shows; its capture is scaled to the video.
        val picture = editor.findViewById<View>(R.id.exo_content_frame)
        val overlay = editor.findViewById<View>(R.id.rlBg)
        assertEquals(picture.width to picture.height, overlay.width to overlay.height)
        assertEquals(onScreen(picture), onScreen(overlay))
        val image = BitmapFactory.decodeFile(list[0].imagePath)
        assertEquals(640 to 360, image.width to image.height)
        // The capture is scaled from overlay pixels to video pixels. The box around the opaque
        // pixels must match the sticker's position and the 60 by 20 bitmap from textResult, within
        // 1.5 pixels.
        val scale = 640.0 / picture.width
        val text = (0 until image.width * image.height).filter { Color.alpha(image.getPixel(it % image.width, it / image.width)) > 128 }
        val (xs, ys) = text.map { it % image.width } to text.map { it / image.width }
        for ((expected, actual) in listOf(second.x to xs.min(), second.y to ys.min(), 60f to xs.max() - xs.min() + 1, 20f to ys.max() - ys.min() + 1))
            assertEquals(expected * scale, actual.toDouble(), 1.5)
    }

    @Test
    fun deletingStickersKeepsTheRestOnTheirOwnRanges() {
        val editor = editor()
        for (text in listOf("A", "B", "C")) addText(editor, text)
        setRange(editor, 1, 5, 8)
        val (a, b, c) = stickers(editor)
        // Deleting the first and third stickers must leave the middle one tied to its own row-1
        // range of 5..8: visible at 6100 ms, hidden at 9100 ms, and sent as 5_000 to 8_000.
        control(a, "iv_delete").performClick()
        control(c, "iv_delete").performClick()
        scrub(editor, 6100)
        assertEquals(View.VISIBLE, b.visibility)
        scrub(editor, 9100)
        assertEquals(View.GONE, b.visibility)
        save(editor, "one")
        assertEquals(listOf(5_000 to 8_000), windows(editor))
    }

    @Test
    fun anEditedTextKeepsItsRangeBarAndASecondSaveSendsOneBatch() {
        val editor = editor()
        addText(editor, "A")
        setRange(editor, 0, 2, 5)
        touch(control(stickers(editor).single(), "iv_edit"), MotionEvent.ACTION_DOWN, 1f, 1f)
        // The edit result is handed back without opening the Text style screen; the editor must
        // keep the sticker's range bar, which is then moved to 6..9.
        shadowOf(editor).receiveResult(shadowOf(editor).nextStartedActivityForResult.intent, Activity.RESULT_OK,
            Editor.textResult("A2").putExtra(IntentKeys.editModeKey(), true))
        Editor.idle()
        setRange(editor, 0, 6, 9)

        tap(editor, R.id.tvSave)
        // A cancelled name dialog must not send anything: the single window that follows comes
        // from the second save alone.
        Editor.dialog(R.id.tvSave).findViewById<View>(R.id.tvCancel).performClick()
        save(editor, "once")
        assertEquals(listOf(6_000 to 9_000), windows(editor))
    }

    @Test
    fun aFastInwardScaleDragLeavesTheStickerASize() {
        // The sticker is placed in a bare FrameLayout so it has layout params. One fast move of
        // its scale handle from (300, 300) to (100, 100) must leave it 100 by 100.
        val sticker = StickerView(Editor.app, 60, 20, 200, 200).also { android.widget.FrameLayout(Editor.app).addView(it) }
        touch(control(sticker, "iv_scale"), MotionEvent.ACTION_DOWN, 300f, 300f)
        touch(control(sticker, "iv_scale"), MotionEvent.ACTION_MOVE, 100f, 100f)
        assertEquals(100 to 100, sticker.layoutParams.width to sticker.layoutParams.height)
    }

    @Test
    fun saveWithoutTextAsksForOne() {
        val editor = editor()
        tap(editor, R.id.tvSave)
        // With no text added, Save shows a toast instead of the name dialog.
        assertEquals(editor.getString(R.string.add_at_least_one_text), ShadowToast.getTextOfLatestToast())
    }
}
