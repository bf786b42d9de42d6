/*
 * Runs a screen that styles a text sticker over a looping video and hands it back to the caller as
 * a PNG plus a TextModel. init connects every list, seek bar and click target to this activity. It
 * then either restores a TextModel passed in for editing or sets defaults and asks for new text.
 * Adapter and seek bar callbacks update fields and push the same values into a PreviewTextView,
 * and pattern colors move through five slots mirrored in colorSlots. tvDone renders the preview,
 * crops it to its drawn pixels and finishes with RESULT_OK, while saved color patterns go to a
 * local database.
 */
package com.sm.textonvideo.activities

import android.app.Dialog
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Typeface
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.view.View
import android.widget.CompoundButton
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.SeekBar
import android.widget.TextView
import androidx.appcompat.widget.AppCompatEditText
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatSeekBar
import androidx.appcompat.widget.AppCompatTextView
import androidx.appcompat.widget.SwitchCompat
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.core.graphics.BlendModeCompat
import com.common.module.view.CustomRecyclerView
import com.google.android.exoplayer2.MediaItem
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.SimpleExoPlayer
import com.google.android.exoplayer2.ui.StyledPlayerView
import com.sm.textonvideo.R
import com.sm.textonvideo.datalayers.database.ColorPatternDatabase
import com.sm.textonvideo.datalayers.database.TblColorPattern
import com.sm.textonvideo.datalayers.model.ColorPattern
import com.sm.textonvideo.datalayers.model.TextModel
import app.util.IntentKeys
import app.util.KEY_VIDEO_PATH
import app.util.listFontFiles
import app.util.dialogTextSticker
import app.logging.Logger
import app.core.main.utils.view.PreviewTextView
import app.adapters.ColorCircleAdapter
import app.adapters.ColorListAdapter
import app.adapters.ColorPatternAdapter
import app.adapters.StaticColorPatternAdapter
import app.adapters.ColorPickerAdapter
import app.adapters.ColorSwatchAdapter
import app.adapters.StrokeColorAdapter
import app.adapters.BlendModeAdapter
import app.adapters.FontTypefaceAdapter
import app.adapters.TextStyleAdapter
import app.callbacks.CompletionCallback
import app.callbacks.StrokeColorListener
import app.callbacks.BlendModeListener
import app.callbacks.PatternColorListener
import app.callbacks.StaticPatternListener
import app.callbacks.CustomPatternListener
import app.callbacks.Text3dColorListener
import app.callbacks.ShadowColorListener
import app.callbacks.FontSelectionListener
import app.callbacks.RenameDialogListener
import app.callbacks.StyleTabListener
import app.callbacks.TextColorListener
import java.io.ByteArrayOutputStream
import java.io.File

/**
 * Implements every adapter listener interface itself. Each list is built with this activity as its
 * callback, and each callback position refers to the list or array that adapter was given.
 */
class AddTextActivity : AdsBillingActivity(), CompletionCallback,
    TextColorListener, StyleTabListener, FontSelectionListener, StrokeColorListener, ShadowColorListener,
    BlendModeListener, Text3dColorListener, PatternColorListener, StaticPatternListener,
    CustomPatternListener, View.OnClickListener, SeekBar.OnSeekBarChangeListener {

    /**
     * ARGB text color. updateTextColor rebuilds it from the four text channel fields, and a color
     * pick sets it from a resource color. It is saved into the TextModel.
     */
    private var textColor = 0
    /**
     * ARGB color currently shown by the pattern RGBA bars. applyColorToSlot writes it into the
     * selected slot.
     */
    private var activeColor = 0
    /**
     * Becomes true on the first stroke color pick. After that, picks no longer reset the width bar
     * to 3.
     */
    private var strokeWidthInitialized = false
    /**
     * Whether slots 3, 4 and 5 hold a color. Slots 1 and 2 have no flag and are always treated as
     * filled. ivColor4 needs color3Set and ivColor5 needs color4Set before they can be selected.
     */
    private var color3Set = false
    private var color4Set = false
    private var color5Set = false
    /**
     * Pattern slot, 1..5, that the next picked or dialed color goes into. applyColorPattern resets
     * it to 1.
     */
    private var selectedSlot = 3
    /**
     * Slot colors as ARGB once resolved. A value of 0 in slots 3..5 means the slot is empty, both
     * here and in the saved TextModel.
     */
    private var color1 = 0
    private var color2 = 0
    private var color3 = 0
    private var color4 = 0
    private var color5 = 0
    /**
     * Channel values 0..255 behind the text RGBA bars. Alpha starts opaque.
     */
    private var textRed = 0
    private var textGreen = 0
    private var textBlue = 0
    private var textAlpha = 255
    /**
     * Channel values 0..255 behind the pattern RGBA bars. They are combined into activeColor.
     */
    private var patternRed = 0
    private var patternGreen = 0
    private var patternBlue = 0
    private var patternAlpha = 255
    /**
     * Font file names from listFontFiles, set in init. A font position is an index into this
     * array, and the file is loaded from fonts/regular.
     */
    private var fontNames: Array<String>? = null
    /**
     * Filled by buildBlendModes. Index 0 is null and stands for no blend.
     */
    private var blendModes: ArrayList<BlendModeCompat?> = ArrayList()
    /**
     * Created in init before the seek bars are bound, because onProgressChanged and every style
     * callback draw into it.
     */
    private lateinit var previewView: PreviewTextView
    private var styleAdapter: TextStyleAdapter? = null
    /**
     * Static patterns built once in setupStaticPatternList. They hold color resource IDs, not ARGB
     * values.
     */
    private val staticPatterns: ArrayList<ColorPattern> =
        ArrayList()
    /**
     * Saved patterns loaded from the database. Positions from the saved pattern adapter index into
     * this list, which is replaced each time tvCustomPattern1 or tvPattern is tapped.
     */
    private var customPatterns: ArrayList<TblColorPattern> =
        ArrayList()
    private var database: ColorPatternDatabase? = null
    private var myPatternAdapter: ColorPatternAdapter? = null
    /**
     * Read from the intent. When true, init restores a TextModel from the intent, and
     * applyColorPattern keeps the slot fields unless the pattern comes from a list.
     */
    private var isEditMode = false
    private var blendAdapter: BlendModeAdapter? = null
    /**
     * Shown in the preview for a new sticker until the user confirms text. It is never copied into
     * text.
     */
    private var defaultText = "Sample Text"
    /**
     * Confirmed sticker text. It stays empty until the text dialog is confirmed, and while it is
     * empty, cancelling the dialog leaves the screen.
     */
    private var text = ""
    /**
     * Video path from the intent, played in a loop behind the preview.
     */
    private var videoPath: String? = null
    /**
     * Font file name stored in the TextModel. When editing, init reloads the typeface from
     * fonts/regular with this name.
     */
    private var fontStyle: String? = null
    /**
     * Stroke and shadow colors as ARGB. Their alpha bars rewrite only the alpha channel.
     */
    private var strokeColor = 0
    private var shadowColor = 0
    /**
     * Null means no blend, matching index 0 of blendModes.
     */
    private var blendMode: BlendModeCompat? = null
    private var is3dEnabled = false
    /**
     * 3D color and depth saved to the TextModel. depth3d follows sb3DText on any progress change,
     * whether from the user or from code.
     */
    private var color3d = 0
    private var depth3d = 0
    /**
     * Whether the saved sticker uses the slot colors. Applying, saving or selecting a slot sets
     * it. Cancel or a plain text color pick clears it.
     */
    private var colorPatternEnabled = false
    private var textHeight = 0
    private var textWidth = 0
    private var fontAdapter: FontTypefaceAdapter? = null
    /**
     * Index into fontNames of the chosen font. It is saved so that editing can reselect it in the
     * font list.
     */
    private var fontPosition = 0
    /**
     * Created in initPlayer, paused in onPause, prepared and played in onResume, and released in
     * onDestroy.
     */
    private var player: SimpleExoPlayer? = null
    private val logTag = "AddTextActivity"
    /**
     * Colors of the filled slots in slot order, with index i holding slot i+1, as handed to the
     * preview. applyColorPattern appends to it, so callers clear it first.
     */
    private var colorSlots: ArrayList<Int> = ArrayList()

    /** Applies an ARGB [color] to the 4 text RGBA seek bars + preview. */
    private fun syncTextColorControls(color: Int) {
        // Splits the color into channel fields first, so a later move of one bar rebuilds the
        // color from the other three. For example, 0x80FF0000 gives red 255, green 0, blue 0 and
        // alpha 128.
        textRed = Color.red(color)
        textGreen = Color.green(color)
        textBlue = Color.blue(color)
        textAlpha = Color.alpha(color)
        // setProgress from code reaches onProgressChanged with fromUser false, which the color
        // bars ignore, so this does not loop back into updateTextColor.
        findViewById<AppCompatSeekBar>(R.id.sbRedColor)!!.setProgress(textRed)
        findViewById<AppCompatSeekBar>(R.id.sbGreenColor)!!.setProgress(textGreen)
        findViewById<AppCompatSeekBar>(R.id.sbBlueColor)!!.setProgress(textBlue)
        findViewById<AppCompatSeekBar>(R.id.sbAlphaColor)!!.setProgress(textAlpha)
        findViewById<AppCompatTextView>(R.id.tvRedColor)!!.text = textRed.toString()
        findViewById<AppCompatTextView>(R.id.tvGreenColor)!!.text = textGreen.toString()
        findViewById<AppCompatTextView>(R.id.tvBlueColor)!!.text = textBlue.toString()
        findViewById<AppCompatTextView>(R.id.tvAlphaColor)!!.text =
            getString(R.string.alpha) + "  " + textAlpha
        previewView.setTextColorValue(color)
    }

    /**
     * Routes every tappable control to onClick, which switches on the view id. A view missing from
     * the layout is skipped by the ?. call.
     */
    private fun bindClickListeners() {
        findViewById<ImageView>(R.id.ivBack)?.setOnClickListener(this)
        findViewById<ImageView?>(R.id.ivTextLeftAlign)?.setOnClickListener(this)
        findViewById<ImageView?>(R.id.ivTextCenterAlign)?.setOnClickListener(this)
        findViewById<ImageView?>(R.id.ivTextRightAlign)?.setOnClickListener(this)
        findViewById<TextView?>(R.id.tvColorPattern)?.setOnClickListener(this)
        findViewById<ImageView?>(R.id.ivColor1)?.setOnClickListener(this)
        findViewById<ImageView?>(R.id.ivColor2)?.setOnClickListener(this)
        findViewById<ImageView?>(R.id.ivColor3)?.setOnClickListener(this)
        findViewById<ImageView?>(R.id.ivColor4)?.setOnClickListener(this)
        findViewById<ImageView?>(R.id.ivColor5)?.setOnClickListener(this)
        findViewById<TextView?>(R.id.tvCancel)?.setOnClickListener(this)
        findViewById<TextView?>(R.id.tvSave)?.setOnClickListener(this)
        findViewById<TextView?>(R.id.tvApply)?.setOnClickListener(this)
        findViewById<TextView?>(R.id.tvPattern)?.setOnClickListener(this)
        findViewById<TextView?>(R.id.tvStaticPattern)?.setOnClickListener(this)
        findViewById<TextView?>(R.id.tvCustomPattern1)?.setOnClickListener(this)
        findViewById<TextView?>(R.id.tvDone)?.setOnClickListener(this)
        findViewById<ImageView?>(R.id.ivLeftSide)?.setOnClickListener(this)
        findViewById<ImageView?>(R.id.ivRightSide)?.setOnClickListener(this)
    }

    /**
     * Scans every pixel once, reading alpha from the top byte of the ARGB value, and tracks the
     * tightest box around pixels with alpha above 0. The cost grows with width times height.
     */
    private fun cropToContent(bitmap: Bitmap): Bitmap? {
        var minX = bitmap.width
        var minY = bitmap.height
        // Bounds start inverted, so the first visible pixel sets all four. If no pixel is visible,
        // maxX stays below minX.
        var maxX = -1
        var maxY = -1

        // Find min/max bounds of non-transparent pixels
        for (y in 0 until bitmap.height) {
            for (x in 0 until bitmap.width) {
                val alpha = bitmap.getPixel(x, y) shr 24 and 0xFF
                if (alpha > 0) {
                    if (x < minX) minX = x
                    if (x > maxX) maxX = x
                    if (y < minY) minY = y
                    if (y > maxY) maxY = y
                }
            }
        }

        // No visible pixel found: nothing to crop
        if (maxX < minX || maxY < minY) return null

        // Bounds are inclusive, hence the +1. Example: visible pixels spanning x 10..19 and y 5..9
        // give a 10 by 5 crop starting at (10, 5).
        val cropWidth = maxX - minX + 1
        val cropHeight = maxY - minY + 1
        return Bitmap.createBitmap(bitmap, minX, minY, cropWidth, cropHeight)
    }

    /**
     * Renders the preview to an image, crops it to its visible pixels (a fully transparent image
     * is kept whole), and returns it as PNG bytes together with a TextModel and the edit flag as
     * the activity result. Seek bar values are read from the views at save time and are not
     * cached in fields.
     */
    private fun saveText() {
        // Draws the preview at its current laid-out size, so the view must already have been
        // measured.
        val renderedImage: Bitmap = renderPreview(previewView)
        val croppedBitmap: Bitmap? = cropToContent(renderedImage)
        val byteArrayOutputStream = ByteArrayOutputStream()
        (croppedBitmap ?: renderedImage).compress(Bitmap.CompressFormat.PNG, 100, byteArrayOutputStream)

        val byte = byteArrayOutputStream.toByteArray()

        val textModel = TextModel()
        textModel.text = text
        textModel.textColor = textColor
        // The size bar stores size minus 30, so progress 90 saves 120. When editing, init
        // subtracts 30 again.
        textModel.textSize =
            findViewById<AppCompatSeekBar?>(R.id.sbTextSize)!!.progress + 30
        textModel.fontStyle = fontStyle
        textModel.strokeColor = strokeColor
        textModel.strokeWidth = findViewById<AppCompatSeekBar?>(R.id.sbStrokeWidth)!!.progress
        textModel.shadowColor = shadowColor
        textModel.shadowRadius = findViewById<AppCompatSeekBar?>(R.id.sbShadowRadius)!!.progress
        textModel.shadowX = findViewById<AppCompatSeekBar?>(R.id.sbShadowRadiusX)!!.progress
        textModel.shadowY = findViewById<AppCompatSeekBar?>(R.id.sbShadowRadiusY)!!.progress
        // Curving is saved as raw progress. init and onProgressChanged subtract 360 before giving
        // it to the preview.
        textModel.textCurving = findViewById<AppCompatSeekBar?>(R.id.sbCurving)!!.progress
        // The spacing bar counts hundredths, so progress 25 saves 0.25. init multiplies by 100 to
        // restore the bar.
        textModel.textSpace =
            findViewById<AppCompatSeekBar?>(R.id.sbSpacing)!!.progress.toFloat() / 100
        textModel.textBlend = blendMode
        textModel.is3dTextEnable = is3dEnabled
        textModel.text3DColor = color3d
        textModel.text3dDepth = depth3d
        textModel.isColorPatternEnable = colorPatternEnabled
        // All five slot colors are saved, with 0 in empty slots 3..5. applyColorPattern reads 0
        // back as an empty slot when editing.
        textModel.color1 = color1
        textModel.color2 = color2
        textModel.color3 = color3
        textModel.color4 = color4
        textModel.color5 = color5
        textModel.fontSelectPosition = fontPosition
        textModel.textHeight = textHeight
        textModel.textWidth = textWidth

        val intent = Intent()
        // The result carries the PNG bytes, the model so the caller can reopen it for editing, and
        // whether this session was an edit.
        intent.putExtra(getString(R.string.data_), byte)
        intent.putExtra(IntentKeys.textModelKey(), textModel)
        intent.putExtra(IntentKeys.editModeKey(), isEditMode)
        setResult(RESULT_OK, intent)
        finish()
    }

    private fun renderPreview(view: PreviewTextView): Bitmap {
        // Needs a nonzero width and height, since Bitmap.createBitmap rejects zero sizes.
        // ARGB_8888 keeps an alpha channel for cropToContent to read.
        val bitmap =
            Bitmap.createBitmap(
                view.width,
                view.height,
                Bitmap.Config.ARGB_8888
            )
        val canvas = Canvas(bitmap)
        // Paints the view onto the offscreen canvas at its own size, without changing what is on
        // screen.
        view.draw(canvas)
        return bitmap
    }

    /**
     * Index 0 is null, meaning no blend. Positions in the blend list and in onBlendModeSelected index
     * straight into this list: 5 entries below API 29 and 16 from 29 up. It also stores the list
     * in blendModes, which findBlendIndex and onBlendModeSelected read.
     */
    private fun buildBlendModes(): ArrayList<BlendModeCompat?> {
        val list = ArrayList<BlendModeCompat?>()
        list.add(null)
        list.add(BlendModeCompat.SCREEN)
        list.add(BlendModeCompat.OVERLAY)
        list.add(BlendModeCompat.DARKEN)
        list.add(BlendModeCompat.LIGHTEN)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            list.add(BlendModeCompat.MULTIPLY)
            list.add(BlendModeCompat.COLOR_BURN)
            list.add(BlendModeCompat.COLOR_DODGE)
            list.add(BlendModeCompat.HARD_LIGHT)
            list.add(BlendModeCompat.SOFT_LIGHT)
            list.add(BlendModeCompat.HUE)
            list.add(BlendModeCompat.SATURATION)
            list.add(BlendModeCompat.COLOR)
            list.add(BlendModeCompat.EXCLUSION)
            list.add(BlendModeCompat.DIFFERENCE)
            list.add(BlendModeCompat.LUMINOSITY)
        }
        blendModes = list
        return list
    }

    private fun findBlendIndex(mode: BlendModeCompat): Int {
        val size = blendModes.size
        var index = 0
        // Scans the whole list and keeps the last match. A mode not in the list gives 0, the
        // no-blend entry. For example, SCREEN gives 1 on any API level.
        for (i in 0 until size) {
            if (mode == blendModes[i]) {
                index = i
            }
        }
        return index
    }

    private fun readIntentExtras() {
        val view = findViewById<AppCompatTextView?>(R.id.tvToolbarTitle)
        view?.text = getString(R.string.text_style)
        // Must run before the rest of init, which branches on isEditMode.
        isEditMode = intent.getBooleanExtra(IntentKeys.editModeKey(), false)
        videoPath = intent.getStringExtra(KEY_VIDEO_PATH)
        // Starts playback at once with the path just read.
        initPlayer()
    }

    private fun toArgbColor(alpha: Float, red: Float, green: Float, blue: Float): Int {
        // Fractions are truncated by toInt. Example: (255f, 255f, 0f, 0f) packs to opaque red.
        return Color.argb(alpha.toInt(), red.toInt(), green.toInt(), blue.toInt())
    }

    private fun buildStaticPatterns() {
        // Twenty patterns in four groups of five, holding two colors, then three, four and five.
        // Arguments are color resource IDs for slots 1..5, and 0 leaves a slot empty. The first
        // pair matches the default slot colors init sets for a new sticker. The list is only ever
        // appended to, so it is built once from setupStaticPatternList.
        staticPatterns.add(
            ColorPattern(
                R.color.color_6,
                R.color.color_19,
                0,
                0,
                0
            )
        )
        staticPatterns.add(
            ColorPattern(
                R.color.color_50,
                R.color.color_17,
                0,
                0,
                0
            )
        )
        staticPatterns.add(
            ColorPattern(
                R.color.color_66,
                R.color.color_36,
                0,
                0,
                0
            )
        )
        staticPatterns.add(
            ColorPattern(
                R.color.color_11,
                R.color.color_41,
                0,
                0,
                0
            )
        )
        staticPatterns.add(
            ColorPattern(
                R.color.color_62,
                R.color.color_22,
                0,
                0,
                0
            )
        )
        // From here on, three slots are filled.
        staticPatterns.add(
            ColorPattern(
                R.color.color_23,
                R.color.color_6,
                R.color.color_62,
                0,
                0
            )
        )
        staticPatterns.add(
            ColorPattern(
                R.color.color_50,
                R.color.color_11,
                R.color.color_19,
                0,
                0
            )
        )
        staticPatterns.add(
            ColorPattern(
                R.color.color_11,
                R.color.color_62,
                R.color.color_66,
                0,
                0
            )
        )
        staticPatterns.add(
            ColorPattern(
                R.color.color_36,
                R.color.color_50,
                R.color.color_6,
                0,
                0
            )
        )
        staticPatterns.add(
            ColorPattern(
                R.color.color_41,
                R.color.color_6,
                R.color.color_23,
                0,
                0
            )
        )
        // From here on, four slots are filled.
        staticPatterns.add(
            ColorPattern(
                R.color.color_62,
                R.color.color_23,
                R.color.color_50,
                R.color.color_36,
                0
            )
        )
        staticPatterns.add(
            ColorPattern(
                R.color.color_62,
                R.color.color_10,
                R.color.color_18,
                R.color.color_50,
                0
            )
        )
        staticPatterns.add(
            ColorPattern(
                R.color.color_18,
                R.color.color_66,
                R.color.color_50,
                R.color.color_41,
                0
            )
        )
        staticPatterns.add(
            ColorPattern(
                R.color.color_50,
                R.color.color_11,
                R.color.color_18,
                R.color.color_62,
                0
            )
        )
        staticPatterns.add(
            ColorPattern(
                R.color.color_6,
                R.color.color_2,
                R.color.color_50,
                R.color.color_28,
                0
            )
        )
        // From here on, all five slots are filled.
        staticPatterns.add(
            ColorPattern(
                R.color.color_50,
                R.color.color_6,
                R.color.color_62,
                R.color.color_23,
                R.color.color_18
            )
        )
        staticPatterns.add(
            ColorPattern(
                R.color.color_28,
                R.color.color_66,
                R.color.color_11,
                R.color.color_50,
                R.color.color_2
            )
        )
        staticPatterns.add(
            ColorPattern(
                R.color.color_6,
                R.color.color_62,
                R.color.color_2,
                R.color.color_18,
                R.color.color_28
            )
        )
        staticPatterns.add(
            ColorPattern(
                R.color.color_36,
                R.color.color_2,
                R.color.color_18,
                R.color.color_50,
                R.color.color_6
            )
        )
        staticPatterns.add(
            ColorPattern(
                R.color.color_50,
                R.color.color_11,
                R.color.color_2,
                R.color.color_23,
                R.color.color_66
            )
        )
    }

    /**
     * Switches to the custom pattern editor and marks the chosen slot. It loads that slot's color
     * into the bars only when the slot is filled. An empty slot 3, 4 or 5 shows the "selected"
     * placeholder instead. Every other empty slot among 3..5 is marked "not selected".
     */
    private fun selectColorSlot(view: AppCompatImageView?) {
        // Selecting a slot turns the pattern on for the saved model even before Apply is tapped.
        colorPatternEnabled = true
        findViewById<AppCompatTextView?>(R.id.tvPattern)?.setBackgroundResource(R.drawable.ic_color_pattern_un_select_bg)
        // Both branches set the same white and differ only in the resource call used.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            findViewById<AppCompatTextView?>(R.id.tvPattern)?.setTextColor(
                ContextCompat.getColor(
                    this,
                    R.color.white
                )
            )
        } else {
            findViewById<AppCompatTextView?>(R.id.tvPattern)?.setTextColor(
                this.resources.getColor(
                    R.color.white
                )
            )
        }
        findViewById<ConstraintLayout?>(R.id.clCustomColorPattern)?.visibility = View.VISIBLE
        findViewById<ConstraintLayout?>(R.id.clStaticColorPattern)?.visibility = View.GONE
        // Clears every slot marker before marking the chosen one.
        findViewById<AppCompatImageView?>(R.id.ivSelectColor1)
            ?.setBackgroundResource(R.drawable.ic_align_transparent)
        findViewById<AppCompatImageView?>(R.id.ivSelectColor2)
            ?.setBackgroundResource(R.drawable.ic_align_transparent)
        findViewById<AppCompatImageView>(R.id.ivSelectColor3)!!
            .setBackgroundResource(R.drawable.ic_align_transparent)
        findViewById<AppCompatImageView?>(R.id.ivSelectColor4)
            ?.setBackgroundResource(R.drawable.ic_align_transparent)
        findViewById<AppCompatImageView?>(R.id.ivSelectColor5)
            ?.setBackgroundResource(R.drawable.ic_align_transparent)
        // Slots 1 and 2 have no filled flag, so their colors always load into the pattern bars.
        val slot = selectedSlot
        if (slot == 1 || slot == 2) {
            if (selectedSlot == 1) {
                syncPatternColorControls(color1)
            } else {
                syncPatternColorControls(color2)
            }
            view?.setBackgroundResource(R.drawable.ic_selec_color_pattern)
            if (!color3Set) {
                findViewById<AppCompatImageView?>(R.id.ivSelectColor3)?.setBackgroundResource(
                    R.drawable.ic_color_not_selected
                )
            }
            if (!color4Set) {
                findViewById<AppCompatImageView?>(R.id.ivSelectColor4)?.setBackgroundResource(
                    R.drawable.ic_color_not_selected
                )
            }
            if (!color5Set) {
                findViewById<AppCompatImageView?>(R.id.ivSelectColor5)?.setBackgroundResource(
                    R.drawable.ic_color_not_selected
                )
            }
        }
        // For slots 3..5, an empty slot leaves the bars at their previous values, and the next
        // dialed or picked color is written into it.
        if (selectedSlot == 3) {
            if (color3Set) {
                view?.setBackgroundResource(R.drawable.ic_selec_color_pattern)
                syncPatternColorControls(color3)
            } else {
                view?.setBackgroundResource(R.drawable.ic_color_selected)
            }
            if (!color4Set) {
                findViewById<AppCompatImageView?>(R.id.ivSelectColor4)?.setBackgroundResource(
                    R.drawable.ic_color_not_selected
                )
            }
            if (!color5Set) {
                findViewById<AppCompatImageView?>(R.id.ivSelectColor5)?.setBackgroundResource(
                    R.drawable.ic_color_not_selected
                )
            }
        }
        if (selectedSlot == 4) {
            if (color4Set) {
                view?.setBackgroundResource(R.drawable.ic_selec_color_pattern)
                syncPatternColorControls(color4)
            } else {
                view?.setBackgroundResource(R.drawable.ic_color_selected)
            }
            if (!color3Set) {
                findViewById<AppCompatImageView?>(R.id.ivSelectColor3)?.setBackgroundResource(
                    R.drawable.ic_color_not_selected
                )
            }
            if (!color5Set) {
                findViewById<AppCompatImageView?>(R.id.ivSelectColor5)?.setBackgroundResource(
                    R.drawable.ic_color_not_selected
                )
            }
        }
        if (selectedSlot == 5) {
            if (color5Set) {
                view?.setBackgroundResource(R.drawable.ic_selec_color_pattern)
                syncPatternColorControls(color5)
            } else {
                view?.setBackgroundResource(R.drawable.ic_color_selected)
            }
            if (!color4Set) {
                findViewById<AppCompatImageView?>(R.id.ivSelectColor4)?.setBackgroundResource(
                    R.drawable.ic_color_not_selected
                )
            }
            if (!color3Set) {
                findViewById<AppCompatImageView?>(R.id.ivSelectColor3)?.setBackgroundResource(
                    R.drawable.ic_color_not_selected
                )
            }
        }
    }

    private fun bindSeekBars() {
        // All bars share onProgressChanged, which switches on the bar id. This must run after
        // previewView exists, because the handler draws into it.
        findViewById<AppCompatSeekBar?>(R.id.sbRedColor)?.setOnSeekBarChangeListener(this)
        findViewById<AppCompatSeekBar?>(R.id.sbGreenColor)?.setOnSeekBarChangeListener(this)
        findViewById<AppCompatSeekBar?>(R.id.sbBlueColor)?.setOnSeekBarChangeListener(this)
        findViewById<AppCompatSeekBar?>(R.id.sbAlphaColor)?.setOnSeekBarChangeListener(this)
        findViewById<AppCompatSeekBar?>(R.id.sbTextSize)?.setOnSeekBarChangeListener(this)
        findViewById<AppCompatSeekBar?>(R.id.sbRotateText)?.setOnSeekBarChangeListener(this)
        findViewById<AppCompatSeekBar?>(R.id.sbStrokeWidth)?.setOnSeekBarChangeListener(this)
        findViewById<AppCompatSeekBar?>(R.id.sbAlphaStroke)?.setOnSeekBarChangeListener(this)
        findViewById<AppCompatSeekBar?>(R.id.sbAlphaShadow)?.setOnSeekBarChangeListener(this)
        findViewById<AppCompatSeekBar?>(R.id.sbShadowRadiusX)?.setOnSeekBarChangeListener(this)
        findViewById<AppCompatSeekBar?>(R.id.sbShadowRadiusY)?.setOnSeekBarChangeListener(this)
        findViewById<AppCompatSeekBar?>(R.id.sbShadowRadius)?.setOnSeekBarChangeListener(this)
        findViewById<AppCompatSeekBar?>(R.id.sbSpacing)?.setOnSeekBarChangeListener(this)
        findViewById<AppCompatSeekBar?>(R.id.sbCurving)?.setOnSeekBarChangeListener(this)
        findViewById<AppCompatSeekBar?>(R.id.sb3DText)?.setOnSeekBarChangeListener(this)
        findViewById<AppCompatSeekBar?>(R.id.sbRedColorPattern)?.setOnSeekBarChangeListener(this)
        findViewById<AppCompatSeekBar?>(R.id.sbGreenColorPattern)?.setOnSeekBarChangeListener(
            this
        )
        findViewById<AppCompatSeekBar?>(R.id.sbBlueColorPattern)?.setOnSeekBarChangeListener(this)
        findViewById<AppCompatSeekBar?>(R.id.sbAlphaColorPattern)?.setOnSeekBarChangeListener(
            this
        )
    }

    private fun syncPatternColorControls(color: Int) {
        // Loads a color into the pattern bars, labels and activeColor without writing any slot.
        // onPatternColorSelected follows it with applyColorToSlot, while selectColorSlot only
        // shows the slot's color.
        patternRed = Color.red(color)
        patternGreen = Color.green(color)
        patternBlue = Color.blue(color)
        patternAlpha = Color.alpha(color)
        // Progress set from code arrives with fromUser false, which the pattern bars ignore, so no
        // slot is rewritten here.
        findViewById<AppCompatSeekBar>(R.id.sbRedColorPattern)!!.setProgress(patternRed)
        findViewById<AppCompatSeekBar>(R.id.sbGreenColorPattern)!!.setProgress(patternGreen)
        findViewById<AppCompatSeekBar>(R.id.sbBlueColorPattern)!!.setProgress(patternBlue)
        findViewById<AppCompatSeekBar>(R.id.sbAlphaColorPattern)!!.setProgress(patternAlpha)
        findViewById<AppCompatTextView>(R.id.tvRedColorPattern)!!.text =
            patternRed.toString()
        findViewById<AppCompatTextView>(R.id.tvGreenColorPattern)!!.text =
            patternGreen.toString()
        findViewById<AppCompatTextView>(R.id.tvBlueColorPattern)!!.text =
            patternBlue.toString()
        findViewById<AppCompatTextView>(R.id.tvAlphaColorPattern)!!.text =
            getString(R.string.alpha) + "  " + patternAlpha
        activeColor =
            toArgbColor(
                patternAlpha.toFloat(),
                patternRed.toFloat(),
                patternGreen.toFloat(),
                patternBlue.toFloat()
            )
    }

    private fun selectAlignButton(view: AppCompatImageView?) {
        // Resets all three align buttons, then highlights the given one. A null view leaves none
        // highlighted.
        findViewById<AppCompatImageView?>(R.id.ivTextRightAlign)?.setBackgroundResource(R.drawable.ic_align_transparent)
        findViewById<AppCompatImageView?>(R.id.ivTextLeftAlign)?.setBackgroundResource(R.drawable.ic_align_transparent)
        findViewById<AppCompatImageView?>(R.id.ivTextCenterAlign)?.setBackgroundResource(R.drawable.ic_align_transparent)
        view?.setBackgroundResource(R.drawable.ic_align_select)
    }

    private fun showPanel(layout: ConstraintLayout) {
        // Hides all ten option panels, then shows the given one. Exactly one is visible when the
        // argument is one of these ten.
        findViewById<ConstraintLayout?>(R.id.clColor)?.visibility = View.GONE
        findViewById<ConstraintLayout?>(R.id.clFont)?.visibility = View.GONE
        findViewById<ConstraintLayout?>(R.id.clTextAlign)?.visibility = View.GONE
        findViewById<ConstraintLayout?>(R.id.clStroke)?.visibility = View.GONE
        findViewById<ConstraintLayout?>(R.id.clShadow)?.visibility = View.GONE
        findViewById<ConstraintLayout?>(R.id.clSpacing)?.visibility = View.GONE
        findViewById<ConstraintLayout?>(R.id.clCurving)?.visibility = View.GONE
        findViewById<ConstraintLayout?>(R.id.clBlend)?.visibility = View.GONE
        findViewById<ConstraintLayout?>(R.id.cl3DText)?.visibility = View.GONE
        findViewById<ConstraintLayout?>(R.id.clColorPattern)?.visibility = View.GONE
        layout.visibility = View.VISIBLE
    }

    private fun replayVideo() {
        // Called when playback ends. It rewinds to the start, prepares again and plays, which
        // makes the video loop.
        player?.seekTo(0)
        player?.pause()
        player?.prepare()
        player?.play()
    }

    private fun showTextInputDialog() {
        // Opens the text dialog prefilled with the current text.
        dialogTextSticker(
            this,
            text,
            object : RenameDialogListener {
                override fun onCancel() {
                    // Leaving the dialog before any text was confirmed, as on a new sticker,
                    // closes the screen through onBackPressed.
                    if (text.isEmpty()) {
                        onBackPressed()
                    }
                }

                override fun onRenameConfirmed(text: String, dialog: Dialog, editText: AppCompatEditText) {
                    // The parameter shadows the field, so the field is reached through
                    // this@AddTextActivity.
                    this@AddTextActivity.text = text
                    previewView.setTextMessage(this@AddTextActivity.text)
                }
            }
        )
    }

    private fun saveColorPattern() {
        colorPatternEnabled = true
        // The first argument is 0, followed by the five current slot colors as ARGB, with 0 for
        // empty slots. The insert runs on the calling thread, and these values later return
        // through onCustomPatternSelected.
        val pattern = TblColorPattern(0, color1, color2, color3, color4, color5)
        database!!.textOnVideoAppDao().insertColorPattern(pattern)
    }

    private fun updateTextColor() {
        // Rebuilds the color from the channel fields after one of the text bars moved. The bars
        // already show their values, so only the labels and preview are updated.
        textColor = toArgbColor(
            textAlpha.toFloat(),
            textRed.toFloat(),
            textGreen.toFloat(),
            textBlue.toFloat()
        )
        findViewById<AppCompatTextView>(R.id.tvRedColor)!!.text = textRed.toString()
        findViewById<AppCompatTextView>(R.id.tvGreenColor)!!.text = textGreen.toString()
        findViewById<AppCompatTextView>(R.id.tvBlueColor)!!.text = textBlue.toString()
        findViewById<AppCompatTextView>(R.id.tvAlphaColor)!!.text =
            getString(R.string.alpha) + "  " + textAlpha
        previewView.setTextColorValue(textColor)
    }

    private fun updatePatternColor() {
        // Works like updateTextColor for the pattern bars, then writes the result into the
        // selected slot, so dialing a bar recolors that slot live.
        activeColor = toArgbColor(
            patternAlpha.toFloat(),
            patternRed.toFloat(),
            patternGreen.toFloat(),
            patternBlue.toFloat()
        )
        findViewById<AppCompatTextView>(R.id.tvRedColorPattern)!!.text =
            patternRed.toString()
        findViewById<AppCompatTextView>(R.id.tvGreenColorPattern)!!.text =
            patternGreen.toString()
        findViewById<AppCompatTextView>(R.id.tvBlueColorPattern)!!.text =
            patternBlue.toString()
        findViewById<AppCompatTextView>(R.id.tvAlphaColorPattern)!!.text =
            getString(R.string.alpha) + "  " + patternAlpha
        applyColorToSlot(activeColor)
    }

    private fun setupThreeDList() {
        // Each color list is built from IntentKeys.colorResIds() and reports a position. The
        // callbacks resolve that position against the same array, so the two must stay in step.
        val adapter = ColorPickerAdapter(
            this,
            IntentKeys.colorResIds(),
            this
        )
        findViewById<CustomRecyclerView?>(R.id.rv3DText)!!.adapter = adapter
    }

    private fun setupBlendList() {
        // buildBlendModes also stores the list in blendModes, so this must run before edit mode
        // looks up the saved blend.
        blendAdapter =
            BlendModeAdapter(
                this,
                buildBlendModes(),
                this
            )
        findViewById<CustomRecyclerView?>(R.id.rvBlend)!!.adapter = blendAdapter
    }

    private fun setupColorList() {
        // Text color list. Picks arrive in onTextColorSelected.
        val adapter = ColorCircleAdapter(
            this,
            IntentKeys.colorResIds(),
            this
        )
        findViewById<CustomRecyclerView?>(R.id.rvColor)!!.adapter = adapter
    }

    private fun applyColorPattern(
        res1: Int,
        res2: Int,
        res3: Int,
        res4: Int,
        res5: Int,
        fromStatic: Boolean
    ) {
        // Arguments arrive as color resource IDs or as ARGB values. When not editing, or when
        // fromStatic is true, each value goes through ContextCompat.getColor. If a value is not a
        // color resource, getColor throws and the empty catch keeps the value as an ARGB color, so
        // list resource IDs and saved ARGB colors share this path. When editing with fromStatic
        // false, the slot fields already hold the model's colors and are kept.
        var colorValue1 = res1
        var colorValue2 = res2
        var colorValue3 = res3
        var colorValue4 = res4
        var colorValue5 = res5
        if (!isEditMode) {
            try {
                colorValue1 = ContextCompat.getColor(this, colorValue1)
            } catch (e: Exception) {
            }
            color1 = colorValue1
        } else if (fromStatic) {
            try {
                colorValue1 = ContextCompat.getColor(this, colorValue1)
            } catch (e: Exception) {
            }
            color1 = colorValue1
        }
        // Slots 1 and 2 are always filled. Slot 1 becomes the selected slot and gets the marker.
        findViewById<AppCompatImageView?>(R.id.ivColor1)!!.setBackgroundColor(color1)
        findViewById<AppCompatImageView?>(R.id.ivSelectColor1)!!
            .setBackgroundResource(R.drawable.ic_selec_color_pattern)
        selectedSlot = 1
        // Appends in slot order, so the caller must have cleared colorSlots first, or the old
        // colors stay in front.
        colorSlots.add(color1)
        if (!isEditMode) {
            try {
                colorValue2 = ContextCompat.getColor(this, colorValue2)
            } catch (e: Exception) {
            }
            color2 = colorValue2
        } else if (fromStatic) {
            try {
                colorValue2 = ContextCompat.getColor(this, colorValue2)
            } catch (e: Exception) {
            }
            color2 = colorValue2
        }
        findViewById<AppCompatImageView?>(R.id.ivColor2)!!.setBackgroundColor(color2)
        colorSlots.add(color2)
        // A 0 marks slot 3 as empty, which clears its flag and field and shows the not-selected
        // marker. The check uses the raw argument, so an ARGB color of exactly 0 also counts as
        // empty.
        if (colorValue3 == 0) {
            color3Set = false
            color3 = 0
            findViewById<AppCompatImageView?>(R.id.ivColor3)!!
                .setBackgroundResource(R.drawable.ic_align_transparent)
            findViewById<AppCompatImageView?>(R.id.ivSelectColor3)!!
                .setBackgroundResource(R.drawable.ic_color_not_selected)
        } else {
            if (!isEditMode) {
                try {
                    colorValue3 = ContextCompat.getColor(this, colorValue3)
                } catch (e: Exception) {
                }
                color3 = colorValue3
            } else if (fromStatic) {
                try {
                    colorValue3 = ContextCompat.getColor(this, colorValue3)
                } catch (e: Exception) {
                }
                color3 = colorValue3
            }
            findViewById<AppCompatImageView?>(R.id.ivColor3)!!.setBackgroundColor(color3)
            colorSlots.add(color3)
            color3Set = true
            findViewById<AppCompatImageView?>(R.id.ivSelectColor3)!!
                .setBackgroundResource(R.drawable.ic_align_transparent)
        }
        // Example: static (color_23, color_6, color_62, 0, 0) leaves three colors in colorSlots,
        // color3Set true, and slots 4 and 5 empty.
        if (colorValue4 == 0) {
            color4Set = false
            color4 = 0
            findViewById<AppCompatImageView?>(R.id.ivColor4)!!
                .setBackgroundResource(R.drawable.ic_align_transparent)
            findViewById<AppCompatImageView?>(R.id.ivSelectColor4)!!
                .setBackgroundResource(R.drawable.ic_color_not_selected)
        } else {
            if (!isEditMode) {
                try {
                    colorValue4 = ContextCompat.getColor(this, colorValue4)
                } catch (e: Exception) {
                }
                color4 = colorValue4
            } else if (fromStatic) {
                try {
                    colorValue4 = ContextCompat.getColor(this, colorValue4)
                } catch (e: Exception) {
                }
                color4 = colorValue4
            }
            color4Set = true
            findViewById<AppCompatImageView?>(R.id.ivColor4)!!.setBackgroundColor(color4)
            colorSlots.add(color4)
            findViewById<AppCompatImageView?>(R.id.ivSelectColor4)!!
                .setBackgroundResource(R.drawable.ic_align_transparent)
        }
        if (colorValue5 == 0) {
            color5Set = false
            color5 = 0
            findViewById<AppCompatImageView?>(R.id.ivColor5)!!
                .setBackgroundResource(R.drawable.ic_align_transparent)
            findViewById<AppCompatImageView?>(R.id.ivSelectColor5)!!
                .setBackgroundResource(R.drawable.ic_color_not_selected)
        } else {
            color5Set = true
            if (!isEditMode) {
                try {
                    colorValue5 = ContextCompat.getColor(this, colorValue5)
                } catch (e: Exception) {
                }
                color5 = colorValue5
            } else if (fromStatic) {
                try {
                    colorValue5 = ContextCompat.getColor(this, colorValue5)
                } catch (e: Exception) {
                }
                color5 = colorValue5
            }
            findViewById<AppCompatImageView?>(R.id.ivColor5)!!.setBackgroundColor(color5)
            colorSlots.add(color5)
            findViewById<AppCompatImageView?>(R.id.ivSelectColor5)!!
                .setBackgroundResource(R.drawable.ic_align_transparent)
        }
        // The preview receives only the colors of the filled slots, in slot order.
        previewView.setPatternColors(colorSlots)
    }

    private fun setupColorPatternList() {
        // Swatch list for the pattern editor. Picks go to onPatternColorSelected and then into the
        // selected slot.
        val adapter = ColorSwatchAdapter(
            this,
            IntentKeys.colorResIds(),
            this
        )
        findViewById<CustomRecyclerView?>(R.id.rvColorPattern)!!.adapter = adapter
    }

    private fun setupMyPatternList() {
        // Reads all saved patterns on the calling thread. The cast needs the DAO to return an
        // ArrayList at runtime, or it throws ClassCastException.
        val list = database!!.textOnVideoAppDao().getAllColorPattern()
        customPatterns = list as ArrayList<TblColorPattern>
        myPatternAdapter =
            ColorPatternAdapter(
                this,
                customPatterns,
                this
            )
        findViewById<CustomRecyclerView?>(R.id.rvMyColorPattern)!!.adapter =
            myPatternAdapter
    }

    private fun setupFontList() {
        val assets = getAssets()
        // fontNames must already be set by init. The adapter gets these names along with the asset
        // manager.
        val fonts = fontNames!!
        fontAdapter =
            FontTypefaceAdapter(
                this,
                assets,
                fonts,
                this
            )
        findViewById<CustomRecyclerView?>(R.id.rvFont)!!.adapter = fontAdapter
    }

    /**
     * Writes the picked color into the selected slot and keeps colorSlots in slot order: list
     * index i always holds slot i+1. The old entry at that index is removed first, then the new
     * one is inserted at the same index. For example, with [A, B, C] and slot 3 selected, picking
     * D removes C and gives [A, B, D]. The insert at index slot-1 needs every earlier slot to
     * already be in the list, which the click guards on ivColor4 and ivColor5 enforce, and a newly
     * applied pattern selects slot 1 again.
     */
    private fun applyColorToSlot(color: Int) {
        Logger.log(logTag, "selected color : $color")
        val slot = selectedSlot
        // Slots 1 and 2 change only their field and swatch. Slots 3..5 also set their filled flag
        // and show the selected marker.
        if (slot != 1) {
            if (slot != 2) {
                if (slot != 3) {
                    if (slot != 4) {
                        if (slot == 5) {
                            // The old entry is removed only when slot 5 is already listed, so a
                            // first fill inserts and a refill replaces.
                            if (colorSlots.size > 4) {
                                colorSlots.removeAt(4)
                            }
                            color5 = color
                            color5Set = true
                            findViewById<AppCompatImageView?>(R.id.ivColor5)!!
                                .setBackgroundColor(color)
                            findViewById<AppCompatImageView?>(R.id.ivSelectColor5)!!
                                .setBackgroundResource(R.drawable.ic_selec_color_pattern)
                            colorSlots.add(4, color5)
                        }
                    } else {
                        if (colorSlots.size > 3) {
                            colorSlots.removeAt(3)
                        }
                        color4 = color
                        color4Set = true
                        findViewById<AppCompatImageView?>(R.id.ivColor4)!!
                            .setBackgroundColor(color)
                        findViewById<AppCompatImageView?>(R.id.ivSelectColor4)!!
                            .setBackgroundResource(R.drawable.ic_selec_color_pattern)
                        colorSlots.add(3, color4)
                    }
                } else {
                    // Logs the list before and after replacing slot 3.
                    for (slotColor in colorSlots) {
                        Logger.log(logTag, "list color : $slotColor")
                    }
                    if (colorSlots.size > 2) {
                        Logger.log(logTag, "remove color : " + colorSlots[2])
                        colorSlots.removeAt(2)
                    }
                    color3 = color
                    color3Set = true
                    findViewById<AppCompatImageView?>(R.id.ivColor3)!!
                        .setBackgroundColor(color)
                    findViewById<AppCompatImageView?>(R.id.ivSelectColor3)!!
                        .setBackgroundResource(R.drawable.ic_selec_color_pattern)
                    Logger.log(logTag, "add color : $color3")
                    colorSlots.add(2, color3)
                    for (slotColor in colorSlots) {
                        Logger.log(logTag, "final list color : $slotColor")
                    }
                }
            } else {
                if (colorSlots.size > 1) {
                    colorSlots.removeAt(1)
                }
                color2 = color
                findViewById<AppCompatImageView?>(R.id.ivColor2)!!
                    .setBackgroundColor(color)
                colorSlots.add(1, color2)
            }
        } else {
            // Slot 1 lives at index 0. An empty list means there is nothing to replace.
            if (colorSlots.isNotEmpty()) {
                colorSlots.removeAt(0)
            }
            color1 = color
            findViewById<AppCompatImageView?>(R.id.ivColor1)!!
                .setBackgroundColor(color)
            colorSlots.add(0, color1)
        }
        previewView.setPatternColors(colorSlots)
    }

    private fun setupShadowList() {
        // Shadow color list. Picks arrive in onShadowColorSelected.
        val adapter = ColorListAdapter(
            this,
            IntentKeys.colorResIds(),
            this
        )
        findViewById<CustomRecyclerView?>(R.id.rvShadowColor)!!.adapter = adapter
    }

    private fun syncPatternSeekBars(color: Int) {
        // Sets both the pattern bars and the text bars to one color and writes its channels into
        // the text channel fields. In edit mode, init follows it with syncTextColorControls.
        textRed = Color.red(color)
        textGreen = Color.green(color)
        textBlue = Color.blue(color)
        textAlpha = Color.alpha(color)
        findViewById<AppCompatSeekBar>(R.id.sbRedColorPattern)!!.setProgress(textRed)
        findViewById<AppCompatSeekBar>(R.id.sbGreenColorPattern)!!.setProgress(textGreen)
        findViewById<AppCompatSeekBar>(R.id.sbBlueColorPattern)!!.setProgress(textBlue)
        findViewById<AppCompatSeekBar>(R.id.sbAlphaColorPattern)!!.setProgress(textAlpha)
        findViewById<AppCompatTextView>(R.id.tvRedColorPattern)!!.text =
            findViewById<AppCompatSeekBar>(R.id.sbRedColorPattern)!!.progress.toString()
        findViewById<AppCompatTextView>(R.id.tvGreenColorPattern)!!.text =
            findViewById<AppCompatSeekBar>(R.id.sbGreenColorPattern)!!.progress.toString()
        findViewById<AppCompatTextView>(R.id.tvBlueColorPattern)!!.text =
            findViewById<AppCompatSeekBar>(R.id.sbBlueColorPattern)!!.progress.toString()
        findViewById<AppCompatTextView>(R.id.tvAlphaColorPattern)!!.text =
            (getString(R.string.alpha) + "  " + findViewById<AppCompatSeekBar>(
                R.id.sbAlphaColorPattern
            )!!.progress)
        findViewById<AppCompatSeekBar>(R.id.sbRedColor)!!.setProgress(textRed)
        findViewById<AppCompatSeekBar>(R.id.sbGreenColor)!!.setProgress(textGreen)
        findViewById<AppCompatSeekBar>(R.id.sbBlueColor)!!.setProgress(textBlue)
        findViewById<AppCompatSeekBar>(R.id.sbAlphaColor)!!.setProgress(textAlpha)
        findViewById<AppCompatTextView>(R.id.tvRedColor)!!.text = textRed.toString()
        findViewById<AppCompatTextView>(R.id.tvGreenColor)!!.text = textGreen.toString()
        findViewById<AppCompatTextView>(R.id.tvBlueColor)!!.text = textBlue.toString()
        findViewById<AppCompatTextView>(R.id.tvAlphaColor)!!.text =
            getString(R.string.alpha) + "  " + textAlpha
    }

    private fun setupStaticPatternList() {
        // Builds the static list before the adapter takes it. The adapter and
        // onStaticPatternSelected share this same list instance.
        buildStaticPatterns()
        val adapter = StaticColorPatternAdapter(
            this,
            staticPatterns,
            this
        )
        findViewById<CustomRecyclerView?>(R.id.rvStaticColorPattern)!!.adapter = adapter
    }

    private fun init() {
        // Order matters. Click targets come first, then readIntentExtras sets isEditMode and
        // starts the player. The database and fontNames are ready before the lists that use them.
        // The preview exists before the seek bars are bound and before any value is restored.
        bindClickListeners()
        readIntentExtras()
        database = ColorPatternDatabase.getInstance(this)
        val assets = getAssets()
        fontNames = listFontFiles(assets)
        setupColorList()
        setupStrokeList()
        setupShadowList()
        setupThreeDList()
        setupColorPatternList()
        setupStaticPatternList()
        setupMyPatternList()
        setupAllStyleList()
        setupFontList()
        setupBlendList()
        // Added to rlTextPreview. renderPreview later draws this view for the saved image.
        previewView = PreviewTextView(this)
        findViewById<RelativeLayout?>(R.id.rlTextPreview)!!.addView(previewView)
        bindSeekBars()
        showPanel(findViewById<ConstraintLayout?>(R.id.clColor)!!)
        // Pattern bars start at 0, alpha included.
        resetPatternControls()
        val button = findViewById<SwitchCompat?>(R.id.swEnable3D)
        // The switch only mirrors its state into the preview and is3dEnabled. Setting isChecked
        // from code below also passes through this listener when the state changes.
        button?.setOnCheckedChangeListener { _: CompoundButton?, isChecked: Boolean ->
            previewView.setText3dEnable(isChecked)
            is3dEnabled = isChecked
        }
        if (isEditMode) {
            val model =
                intent.getSerializableExtra(IntentKeys.textModelKey()) as TextModel
            text = model.text
            previewView.setTextMessage(text)
            textColor = model.textColor
            previewView.setTextColorValue(textColor)
            // Each bar is set from the model and read back before use, so a model value outside
            // the bar's range reaches the preview clamped.
            findViewById<AppCompatSeekBar?>(R.id.sbTextSize)?.setProgress(model.textSize - 30)
            val textSize = findViewById<AppCompatSeekBar?>(R.id.sbTextSize)!!.progress
            // Example: a saved size of 120 puts the bar at 90 and the preview at 120.
            previewView.setTextSizeValue(textSize.toFloat() + 30)
            fontStyle = model.fontStyle
            val typeface = Typeface.createFromAsset(
                getAssets(),
                "fonts/regular" + File.separator + fontStyle
            )
            previewView.setTextTypeface(typeface)
            strokeColor = model.strokeColor
            previewView.setStrokeColorValue(strokeColor)
            findViewById<AppCompatSeekBar?>(R.id.sbStrokeWidth)?.setProgress(model.strokeWidth)
            findViewById<AppCompatTextView?>(R.id.tvStrokeWidth)!!.text =
                (getString(R.string.width) + "  " + findViewById<AppCompatSeekBar?>(
                    R.id.sbStrokeWidth
                )?.progress)
            // The border is switched on only for a positive width, but the width is passed to the
            // preview either way.
            if (model.strokeWidth > 0) {
                previewView.setTextBorderEnable(true)
            }
            val strokeWidth = findViewById<AppCompatSeekBar?>(R.id.sbStrokeWidth)!!.progress
            previewView.setTextBorderValue(strokeWidth)
            shadowColor = model.shadowColor
            previewView.setShadowColorValue(shadowColor)
            findViewById<AppCompatSeekBar?>(R.id.sbShadowRadius)?.setProgress(model.shadowRadius)
            val shadowRadius = findViewById<AppCompatSeekBar?>(R.id.sbShadowRadius)!!.progress
            previewView.setShadowRadius(shadowRadius)
            findViewById<AppCompatSeekBar?>(R.id.sbShadowRadiusX)?.setProgress(model.shadowX)
            val shadowX = findViewById<AppCompatSeekBar?>(R.id.sbShadowRadiusX)!!.progress
            previewView.setDxValue(shadowX)
            findViewById<AppCompatSeekBar?>(R.id.sbShadowRadiusY)?.setProgress(model.shadowY)
            val shadowY = findViewById<AppCompatSeekBar?>(R.id.sbShadowRadiusY)!!.progress
            previewView.setDyValue(shadowY)
            // A spacing of 0.25 puts the bar at 25. The preview gets the unrounded model value.
            findViewById<AppCompatSeekBar?>(R.id.sbSpacing)?.setProgress((model.textSpace * 100).toInt())
            previewView.setTextSpaceValue(model.textSpace)
            findViewById<AppCompatSeekBar?>(R.id.sbCurving)?.setProgress(model.textCurving)
            val curving = findViewById<AppCompatSeekBar?>(R.id.sbCurving)!!.progress
            // Subtracts 360 as the bar handler does, so progress 400 gives 40. Unlike the handler,
            // values within 14 of 360 are passed on as well.
            previewView.setCurvText(curving - 360)
            val blend = model.textBlend
            blendMode = blend
            // A null blend leaves both the preview and the blend list selection untouched.
            if (blend != null) {
                previewView.setTextBlend(blend)
                // findBlendIndex needs blendModes, which setupBlendList filled above.
                val index = findBlendIndex(blend)
                blendAdapter!!.selectPosition(index)
            }
            findViewById<SwitchCompat?>(R.id.swEnable3D)?.isChecked = model.is3dTextEnable
            is3dEnabled = model.is3dTextEnable
            previewView.setText3dEnable(model.is3dTextEnable)
            previewView.setText3dColorValue(model.text3DColor)
            color3d = model.text3DColor
            // sb3DText is not filtered by fromUser, so this change also reaches onProgressChanged
            // and sets depth3d.
            findViewById<AppCompatSeekBar?>(R.id.sb3DText)?.setProgress(model.text3dDepth)
            previewView.setText3dValue(model.text3dDepth)
            fontPosition = model.fontSelectPosition
            fontAdapter!!.selectPosition(fontPosition)
            colorPatternEnabled = model.isColorPatternEnable
            color1 = model.color1
            color2 = model.color2
            color3 = model.color3
            color4 = model.color4
            color5 = model.color5
            // With the pattern on, applyColorPattern rebuilds colorSlots from the five model
            // colors. fromStatic false keeps them as stored ARGB.
            if (colorPatternEnabled) {
                colorSlots.clear()
                previewView.setColorPatternEnable(true)
                previewView.setPatternColors(colorSlots)
                applyColorPattern(color1, color2, color3, color4, color5, false)
            } else {
                // With the pattern off, only slots 1 and 2 are listed, as for a new sticker.
                colorSlots.add(color1)
                colorSlots.add(color2)
                previewView.setPatternColors(colorSlots)
            }
            syncPatternSeekBars(color1)
            // Runs after syncPatternSeekBars, so the text bars and text channel fields end up
            // holding textColor.
            syncTextColorControls(textColor)
        } else {
            // New sticker: asks for text right away. Cancelling with no text closes the screen.
            showTextInputDialog()
            // Bar 90 stands for size 120 under the +30 rule that saveText uses.
            findViewById<AppCompatSeekBar?>(R.id.sbTextSize)?.setProgress(90)
            // The preview shows defaultText while text stays empty.
            previewView.setTextMessage(defaultText)
            val fontAssets = getAssets()
            val separator = File.separator
            val fonts = fontNames!!
            // Uses the first font file, so fontNames must not be empty. fontPosition stays 0 to
            // match it.
            val typeface = Typeface.createFromAsset(
                fontAssets,
                "fonts/regular" + separator + fonts[0]
            )
            previewView.setTextTypeface(typeface)
            val firstFonts = fontNames!!
            fontStyle = firstFonts[0]
            selectAlignButton(findViewById<AppCompatImageView?>(R.id.ivTextLeftAlign))
            previewView.setCustomTextAlign("alignLeft")
            // Text color, shadow and slot 1 start as color_6 and slot 2 as color_19, the same pair
            // as the first static pattern.
            textColor = ContextCompat.getColor(this, R.color.color_6)
            syncTextColorControls(textColor)
            shadowColor = ContextCompat.getColor(this, R.color.color_6)
            color1 = ContextCompat.getColor(this, R.color.color_6)
            color2 = ContextCompat.getColor(this, R.color.color_19)
            colorSlots.add(color1)
            colorSlots.add(color2)
            previewView.setPatternColors(colorSlots)
            previewView.setShadowColorValue(shadowColor)
            // Stroke width starts at 0 with both alpha bars full. The width label is set by hand
            // below, because bars set from code do not update their labels.
            findViewById<AppCompatSeekBar?>(R.id.sbStrokeWidth)?.setProgress(0)
            findViewById<AppCompatSeekBar?>(R.id.sbAlphaStroke)?.setProgress(255)
            findViewById<AppCompatSeekBar?>(R.id.sbAlphaShadow)?.setProgress(255)
            findViewById<SwitchCompat?>(R.id.swEnable3D)?.isChecked = is3dEnabled
            val s = getString(R.string.width) + "  0"
            findViewById<AppCompatTextView?>(R.id.tvStrokeWidth)!!.text = s
        }
        // Both branches end here. The shadow alpha label is read from its bar, and the stroke
        // alpha label shows the fixed 255 set above.
        findViewById<AppCompatTextView?>(R.id.tvAlphaShadow)!!.text =
            (getString(R.string.alpha) + "  " + findViewById<AppCompatSeekBar?>(
                R.id.sbAlphaShadow
            )?.progress)
        findViewById<AppCompatTextView?>(R.id.tvAlphaStroke)!!.text =
            getString(R.string.alpha) + "  255"
    }

    private fun setupStrokeList() {
        // Stroke color list. Picks arrive in onStrokeColorSelected.
        val adapter = StrokeColorAdapter(
            this,
            IntentKeys.colorResIds(),
            this
        )
        findViewById<CustomRecyclerView?>(R.id.rvStrokeColor)!!.adapter = adapter
    }

    private fun resetPatternControls() {
        // Each label is read back from its bar after the bar is set, so it shows exactly what the
        // bar holds.
        findViewById<AppCompatSeekBar>(R.id.sbRedColorPattern)!!.setProgress(0)
        findViewById<AppCompatSeekBar>(R.id.sbGreenColorPattern)!!.setProgress(0)
        findViewById<AppCompatSeekBar>(R.id.sbBlueColorPattern)!!.setProgress(0)
        findViewById<AppCompatSeekBar>(R.id.sbAlphaColorPattern)!!.setProgress(0)
        findViewById<AppCompatTextView>(R.id.tvRedColorPattern)!!.text =
            findViewById<AppCompatSeekBar>(R.id.sbRedColorPattern)!!.progress.toString()
        findViewById<AppCompatTextView>(R.id.tvGreenColorPattern)!!.text =
            findViewById<AppCompatSeekBar>(R.id.sbGreenColorPattern)!!.progress.toString()
        findViewById<AppCompatTextView>(R.id.tvBlueColorPattern)!!.text =
            findViewById<AppCompatSeekBar>(R.id.sbBlueColorPattern)!!.progress.toString()
        findViewById<AppCompatTextView>(R.id.tvAlphaColorPattern)!!.text =
            (getString(R.string.alpha) + "  " + findViewById<AppCompatSeekBar>(
                R.id.sbAlphaColorPattern
            )!!.progress)
    }

    private fun setupAllStyleList() {
        // Tab list for the style panels. Taps go to onStyleTabSelected.
        styleAdapter =
            TextStyleAdapter(
                this,
                this
            )
        findViewById<CustomRecyclerView?>(R.id.rvAllStyle)!!.adapter = styleAdapter
    }

    /**
     * Plays the video at videoPath in a loop. Reaching Player.STATE_ENDED restarts
     * playback from the start.
     */
    private fun initPlayer() {
        player =
            SimpleExoPlayer.Builder(this).build()
        findViewById<StyledPlayerView?>(R.id.exoplayerView)!!.setPlayer(player)
        val item = MediaItem.fromUri(Uri.parse(videoPath))
        player?.setMediaItem(item)
        player?.prepare()
        player?.play()
        // The listener is added after play starts and reacts only to the ended state.
        player?.addListener(object : Player.EventListener {
            override fun onPlaybackStateChanged(state: Int) {
                if (state == Player.STATE_ENDED) {
                    replayVideo()
                }
            }
        })
    }

    private fun resumePlayer() {
        // Called from every onResume, including the first one after onCreate, so playback
        // continues after onPause paused it.
        player?.prepare()
        player?.play()
    }

    override fun onTextColorSelected(position: Int) {
        // A plain color turns the pattern off in both the preview and the saved model.
        previewView.setColorPatternEnable(false)
        colorPatternEnabled = false
        // position indexes IntentKeys.colorResIds(), the array the color list was built from.
        textColor = ContextCompat.getColor(this, IntentKeys.colorResIds()[position])
        syncTextColorControls(textColor)
    }

    override fun onStyleTabSelected(position: Int) {
        // Tab 0 reopens the text dialog, and tabs 1..9 each show one panel. Other positions do
        // nothing, and the pattern panel is reached from tvColorPattern instead.
        when (position) {
            0 -> showTextInputDialog()
            1 -> showPanel(findViewById<ConstraintLayout?>(R.id.clColor)!!)
            2 -> showPanel(findViewById<ConstraintLayout?>(R.id.clTextAlign)!!)
            3 -> showPanel(findViewById<ConstraintLayout?>(R.id.clFont)!!)
            4 -> showPanel(findViewById<ConstraintLayout?>(R.id.clStroke)!!)
            5 -> showPanel(findViewById<ConstraintLayout?>(R.id.clShadow)!!)
            6 -> showPanel(findViewById<ConstraintLayout?>(R.id.clSpacing)!!)
            7 -> showPanel(findViewById<ConstraintLayout?>(R.id.clCurving)!!)
            8 -> showPanel(findViewById<ConstraintLayout?>(R.id.clBlend)!!)
            9 -> showPanel(findViewById<ConstraintLayout?>(R.id.cl3DText)!!)
            else -> {}
        }
    }

    override fun onFontSelected(position: Int) {
        fontPosition = position
        // position indexes fontNames. The file is loaded from fonts/regular on every pick, the
        // same path init uses when editing.
        fontStyle = fontNames!![position]
        val typeface = Typeface.createFromAsset(
            getAssets(),
            "fonts/regular" + File.separator + fontNames!![position]
        )
        previewView.setTextTypeface(typeface)
    }

    override fun onStrokeColorSelected(position: Int) {
        // Only the first pick sets the width bar and its label to 3, so a border shows without
        // touching the bar.
        if (!strokeWidthInitialized) {
            strokeWidthInitialized = true
            findViewById<AppCompatSeekBar?>(R.id.sbStrokeWidth)?.setProgress(3)
            val s = getString(R.string.width) + "  3"
            findViewById<AppCompatTextView?>(R.id.tvStrokeWidth)!!.text = s
        }
        // Every pick resets the stroke alpha bar and label to 255. The new resource color replaces
        // strokeColor, alpha included.
        findViewById<AppCompatSeekBar?>(R.id.sbAlphaStroke)?.setProgress(255)
        findViewById<AppCompatTextView?>(R.id.tvAlphaStroke)!!.text =
            getString(R.string.alpha) + "  255"
        strokeColor = ContextCompat.getColor(this, IntentKeys.colorResIds()[position])
        previewView.setTextBorderEnable(true)
        // The border uses whatever the width bar holds at this moment.
        val strokeWidth = findViewById<AppCompatSeekBar?>(R.id.sbStrokeWidth)!!.progress
        previewView.setTextBorderValue(strokeWidth)
        previewView.setStrokeColorValue(strokeColor)
    }

    override fun onBlendModeSelected(position: Int) {
        // Position 0 gives null, which removes the blend.
        blendMode = blendModes[position]
        previewView.setTextBlend(blendModes[position])
    }

    /**
     * Returns this activity as its own CompletionCallback. onComplete does nothing.
     */
    override fun getCompleteListener(): CompletionCallback = this

    override fun onComplete() {}

    override fun getLayoutResId(): Int? = R.layout.activity_add_text


    /**
     * Only progress changes matter, so touch start and stop are ignored.
     */
    override fun onStartTrackingTouch(bar: SeekBar) {}

    override fun onStopTrackingTouch(bar: SeekBar) {}

    override fun onShadowColorSelected(position: Int) {
        // Replaces shadowColor with the resource color, alpha included. A later move of the shadow
        // alpha bar swaps in its alpha and keeps these RGB values.
        shadowColor = ContextCompat.getColor(this, IntentKeys.colorResIds()[position])
        previewView.setShadowColorValue(shadowColor)
    }

    override fun onStaticPatternSelected(position: Int) {
        // Clears first because applyColorPattern appends. fromStatic true resolves the resource
        // IDs even in edit mode.
        colorSlots.clear()
        applyColorPattern(
            staticPatterns[position].color1,
            staticPatterns[position].color2,
            staticPatterns[position].color3,
            staticPatterns[position].color4,
            staticPatterns[position].color5,
            true
        )
    }

    override fun onClick(view: View) {
        // One handler serves every control bound in bindClickListeners and switches on the view
        // id.
        when (view.id) {
            R.id.ivBack -> onBackPressed()
            R.id.tvApply -> {
                // Apply keeps the pattern on and returns to the color panel with the tab list
                // shown again.
                colorPatternEnabled = true
                findViewById<CustomRecyclerView?>(R.id.rvAllStyle)?.visibility = View.VISIBLE
                showPanel(findViewById<ConstraintLayout?>(R.id.clColor)!!)
            }
            R.id.tvCancel -> {
                findViewById<CustomRecyclerView?>(R.id.rvAllStyle)?.visibility = View.VISIBLE
                // Cancel turns the pattern off in the preview and the model. The slot colors stay
                // as they are.
                previewView.setColorPatternEnable(false)
                colorPatternEnabled = false
                showPanel(findViewById<ConstraintLayout?>(R.id.clColor)!!)
            }
            R.id.tvColorPattern -> {
                // Opening the pattern editor turns the pattern on in the preview only.
                // colorPatternEnabled changes on Apply, Save, slot selection or Cancel.
                previewView.setColorPatternEnable(true)
                findViewById<CustomRecyclerView?>(R.id.rvAllStyle)?.visibility = View.GONE
                showPanel(findViewById<ConstraintLayout?>(R.id.clColorPattern)!!)
                val staticList =
                    findViewById<CustomRecyclerView?>(R.id.rvStaticColorPattern)!!
                // The return leaves onClick once the visible static list has been scrolled to its
                // top.
                if (staticList.visibility == View.VISIBLE) {
                    findViewById<CustomRecyclerView?>(R.id.rvStaticColorPattern)!!.scrollToPosition(
                        0
                    )
                    return
                }
                val patternList = findViewById<CustomRecyclerView?>(R.id.rvColorPattern)!!
                // The swatch list is scrolled to its top only when saved patterns exist.
                if (patternList.visibility == View.VISIBLE && customPatterns.isEmpty().not()) {
                    findViewById<CustomRecyclerView?>(R.id.rvColorPattern)!!.scrollToPosition(0)
                }
            }
            // Reloads the saved patterns from the database each time this tab is opened, so
            // patterns saved with tvSave since the last load show up. View.INVISIBLE is used,
            // which hides the underline but keeps its space.
            R.id.tvCustomPattern1 -> {
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                    findViewById<AppCompatTextView?>(R.id.tvCustomPattern1)?.setTextColor(
                        ContextCompat.getColor(this, R.color.white)
                    )
                    findViewById<AppCompatTextView?>(R.id.tvStaticPattern)?.setTextColor(
                        ContextCompat.getColor(this, R.color.text_un_select_color)
                    )
                } else {
                    findViewById<AppCompatTextView?>(R.id.tvCustomPattern1)?.setTextColor(
                        this.resources.getColor(R.color.white)
                    )
                    findViewById<AppCompatTextView?>(R.id.tvStaticPattern)?.setTextColor(
                        this.resources.getColor(R.color.text_un_select_color)
                    )
                }
                findViewById<View?>(R.id.viewLineStaticColorPattern)!!.visibility = View.INVISIBLE
                findViewById<View?>(R.id.viewLineCustomColorPattern)?.visibility = View.VISIBLE
                findViewById<CustomRecyclerView?>(R.id.rvStaticColorPattern)?.visibility = View.GONE
                findViewById<CustomRecyclerView?>(R.id.rvMyColorPattern)?.visibility = View.VISIBLE
                customPatterns.clear()
                val list = database!!.textOnVideoAppDao().getAllColorPattern()
                customPatterns = list as ArrayList<TblColorPattern>
                // The adapter receives the new list, and positions from onCustomPatternSelected
                // index this same list.
                myPatternAdapter?.setPatterns(customPatterns)
            }
            // Renders, saves and finishes the screen with the result.
            R.id.tvDone -> saveText()
            R.id.tvPattern -> {
                // Switches back to the static lists. The saved list is refreshed into its adapter
                // while it is hidden.
                findViewById<AppCompatTextView?>(R.id.tvPattern)?.setBackgroundResource(R.drawable.ic_pattern_select_bg)
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                    findViewById<AppCompatTextView?>(R.id.tvPattern)?.setTextColor(
                        ContextCompat.getColor(this, R.color.yellow_color)
                    )
                    findViewById<AppCompatTextView?>(R.id.tvCustomPattern1)?.setTextColor(
                        ContextCompat.getColor(this, R.color.text_un_select_color)
                    )
                } else {
                    findViewById<AppCompatTextView?>(R.id.tvPattern)?.setTextColor(
                        this.resources.getColor(R.color.yellow_color)
                    )
                    findViewById<AppCompatTextView?>(R.id.tvCustomPattern1)?.setTextColor(
                        this.resources.getColor(R.color.text_un_select_color)
                    )
                }
                findViewById<ConstraintLayout?>(R.id.clCustomColorPattern)?.visibility = View.GONE
                findViewById<ConstraintLayout?>(R.id.clStaticColorPattern)?.visibility = View.VISIBLE
                findViewById<View?>(R.id.viewLineCustomColorPattern)?.visibility = View.INVISIBLE
                findViewById<CustomRecyclerView?>(R.id.rvStaticColorPattern)?.visibility = View.VISIBLE
                customPatterns =
                    database!!.textOnVideoAppDao().getAllColorPattern() as ArrayList<TblColorPattern>
                myPatternAdapter!!.setPatterns(customPatterns)
                findViewById<CustomRecyclerView?>(R.id.rvMyColorPattern)?.visibility = View.GONE
            }
            R.id.tvSave -> {
                findViewById<CustomRecyclerView?>(R.id.rvAllStyle)?.visibility = View.VISIBLE
                showPanel(findViewById<ConstraintLayout?>(R.id.clColor)!!)
                // Save returns to the color panel and stores the current five slots.
                // saveColorPattern also turns the pattern on.
                saveColorPattern()
            }
            R.id.tvStaticPattern -> {
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                    findViewById<AppCompatTextView?>(R.id.tvCustomPattern1)?.setTextColor(
                        ContextCompat.getColor(this, R.color.text_un_select_color)
                    )
                    findViewById<AppCompatTextView?>(R.id.tvStaticPattern)?.setTextColor(
                        ContextCompat.getColor(this, R.color.white)
                    )
                } else {
                    findViewById<AppCompatTextView?>(R.id.tvCustomPattern1)?.setTextColor(
                        this.resources.getColor(R.color.text_un_select_color)
                    )
                    findViewById<AppCompatTextView?>(R.id.tvStaticPattern)?.setTextColor(
                        this.resources.getColor(R.color.white)
                    )
                }
                // Static tab: shows its list and underline and hides the saved list, without
                // reloading anything.
                findViewById<View?>(R.id.viewLineStaticColorPattern)!!.visibility = View.VISIBLE
                findViewById<View?>(R.id.viewLineCustomColorPattern)?.visibility = View.INVISIBLE
                findViewById<CustomRecyclerView?>(R.id.rvStaticColorPattern)?.visibility = View.VISIBLE
                findViewById<CustomRecyclerView?>(R.id.rvMyColorPattern)?.visibility = View.GONE
            }
            R.id.ivColor1 -> {
                // Each slot tap sets selectedSlot before calling selectColorSlot, which reads it.
                selectedSlot = 1
                selectColorSlot(findViewById<AppCompatImageView?>(R.id.ivSelectColor1))
            }
            R.id.ivColor2 -> {
                selectedSlot = 2
                selectColorSlot(findViewById<AppCompatImageView?>(R.id.ivSelectColor2))
            }
            R.id.ivColor3 -> {
                selectedSlot = 3
                selectColorSlot(findViewById<AppCompatImageView?>(R.id.ivSelectColor3))
            }
            // Slot 4 needs slot 3 filled, and slot 5 needs slot 4. This keeps filled slots
            // contiguous so applyColorToSlot can insert at index slot-1.
            R.id.ivColor4 -> if (color3Set) {
                selectedSlot = 4
                selectColorSlot(findViewById<AppCompatImageView?>(R.id.ivSelectColor4))
            } else {
                val string = getString(R.string.select_color_before)
                showMessage(string, true)
            }
            R.id.ivColor5 -> if (color4Set) {
                selectedSlot = 5
                selectColorSlot(findViewById<AppCompatImageView?>(R.id.ivSelectColor5))
            } else {
                val string = getString(R.string.select_color_before)
                showMessage(string, true)
            }
            R.id.ivTextCenterAlign -> {
                selectAlignButton(findViewById<AppCompatImageView?>(R.id.ivTextCenterAlign))
                // Alignment reaches the preview as one of three strings. The TextModel built by
                // saveText has no alignment field.
                previewView.setCustomTextAlign("alignCenter")
            }
            R.id.ivTextLeftAlign -> {
                selectAlignButton(findViewById<AppCompatImageView?>(R.id.ivTextLeftAlign))
                previewView.setCustomTextAlign("alignLeft")
            }
            R.id.ivTextRightAlign -> {
                selectAlignButton(findViewById<AppCompatImageView?>(R.id.ivTextRightAlign))
                previewView.setCustomTextAlign("alignRight")
            }
            else -> {}
        }
    }

    override fun onCreate(bundle: Bundle?) {
        super.onCreate(bundle)
        // init finds views with !!, so the layout must be in place once super.onCreate returns.
        init()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Releases the player, after which it cannot be played again.
        findViewById<StyledPlayerView?>(R.id.exoplayerView)?.onPause()
        player?.release()
    }

    override fun onPause() {
        super.onPause()
        // Pauses only. onResume prepares and plays again.
        player?.pause()
    }

    override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
        // Most branches act only when fromUser is true, so bars set from code to show restored or
        // picked values do not feed back into colors or slots. sb3DText is not filtered, so
        // setting it from code also updates depth3d.
        when (seekBar.id) {
            R.id.sb3DText -> {
                previewView.setText3dValue(progress)
                depth3d = progress
            }
            R.id.sbAlphaColor -> if (fromUser) {
                // Each text channel bar updates one field and rebuilds textColor from all four.
                textAlpha = progress
                updateTextColor()
            }
            R.id.sbAlphaColorPattern -> if (fromUser) {
                // Each pattern channel bar rebuilds activeColor and writes it into the selected
                // slot.
                patternAlpha = progress
                updatePatternColor()
            }
            R.id.sbAlphaShadow -> if (fromUser) {
                findViewById<AppCompatTextView?>(R.id.tvAlphaShadow)!!.text =
                    getString(R.string.alpha) + "  " + progress
                // Keeps the shadow's RGB and replaces only its alpha. Example: alpha 128 on opaque
                // black gives 0x80000000.
                shadowColor = toArgbColor(
                    progress.toFloat(),
                    Color.red(shadowColor).toFloat(),
                    Color.green(shadowColor).toFloat(),
                    Color.blue(shadowColor).toFloat()
                )
                previewView.setShadowColorValue(shadowColor)
            }
            R.id.sbAlphaStroke -> if (fromUser) {
                findViewById<AppCompatTextView?>(R.id.tvAlphaStroke)!!.text =
                    getString(R.string.alpha) + "  " + progress
                // Same as the shadow alpha branch, applied to strokeColor.
                strokeColor = toArgbColor(
                    progress.toFloat(),
                    Color.red(strokeColor).toFloat(),
                    Color.green(strokeColor).toFloat(),
                    Color.blue(strokeColor).toFloat()
                )
                previewView.setStrokeColorValue(strokeColor)
            }
            R.id.sbBlueColor -> if (fromUser) {
                textBlue = progress
                updateTextColor()
            }
            R.id.sbBlueColorPattern -> if (fromUser) {
                patternBlue = progress
                updatePatternColor()
            }
            R.id.sbCurving -> if (fromUser) {
                // Progress is offset by 360. Curves from -14 to 14 return early and leave the
                // preview unchanged, so progress 370 gives 10 and is skipped, while 380 gives 20
                // and is applied. saveText still stores the raw progress.
                val curve = progress - 360
                if (curve < 15 && curve > -15) {
                    return
                }
                previewView.setCurvText(curve)
            }
            R.id.sbGreenColor -> if (fromUser) {
                textGreen = progress
                updateTextColor()
            }
            R.id.sbGreenColorPattern -> if (fromUser) {
                patternGreen = progress
                updatePatternColor()
            }
            R.id.sbRedColor -> if (fromUser) {
                textRed = progress
                updateTextColor()
            }
            R.id.sbRedColorPattern -> if (fromUser) {
                patternRed = progress
                updatePatternColor()
            }
            R.id.sbShadowRadius -> if (fromUser) {
                previewView.setShadowRadius(progress)
            }
            R.id.sbShadowRadiusX -> if (fromUser) {
                previewView.setDxValue(progress)
            }
            R.id.sbShadowRadiusY -> if (fromUser) {
                previewView.setDyValue(progress)
            }
            R.id.sbSpacing -> if (fromUser) {
                // Hundredths: progress 25 gives 0.25.
                previewView.setTextSpaceValue(progress.toFloat() / 100)
            }
            R.id.sbStrokeWidth -> if (fromUser) {
                findViewById<AppCompatTextView>(R.id.tvStrokeWidth)!!.text =
                    getString(R.string.width) + "  " + progress
                // Moving the width bar switches the border on and reapplies the current stroke
                // color.
                previewView.setTextBorderEnable(true)
                previewView.setTextBorderValue(progress)
                previewView.setStrokeColorValue(strokeColor)
            }
            R.id.sbTextSize -> if (fromUser) {
                // Preview size is progress plus 30, matching what saveText saves.
                previewView.setTextSizeValue(progress.toFloat() + 30)
            }
            else -> {}
        }
    }

    override fun onResume() {
        super.onResume()
        // Restarts the playback that onPause paused.
        resumePlayer()
    }

    override fun onCustomPatternSelected(position: Int) {
        // Clears first because applyColorPattern appends. position indexes customPatterns as last
        // loaded, and its stored ARGB colors pass through applyColorPattern with fromStatic true.
        colorSlots.clear()
        applyColorPattern(
            customPatterns[position].color1,
            customPatterns[position].color2,
            customPatterns[position].color3,
            customPatterns[position].color4,
            customPatterns[position].color5,
            true
        )
    }

    override fun onPatternColorSelected(position: Int) {
        // Loads the picked color into the pattern bars and activeColor, then writes it into the
        // selected slot.
        syncPatternColorControls(
            ContextCompat.getColor(
                this,
                IntentKeys.colorResIds()[position]
            )
        )
        applyColorToSlot(activeColor)
    }

    override fun onText3dColorSelected(position: Int) {
        // The resource color is resolved twice, once for the preview and once for color3d, which
        // is saved in the model.
        previewView.setText3dColorValue(ContextCompat.getColor(this, IntentKeys.colorResIds()[position]))
        color3d = ContextCompat.getColor(this, IntentKeys.colorResIds()[position])
    }
}
