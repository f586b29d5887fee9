/*
 * Draws keyset diagrams: the constructor builds every paint and size from resources once, and two
 * protected helpers let subclasses draw onto a canvas they supply. drawLine draws a spoke from a
 * key's circle to the top circle and picks its colour from the key's status and the keyset's
 * status. drawKeyCircle draws a key's two rings coloured by status, centres its icon, darkens the
 * key when it matches clickedKey or the keyset is restricted, and adds a dot when a health check
 * is due. clickedKey is mutable state that only drawKeyCircle reads, so it takes effect at the
 * next draw.
 */
package casa.keys.vault.view

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.util.AttributeSet
import android.view.View

import androidx.core.content.ContextCompat

import casa.keys.vault.DeviceGroupStatus
import casa.keys.vault.R

/**
 * Base class for views that draw keysets.
 * sets up paint objects
 */
open class KeysetView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) : View(context, attrs, defStyleAttr) {
    /**
     * Built from a fresh Paint rather than from p, so unlike the other paints it is not
     * anti-aliased.
     */
    val restrictedOverlayPaint: Paint
    val circleStrokeWidth: Float
    val circlePadding: Int
    val iconSide: Int
    val idealStatusPaint: Paint
    val emptyCircledPaint: Paint
    val errorItemPaintOuter: Paint
    val disabledItemPaintInner: Paint
    val disabledItemPaintOuter: Paint
    val idealCenterCirclePaint: Paint
    val idealItemCirclePaintInner: Paint
    val idealItemCirclePaintOuter: Paint
    val healthCheckDotPaint: Paint
    val healthCheckDotPaintOuter: Paint
    val healthCheckDotRadius: Float
    val healthCheckOuterWidth: Float
    val okSpokeLinePaint: Paint
    val notOkSpokeLinePaint: Paint
    val darkClickOverlay: Paint
    /**
     * Diameter of a key's outer circle; drawKeyCircle draws with radius itemWidth / 2f.
     */
    var itemWidth: Int
    /**
     * Matched by locationType alone, so every key with the same location type as this one gets the
     * dark overlay.
     */
    var clickedKey: DeviceGroupStatus.Key? = null

    init {
        val resources = context.resources
        // Template paint: each Paint(p) copy below starts with its anti-alias flag set.
        val p = Paint().apply {
            isAntiAlias = true
        }
        circleStrokeWidth = resources.getDimensionPixelOffset(R.dimen.ks_circle_stroke_width).toFloat()
        // Half of ks_item_width, while itemWidth comes from a different dimension, bm_item_width.
        circlePadding = resources.getDimensionPixelSize(R.dimen.ks_item_width) / 2
        iconSide = resources.getDimensionPixelSize(R.dimen.ks_icon_side)
        itemWidth = resources.getDimensionPixelSize(R.dimen.bm_item_width)
        healthCheckDotRadius = resources.getDimensionPixelOffset(R.dimen.keyset_dot_hc_radius).toFloat()
        healthCheckOuterWidth = resources.getDimensionPixelOffset(R.dimen.keyset_dot_hc_outer_radius).toFloat()
        okSpokeLinePaint = Paint(p).apply {
            color = resources.getColor(R.color.light_green)
            strokeWidth = resources.getDimensionPixelOffset(R.dimen.bm_line_width).toFloat()
        }
        // Copying okSpokeLinePaint keeps its stroke width, so both spoke paints draw equally thick
        // lines and differ only in colour.
        notOkSpokeLinePaint = Paint(okSpokeLinePaint).apply {
            color = ContextCompat.getColor(context, R.color.text_grey_dark)
        }
        idealStatusPaint = Paint(p).apply {
            color = resources.getColor(R.color.green_status)
        }
        disabledItemPaintInner = Paint(p).apply {
            color = resources.getColor(R.color.ks_inner_disabled_grey)
        }
        disabledItemPaintOuter = Paint(p).apply {
            color = resources.getColor(R.color.ks_outer_disabled_grey)
        }
        errorItemPaintOuter = Paint(p).apply {
            color = resources.getColor(R.color.colorAccent)
        }
        darkClickOverlay = Paint(p).apply {
            color = resources.getColor(R.color.dark_bg_translucent)
        }

        // The only stroke-style paint here; the others fill.
        emptyCircledPaint = Paint(p).apply {
            strokeWidth = resources.getDimensionPixelOffset(R.dimen.ks_empty_status_circle_stroke_width).toFloat()
            style = Paint.Style.STROKE
            color = ContextCompat.getColor(context, R.color.black)
        }

        idealCenterCirclePaint = Paint(p).apply {
            color = resources.getColor(R.color.offwhite_bg)
        }

        idealItemCirclePaintInner = Paint(p).apply {
            color = resources.getColor(R.color.colorPrimary)
        }

        idealItemCirclePaintOuter = Paint(p).apply {
            color = resources.getColor(R.color.white_07)
        }

        healthCheckDotPaint = Paint(p).apply {
            color = ContextCompat.getColor(context, R.color.health_check_yellow)
        }
        healthCheckDotPaintOuter = Paint(p).apply {
            color = ContextCompat.getColor(context, R.color.purple)
        }

        restrictedOverlayPaint = Paint().apply {
            color = resources.getColor(R.color.dark_bg_translucent)
        }
    }

    /**
    Draw a line to the top of the tree.
     */
    protected fun drawLine( canvas: Canvas, circleX: Int, circleY: Float, canvasCenterX: Int,
                            topCircleCenterY: Float, status: DeviceGroupStatus.Key.Status, keysetStatus: DeviceGroupStatus.Key.Status, ) {
        // a restricted keyset always gets the grey line, whatever the key's status
        if(keysetStatus == DeviceGroupStatus.Key.Status.Restricted) {
            // Checked first, so a restricted keyset wins over any key status.
            canvas.drawLine(circleX.toFloat(), circleY, canvasCenterX.toFloat(), topCircleCenterY, notOkSpokeLinePaint)
        } else if (status == DeviceGroupStatus.Key.Status.Ok && keysetStatus == DeviceGroupStatus.Key.Status.Ok) {
            // Green only when the key and the keyset are both Ok.
            canvas.drawLine(circleX.toFloat(), circleY, canvasCenterX.toFloat(), topCircleCenterY, okSpokeLinePaint)
        } else if (status == DeviceGroupStatus.Key.Status.Ok || status == DeviceGroupStatus.Key.Status.NotBackedUp) {
            // Any other key status draws no spoke. For example, key Ok with keyset NotBackedUp
            // gives grey, and key Expired gives nothing.
            canvas.drawLine(circleX.toFloat(), circleY, canvasCenterX.toFloat(), topCircleCenterY, notOkSpokeLinePaint)
        }
    }

    /**
    Draw the concentric circles around a keyset icon
     */
    protected fun drawKeyCircle(key: DeviceGroupStatus.Key,
                                canvas: Canvas, circleX: Float, circleY: Float, bitmap: Bitmap, keysetStatus: DeviceGroupStatus.Key.Status ) {
        val status = key.status
        // Each branch draws a full circle, then a smaller one on top, leaving a ring
        // circleStrokeWidth wide; with itemWidth 100 and stroke 4 the radii are 50 and 46.
        when(status) {
            DeviceGroupStatus.Key.Status.KeyMismatch,
            DeviceGroupStatus.Key.Status.Compromised,
            DeviceGroupStatus.Key.Status.NotBackedUp -> {
                canvas.drawCircle(circleX, circleY, itemWidth / 2f, errorItemPaintOuter)
                canvas.drawCircle(circleX, circleY, (itemWidth / 2f) - circleStrokeWidth, disabledItemPaintInner)
            }
            DeviceGroupStatus.Key.Status.Expired,
            DeviceGroupStatus.Key.Status.Restricted,
            DeviceGroupStatus.Key.Status.SetupIncomplete -> {
                canvas.drawCircle(circleX, circleY, itemWidth / 2f, disabledItemPaintOuter)
                canvas.drawCircle(circleX, circleY, (itemWidth / 2f) - circleStrokeWidth, disabledItemPaintInner)
            }
            else -> {
                // Here the "Inner" paint fills the outer circle and the "Outer" paint the inner
                // one.
                canvas.drawCircle(circleX, circleY, itemWidth / 2f, idealItemCirclePaintInner)
                canvas.drawCircle(circleX, circleY, (itemWidth / 2f) - circleStrokeWidth, idealItemCirclePaintOuter)
            }
        }

        // Offsets by half the bitmap size so the icon is centred; a 48-pixel-wide icon at circleX
        // 100 gets its left edge at 76.
        canvas.drawBitmap(bitmap, circleX - bitmap.width / 2, circleY - bitmap.height / 2, null)

        // Drawn after the bitmap, so the overlay darkens the icon as well as the rings.
        if(key.locationType == clickedKey?.locationType || keysetStatus == DeviceGroupStatus.Key.Status.Restricted) {
            canvas.drawCircle(circleX, circleY,itemWidth / 2f, darkClickOverlay)
        }

        if (key.needsHealthCheck) {
            // Places the dot 1.5 radii right of the centre and half a radius above it; a radius of
            // 8 gives an offset of +12 and -4.
            val dotX = (circleX + healthCheckDotRadius * 1.5).toFloat()
            val dotY = circleY - healthCheckDotRadius / 2
            // The larger purple circle goes first and the yellow one is drawn over it, leaving a
            // border healthCheckOuterWidth wide.
            canvas.drawCircle(
                    dotX,
                    dotY,
                    healthCheckDotRadius + healthCheckOuterWidth,
                    healthCheckDotPaintOuter
            )
            canvas.drawCircle(
                    dotX,
                    dotY,
                    healthCheckDotRadius,
                    healthCheckDotPaint
            )
        }
    }

    companion object {
        const val CENTER_OPTION = "center_option"
    }
}
