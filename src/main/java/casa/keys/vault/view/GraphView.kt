/*
 * Draws a list of numbers as a smooth gradient line with a filled area below it, growing up from
 * the bottom over animationLength. animate records the data and the start time, then invalidates.
 * draw turns the elapsed time into verticalPadding and builds linePath through getXOnGraph and
 * getYOnGraph. It derives integralPath from linePath and keeps reposting invalidate until the
 * animation ends.
 */
package casa.keys.vault.view

import android.content.Context
import android.graphics.Canvas
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.Path
import android.graphics.Shader
import android.util.AttributeSet
import android.view.View
import androidx.core.content.ContextCompat
import casa.keys.vault.LoggerCompanion
import casa.keys.vault.R
import org.joda.time.DateTimeUtils
import kotlin.math.max

class GraphView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) :
    View(context, attrs, defStyleAttr) {

    companion object : LoggerCompanion(GraphView::class)

    /**
     * Null draws nothing; assigning it directly neither invalidates nor restarts the animation.
     */
    var dataPoints: List<Double>? = null
    /**
     * Time of the last animate call; 0 means none has run, so draw uses the full height.
     */
    private var animationStart: Long = 0
    /**
     * Set by each draw before the paths are built and read by paddedHeight, so getYOnGraph depends
     * on that order.
     */
    private var verticalPadding: Int = 0

    private val linePath = Path()
    private val integralPath = Path()
    private val gradientPositions = floatArrayOf(0f, 0.27f, 0.64f, 1f)
    private val gradientColors: IntArray
    private val lineWidth: Float
    private val linePaint: Paint
    private val integralPaint: Paint
    private val animationLength: Long

    init {
        val resources = context.resources
        gradientColors = intArrayOf(
            ContextCompat.getColor(context, R.color.rainbow_gradient_color_1),
            ContextCompat.getColor(context, R.color.rainbow_gradient_color_2),
            ContextCompat.getColor(context, R.color.rainbow_gradient_color_3),
            ContextCompat.getColor(context, R.color.rainbow_gradient_color_4)
        )
        lineWidth = resources.getDimensionPixelOffset(R.dimen.bb_graph_line_width).toFloat()
        linePaint = Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG).apply {
            strokeWidth = lineWidth
            strokeCap = Paint.Cap.ROUND
            strokeJoin = Paint.Join.ROUND
            strokeMiter = 0.5f
            style = Paint.Style.STROKE
        }
        integralPaint = Paint().apply {
            isAntiAlias = true
            style = Paint.Style.FILL_AND_STROKE
            color = resources.getColor(R.color.dark_grey_bg)
        }
        animationLength = resources.getInteger(R.integer.graph_anim_time).toLong()
    }

    override fun draw(canvas: Canvas?) {
        super.draw(canvas)

        if (canvas == null || canvas.width == 0 || canvas.height == 0) return
        val dataPoints = dataPoints ?: return

        val currentTime = DateTimeUtils.currentTimeMillis()

        // E.g. 150 ms into a 600 ms animation gives 0.25, so verticalPadding becomes 75% of the
        // height.
        val animationProgress = if (animationStart != 0L && DateTimeUtils.currentTimeMillis() <= animationStart + animationLength) {
            (currentTime - animationStart).toFloat() / animationLength
        } else {
            1f
        }
        // The graph grows from the bottom while the animation runs
        verticalPadding = (canvas.height - (canvas.height * animationProgress)).toInt()

        // Built once from the first canvas size, running diagonally from top-left to bottom-right.
        if (linePaint.shader == null) linePaint.shader = LinearGradient(
            0F, 0F,
            canvas.width.toFloat(), canvas.height.toFloat(),
            gradientColors,
            gradientPositions,
            Shader.TileMode.CLAMP
        )
        // An empty list returns here, before dataPoints[0] is read.
        val maxVal = dataPoints.maxOrNull() ?: return
        val minVal = dataPoints.minOrNull() ?: return

        linePath.reset()
        linePath.moveTo(0f, getYOnGraph(canvas, dataPoints[0].toInt(), maxVal.toInt(), minVal.toInt()))
        var xLast = getXOnGraph(canvas, 1, dataPoints.size)
        dataPoints.forEachIndexed { i, val1 ->
            val xCoord = getXOnGraph(canvas, i, dataPoints.size)
            val newY = getYOnGraph(canvas, val1.toInt(), maxVal.toInt(), minVal.toInt())

            if (i == 0) linePath.lineTo(xCoord, newY)
            else {
                // Both handles sit halfway between the previous and current x, the first at the
                // old y and the second at the new y, which gives smooth steps. With width 300 and
                // 4 points, the segment from 100 to 200 has its handles at 150.
                val handle1X = xLast / 2 + getXOnGraph(canvas, i - 1, dataPoints.size)
                val handle2X = handle1X
                val prevY = getYOnGraph(canvas, dataPoints[i - 1].toInt(), maxVal.toInt(), minVal.toInt())
                linePath.cubicTo(
                    handle1X,
                    prevY,
                    handle2X,
                    newY,
                    xCoord,
                    newY
                )
            }
        }
        linePath.rLineTo(canvas.width.toFloat(), 0f)
        integralPath.set(linePath)
        // Drops well below the bottom so the implicitly closed fill covers everything under the
        // curve.
        integralPath.lineTo(canvas.width.toFloat(), 2f * canvas.height)
        integralPath.lineTo(0f, canvas.height * 2f)

        canvas.drawPath(integralPath, integralPaint)
        canvas.drawPath(linePath, linePaint)

        // Each frame schedules the next one until animationLength has passed.
        if (animationStart != 0L && DateTimeUtils.currentTimeMillis() < animationStart + animationLength) {
            handler.post { invalidate() }
        }
    }

    /**
     * Puts the maximum lineWidth below the top of the padded area and the minimum lineWidth above
     * the bottom. With height 100, lineWidth 4 and no padding, the maximum lands at 4 and the
     * minimum at 96. At half progress the padding is 50, so the maximum lands at 54. When max and
     * min are equal the divisor is 1, which puts every point at the bottom.
     */
    private fun getYOnGraph(canvas: Canvas, dataVal: Int, maxVal: Int, minVal: Int): Float {
        val extraPadding = 2 * lineWidth
        val offset = 1 - (dataVal - minVal.toFloat()) / (maxVal - minVal).coerceAtLeast(1)
        val rawYCoord = offset * (paddedHeight(canvas) - extraPadding)
        return max((canvas.height - extraPadding - (paddedHeight(canvas) - rawYCoord) + 1.5 * extraPadding).toFloat(), lineWidth)
    }

    /**
     * With width 300 and 4 points, x is 0, 100, 200, 300; a single point divides by 1 and gets x
     * 0.
     */
    private fun getXOnGraph(canvas: Canvas, index: Int, dataSetSize: Int): Float {
        val progressAcross = index / (dataSetSize - 1F).coerceAtLeast(1F)
        return canvas.width * progressAcross
    }

    private fun paddedHeight(canvas: Canvas) = max(0, canvas.height - verticalPadding)

    fun animate(dataPoints: List<Double>) {
        val now = DateTimeUtils.currentTimeMillis()
        logger.debug("rendering: $now, ${animationLength + animationStart}")
        this.dataPoints = dataPoints
        animationStart = now
        invalidate()
    }
}
