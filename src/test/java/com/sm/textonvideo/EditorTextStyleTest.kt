/*
 * Drives the Text style screen under Robolectric with native rendering and checks what it hands
 * back. Each test opens the screen through the Editor helpers, fills the text dialog, taps rows in
 * the style lists, moves bars through slide, then presses Done and reads two things from the
 * result: the PNG bytes decoded by image and the serialized TextModel read by model. The pattern
 * database is a shared singleton, so it is reset around every test, and one test saves a pattern
 * and expects a later screen to list it. The last test works on the pattern DAO alone.
 */
package com.sm.textonvideo

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.view.View
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import app.util.IntentKeys
import app.util.KEY_VIDEO_PATH
import com.sm.textonvideo.Editor.done
import com.sm.textonvideo.Editor.enter
import com.sm.textonvideo.Editor.image
import com.sm.textonvideo.Editor.model
import com.sm.textonvideo.Editor.slide
import com.sm.textonvideo.Editor.tap
import com.sm.textonvideo.Editor.tapRow
import com.sm.textonvideo.Editor.textStyle
import com.sm.textonvideo.activities.AddTextActivity
import com.sm.textonvideo.datalayers.database.ColorPatternDatabase
import com.sm.textonvideo.datalayers.database.TblColorPattern
import com.sm.textonvideo.datalayers.model.TextModel
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/** Job 9: the Text style screen. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class EditorTextStyleTest {
    private val app get() = Editor.app
    private fun color(id: Int) = ContextCompat.getColor(app, id)
    /**
     * Expected colours are looked up by index in IntentKeys.colorResIds(), the same order the
     * colour rows are tapped in; tapping row 2 of rvColor is expected to yield palette(2).
     */
    private fun palette(position: Int) = color(IntentKeys.colorResIds()[position])

    /**
     * Both annotations run freshDatabase, so the singleton is closed and cleared before each test
     * starts and again after it ends.
     */
    @Before @After
    fun database() = Editor.freshDatabase()

    private fun newText(text: String): AddTextActivity {
        // The screen is opened with the path of a 10-second trimmed video; the text dialog it
        // shows is then filled and confirmed with btnSave.
        val screen = textStyle(Intent(app, AddTextActivity::class.java).putExtra(KEY_VIDEO_PATH, Editor.video(10_000)))
        enter(text, R.id.btnSave)
        return screen
    }

    /**
     * Opens the pattern panel and taps one of the fixed pattern rows, leaving that pattern picked
     * but not yet applied.
     */
    private fun newPattern(text: String, row: Int) = newText(text).also {
        tap(it, R.id.tvColorPattern)
        tapRow(it, R.id.rvStaticColorPattern, row)
    }

    @Test
    fun styledTextWithSavedPatternComesBackAsImageAndModel() {
        val screen = newText("Hello")
        // The row indexes tapped here must match the palette indexes asserted below: text colour
        // row 2, shadow colour row 3, pattern slot swatch row 13.
        tapRow(screen, R.id.rvColor, 2)
        tapRow(screen, R.id.rvFont, 0)
        tapRow(screen, R.id.rvStrokeColor, 0)
        tapRow(screen, R.id.rvShadowColor, 3)
        slide(screen, R.id.sbShadowRadius, 4)
        tap(screen, R.id.tvColorPattern)
        tapRow(screen, R.id.rvStaticColorPattern, 5)
        // Picks the fourth pattern slot, fills it with swatch 13, then tvSave stores the pattern
        // in the database that the reopened screen reads.
        tap(screen, R.id.ivColor4)
        tapRow(screen, R.id.rvColorPattern, 13)
        tap(screen, R.id.tvSave)
        val result = done(screen)

        assertTrue(image(result).width > 100)
        val model = model(result)
        assertEquals("Hello", model.text)
        assertEquals(palette(2), model.textColor)
        assertEquals("DejaVuSansMono.ttf", model.fontStyle)
        assertEquals(3, model.strokeWidth)
        assertEquals(palette(3), model.shadowColor)
        assertEquals(4, model.shadowRadius)
        assertTrue(model.isColorPatternEnable)
        assertEquals(palette(13), model.color4)
        // The default of true means a missing edit-mode extra also fails, so a new text must
        // return the extra explicitly as false.
        assertFalse(result.getBooleanExtra(IntentKeys.editModeKey(), true))

        // A second screen in the same test sees the pattern saved above: the custom list holds
        // exactly one row, and that row's fourth swatch shows the colour the model returned.
        val reopened = newText("Again")
        tap(reopened, R.id.tvColorPattern)
        tap(reopened, R.id.tvCustomPattern1)
        assertEquals(1, reopened.findViewById<RecyclerView>(R.id.rvMyColorPattern).adapter!!.itemCount)
        val saved = Editor.row(reopened, R.id.rvMyColorPattern, 0).findViewById<View>(R.id.ivColor4)
        assertEquals(model.color4, (saved.background as ColorDrawable).color)
    }

    /**
     * Counts every pixel of the bitmap that passes the test, summing column by column.
     */
    private fun Bitmap.pixels(test: (Int) -> Boolean) = (0 until width).sumOf { x -> (0 until height).count { y -> test(getPixel(x, y)) } }

    @Test
    fun editKeepsTheSizeAndTheTextColourOfTheModel() {
        val red = Color.RED
        val stored = TextModel().apply {
            text = "Edit"; textColor = red; textSize = 120; fontStyle = "DejaVuSansMono.ttf"; textCurving = 360
            color1 = Color.BLUE; color2 = Color.GREEN
        }
        // Edit mode starts from a stored model instead of the text dialog, so no enter call is
        // made.
        val screen = textStyle(Intent(app, AddTextActivity::class.java).putExtra(KEY_VIDEO_PATH, Editor.video(10_000))
            .putExtra(IntentKeys.editModeKey(), true).putExtra(IntentKeys.textModelKey(), stored))
        slide(screen, R.id.sbAlphaColor, 128)
        val result = done(screen)
        assertTrue(result.getBooleanExtra(IntentKeys.editModeKey(), false))
        assertEquals(120, model(result).textSize)
        // Sliding alpha to 128 must change only the alpha of the stored red: argb(128, 255, 0, 0),
        // while textSize stays 120.
        assertEquals(Color.argb(128, 255, 0, 0), model(result).textColor)
    }

    @Test
    fun aPickedPatternFillsTheTextAndAPlainColourEndsIt() {
        val patterned = newPattern("WWW", 1)
        tap(patterned, R.id.tvApply)
        val result = done(patterned)
        assertTrue(model(result).isColorPatternEnable)
        // Only a strip one eighth of the image wide at its left edge is checked. It must hold over
        // 20 opaque pixels close to color_50 in red with little blue, and no opaque pixel with
        // blue above 200.
        val left = image(result).let { Bitmap.createBitmap(it, 0, 0, it.width / 8, it.height) }
        val orange = color(R.color.color_50)
        assertTrue(left.pixels { Color.alpha(it) == 255 && Math.abs(Color.red(it) - Color.red(orange)) < 40 && Color.blue(it) < 120 } > 20)
        assertEquals(0, left.pixels { Color.alpha(it) == 255 && Color.blue(it) > 200 })

        val plain = newPattern("WWW", 1)
        tap(plain, R.id.tvApply)
        // After a pattern is applied, tapping a plain text colour must switch the pattern flag off
        // in the returned model.
        tapRow(plain, R.id.rvColor, 0)
        assertFalse(model(done(plain)).isColorPatternEnable)
    }

    @Test
    fun aNewTextCastsItsShadowInTheShadowColour() {
        val screen = newText("Hi")
        tapRow(screen, R.id.rvColor, 0)
        // Shadow radius 2 with offsets of 14 on both axes; the image must then hold more than 50
        // opaque pixels whose three channels are all above 220.
        slide(screen, R.id.sbShadowRadius, 2)
        slide(screen, R.id.sbShadowRadiusX, 14)
        slide(screen, R.id.sbShadowRadiusY, 14)
        val result = done(screen)
        assertEquals(color(R.color.color_6), model(result).shadowColor)
        assertTrue(image(result).pixels { Color.alpha(it) > 200 && Color.red(it) > 220 && Color.green(it) > 220 && Color.blue(it) > 220 } > 50)
    }

    @Test
    fun aShorterPatternTakesTheNextSwatchIntoItsFirstSlot() {
        // Starts from fixed pattern 10, selects slot 4, switches to fixed pattern 0, then taps
        // swatch 13. The model must show swatch 13 in color1 and 0 in color4.
        val screen = newPattern("Hi", 10)
        tap(screen, R.id.ivColor4)
        tapRow(screen, R.id.rvStaticColorPattern, 0)
        tapRow(screen, R.id.rvColorPattern, 13)
        val model = model(done(screen))
        assertEquals(palette(13), model.color1)
        assertEquals(0, model.color4)
    }

    @Test
    fun aFullyTransparentTextIsStillReturned() {
        val screen = newText("Hi")
        // Even at alpha 0, done still requires RESULT_OK, so a text that cannot be seen is
        // returned rather than dropped.
        slide(screen, R.id.sbAlphaColor, 0)
        assertEquals(0, Color.alpha(model(done(screen)).textColor))
    }

    @Test
    fun savingAPatternUnderItsIdReplacesIt() {
        val dao = ColorPatternDatabase.getInstance(app)!!.textOnVideoAppDao()
        // The row read back carries the key the database gave it, and copy keeps that key, so the
        // second insert targets the same row: the table must end with only the changed row.
        dao.insertColorPattern(TblColorPattern(0, 1, 2, 0, 0, 0))
        val saved = dao.getAllColorPattern()!!.single()
        dao.insertColorPattern(saved.copy(color2 = 3))
        assertEquals(listOf(saved.copy(color2 = 3)), dao.getAllColorPattern())
    }
}
