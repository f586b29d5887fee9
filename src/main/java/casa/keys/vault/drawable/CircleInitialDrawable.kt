/*
 * Draws a stroked circle inset from the drawable's bounds, with the text drawn centered on the
 * same point in white, bold, at a size taken from resources. Both paints are set up once when the
 * drawable is built and are reused on every draw. Alpha and color filter reach only the circle
 * paint, so the text keeps its look. A caller can set drawableMinHeight to override the reported
 * minimum height.
 */
package casa.keys.vault.drawable

import android.content.res.Resources
import android.graphics.Canvas
import android.graphics.ColorFilter
import android.graphics.Paint
import android.graphics.PixelFormat
import android.graphics.drawable.Drawable

import casa.keys.vault.R
import casa.keys.vault.ui.drawTextCentered

import kotlin.math.min

import org.slf4j.LoggerFactory

/**
 * Draws a circle outline with the given text centered inside it.
 *
 */
class CircleInitialDrawable(val resources: Resources, val text: String): Drawable() {
    private val paint: Paint = Paint()
    private val textPaint: Paint = Paint()
    var drawableMinHeight: Int? = null

    init {
        paint.isAntiAlias = true
        paint.style = Paint.Style.STROKE
        // Stroke width is in pixels and is not scaled by screen density.
        paint.strokeWidth = 6f

        textPaint.color = resources.getColor(R.color.white)
        textPaint.textSize = resources.getDimensionPixelSize(R.dimen.ks_icon_text_size).toFloat()
        textPaint.isFakeBoldText = true
    }

    override fun draw(canvas: Canvas) {
        val width = bounds.width()
        val height = bounds.height()
        // Center and radius come from the bounds size using integer division, for example 100x80
        // bounds give center (50, 40) and radius 80/2 - 10 = 30.
        canvas.drawCircle((width / 2).toFloat(), (height / 2).toFloat(), ((min(width, height) / 2) - 10).toFloat(), paint)
        canvas.drawTextCentered(text, width / 2, height / 2, textPaint)
    }

    /**
     * Only the circle fades; textPaint keeps full alpha.
     */
    override fun setAlpha(alpha: Int) {
        paint.alpha = alpha
    }

    override fun setColorFilter(colorFilter: ColorFilter?) {
        paint.colorFilter = colorFilter
    }

    override fun getOpacity(): Int {
        return PixelFormat.TRANSLUCENT
    }

    override fun getMinimumHeight(): Int {
        // When drawableMinHeight is null, the default Drawable minimum height is used.
        return drawableMinHeight ?: super.getMinimumHeight()
    }

    companion object {
        val logger = LoggerFactory.getLogger(CircleInitialDrawable::class.java)!!
    }
}
