/*
 * Every setter goes through update, which applies the change and then invalidates, so each
 * property change causes a redraw. onDraw splits the message into vertically centred lines, and
 * drawLine renders each line in layers that share one Paint. For that reason drawLayer resets the
 * style, colour, shader and shadow for each layer. The blend mode is set only around the fill
 * layer.
 */
package app.core.main.utils.view

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import android.graphics.Shader
import android.graphics.Typeface
import android.view.View
import androidx.core.graphics.BlendModeCompat
import androidx.core.graphics.PaintCompat
import kotlin.math.abs

/**
 * Live preview of the text on the Text style screen. It takes all the room its parent offers and
 * keeps a transparent background, so a render of it holds only the styled text. Lines are drawn
 * from the bottom layer up: 3D depth copies, the stroke, then the fill (plain colour or the colour
 * pattern as a horizontal gradient) with the blend mode. The shadow is cast by the lowest of the
 * stroke and fill layers. Sizes and offsets are pixels; a curve of N bends each line along an arc
 * of N degrees (positive arches up, negative sags down).
 */
class PreviewTextView(context: Context) : View(context) {

    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    private var message = ""
    private var fillColor = Color.BLACK
    private var size = 120f
    private var face: Typeface = Typeface.DEFAULT
    private var align = Paint.Align.LEFT
    private var borderEnabled = false
    private var borderWidth = 0
    private var borderColor = 0
    private var shadow = 0
    private var radius = 0
    private var offsetX = 0
    private var offsetY = 0
    /**
     * Goes to Paint.letterSpacing, which is measured in ems, not pixels.
     */
    private var spacing = 0f
    private var curve = 0
    private var blend: BlendModeCompat? = null
    private var threeD = false
    private var threeDColor = 0
    private var depth = 0
    private var patternEnabled = false
    private var patternColors: List<Int> = emptyList()

    fun setTextMessage(text: String) = update { message = text }
    fun setTextColorValue(color: Int) = update { fillColor = color }
    fun setTextSizeValue(value: Float) = update { size = value }
    fun setTextTypeface(typeface: Typeface) = update { face = typeface }
    fun setTextBorderEnable(enable: Boolean) = update { borderEnabled = enable }
    fun setTextBorderValue(width: Int) = update { borderWidth = width }
    fun setStrokeColorValue(color: Int) = update { borderColor = color }
    fun setShadowColorValue(color: Int) = update { shadow = color }
    fun setShadowRadius(value: Int) = update { radius = value }
    fun setDxValue(value: Int) = update { offsetX = value }
    fun setDyValue(value: Int) = update { offsetY = value }
    fun setTextSpaceValue(value: Float) = update { spacing = value }
    fun setCurvText(value: Int) = update { curve = value }
    fun setTextBlend(mode: BlendModeCompat?) = update { blend = mode }
    fun setText3dEnable(enable: Boolean) = update { threeD = enable }
    fun setText3dColorValue(color: Int) = update { threeDColor = color }
    fun setText3dValue(value: Int) = update { depth = value }
    fun setColorPatternEnable(enable: Boolean) = update { patternEnabled = enable }
    /**
     * Copied, so later edits to the caller's list do not change the preview.
     */
    fun setPatternColors(colors: ArrayList<Int>) = update { patternColors = ArrayList(colors) }

    /** "alignLeft", "alignCenter" or "alignRight". */
    fun setCustomTextAlign(value: String) = update {
        // Any other string, including alignLeft, falls back to LEFT.
        align = when (value) {
            "alignCenter" -> Paint.Align.CENTER
            "alignRight" -> Paint.Align.RIGHT
            else -> Paint.Align.LEFT
        }
    }

    private fun update(change: () -> Unit) {
        change()
        invalidate()
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), MeasureSpec.getSize(heightMeasureSpec))
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        paint.textSize = size
        paint.typeface = face
        paint.letterSpacing = spacing
        val lines = message.split("\n")
        // The padding leaves room for the stroke and for the larger of the 3D depth and the shadow
        // radius, e.g. borderWidth 4, depth 10 and radius 6 give 16+4+10=30 px. Centre alignment
        // does not use it.
        val pad = 16f + borderWidth + maxOf(depth, radius)
        val x = when (align) {
            Paint.Align.CENTER -> width / 2f
            Paint.Align.RIGHT -> width - pad
            else -> pad
        }
        // The block's top is (height - fontSpacing*lines)/2, and subtracting the negative ascent
        // moves down to the first baseline. For height 600, fontSpacing 140 and two lines, the top
        // is 160.
        var y = (height - paint.fontSpacing * lines.size) / 2f - paint.ascent()
        for (line in lines) {
            drawLine(canvas, line, x, y)
            y += paint.fontSpacing
        }
    }

    private fun drawLine(canvas: Canvas, line: String, x: Float, y: Float) {
        val textWidth = paint.measureText(line)
        val left = when (align) {
            Paint.Align.CENTER -> x - textWidth / 2
            Paint.Align.RIGHT -> x - textWidth
            else -> x
        }
        // A curve of 0 would divide by zero in arcPath and an empty line would give a zero radius,
        // so both cases are drawn straight.
        val path = if (curve == 0 || textWidth <= 0f) null else arcPath(left, textWidth, y)
        val stroked = borderEnabled && borderWidth > 0
        if (threeD) {
            // Copies are drawn from the deepest offset inward, so nearer copies cover farther
            // ones; depth 3 draws at offsets 3, 2, then 1. They never cast the shadow.
            for (i in depth downTo 1) {
                canvas.save()
                canvas.translate(i.toFloat(), i.toFloat())
                drawLayer(canvas, line, path, left, y, Paint.Style.FILL, threeDColor, null, false)
                canvas.restore()
            }
        }
        if (stroked) {
            drawLayer(canvas, line, path, left, y, Paint.Style.STROKE, borderColor, null, true)
        }
        // LinearGradient needs at least two colours; with fewer, the plain fillColor is used.
        val shader = if (patternEnabled && patternColors.size >= 2) {
            LinearGradient(left, 0f, left + textWidth, 0f, patternColors.toIntArray(), null, Shader.TileMode.CLAMP)
        } else null
        PaintCompat.setBlendMode(paint, blend)
        // With a shader, the colour only supplies the alpha, so opaque black draws the gradient
        // fully. The fill casts the shadow only when there is no stroke.
        drawLayer(canvas, line, path, left, y, Paint.Style.FILL, if (shader == null) fillColor else Color.BLACK, shader, !stroked)
        // Reset so that the next line's 3D and stroke layers blend normally.
        PaintCompat.setBlendMode(paint, null)
    }

    private fun drawLayer(canvas: Canvas, line: String, path: Path?, left: Float, y: Float, style: Paint.Style, color: Int, shader: Shader?, castShadow: Boolean) {
        paint.style = style
        paint.strokeWidth = borderWidth.toFloat()
        paint.color = color
        paint.shader = shader
        // A radius of 0 removes a shadow layer, so an offset-only shadow is given radius 1.
        if (castShadow && (radius > 0 || offsetX != 0 || offsetY != 0)) {
            paint.setShadowLayer(maxOf(radius, 1).toFloat(), offsetX.toFloat(), offsetY.toFloat(), shadow)
        } else {
            paint.clearShadowLayer()
        }
        // Alignment is already included in left, so every layer draws from the left edge.
        paint.textAlign = Paint.Align.LEFT
        if (path == null) canvas.drawText(line, left, y, paint) else canvas.drawTextOnPath(line, path, 0f, 0f, paint)
    }

    /** An arc as long as the line, its middle on the line's baseline centre. */
    private fun arcPath(left: Float, textWidth: Float, y: Float): Path {
        // Capped at 359 so the arc never closes into a full circle.
        val sweep = abs(curve).coerceAtMost(359).toFloat()
        // Makes the arc length equal the text width, e.g. width 314 and curve 90 give r ≈
        // 314*180/(π*90) ≈ 200 px.
        val r = (textWidth * 180f / (Math.PI * sweep)).toFloat()
        val cx = left + textWidth / 2
        val path = Path()
        if (curve > 0) {
            // The circle lies below the baseline and touches it at 270° (the top). The sweep runs
            // clockwise across the top from left to right.
            path.addArc(RectF(cx - r, y, cx + r, y + 2 * r), 270f - sweep / 2, sweep)
        } else {
            // The circle lies above the baseline and touches it at 90° (the bottom). The negative
            // sweep runs from the lower left to the right, so the text still reads left to right.
            path.addArc(RectF(cx - r, y - 2 * r, cx + r, y), 90f + sweep / 2, -sweep)
        }
        return path
    }
}
