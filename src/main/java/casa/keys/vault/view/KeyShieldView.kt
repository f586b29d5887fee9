/*
 * Draws a circular key-status diagram on a custom Android view and turns taps on it into key
 * selections. setState stores a DeviceGroupState and a user, then invalidates the view. onDraw
 * then places the ordered keys on an orbit around a center shield. It colors the ring, spokes,
 * item circles, icons or initials and the shield from the group status and each key's status.
 * onTouchEvent repeats the same orbit geometry to find the item or center under a finger, keeps it
 * in clickedKey so onDraw can darken it, and on release hands the choice to KeysetViewRouter.
 */
package casa.keys.vault.view

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View

import androidx.appcompat.content.res.AppCompatResources
import androidx.core.content.ContextCompat
import androidx.core.graphics.drawable.toBitmap

import casa.keys.vault.DeviceGroupStatus
import casa.keys.vault.DeviceGroupStatus.Key
import casa.keys.vault.DeviceGroupStatus.Key.Status.Compromised
import casa.keys.vault.DeviceGroupStatus.Key.Status.Expired
import casa.keys.vault.DeviceGroupStatus.Key.Status.KeyMismatch
import casa.keys.vault.DeviceGroupStatus.Key.Status.NotBackedUp
import casa.keys.vault.DeviceGroupStatus.Key.Status.NotSupported
import casa.keys.vault.DeviceGroupStatus.Key.Status.Ok
import casa.keys.vault.DeviceGroupStatus.Key.Status.Optional
import casa.keys.vault.DeviceGroupStatus.Key.Status.Restricted
import casa.keys.vault.DeviceGroupStatus.Key.Status.SetupIncomplete
import casa.keys.vault.R
import casa.keys.vault.safeLet
import casa.keys.vault.activity.ReduxBaseActivity
import casa.keys.vault.model.User
import casa.keys.vault.redux.impl.composite.DeviceGroupState
import casa.keys.vault.router.KeysetViewRouter
import casa.keys.vault.toolbox.create5Points
import casa.keys.vault.toolbox.create6Points
import casa.keys.vault.toolbox.Point
import casa.keys.vault.ui.distance
import casa.keys.vault.ui.drawTextCentered

import kotlin.math.min

import org.slf4j.Logger
import org.slf4j.LoggerFactory

/**
 * JvmOverloads generates the one-, two- and three-argument constructors that layout inflation and
 * code callers expect, with attrs defaulting to null and defStyleAttr to 0.
 */
class KeyShieldView @JvmOverloads constructor(context: Context,
                                              attrs: AttributeSet? = null,
                                              defStyleAttr: Int = 0) : View(context, attrs, defStyleAttr) {
    /**
     * Present only when the view was created with a ReduxBaseActivity context; otherwise it is
     * null and onClick does nothing.
     */
    val keysetViewRouter: KeysetViewRouter?
    val circleStrokeWidth: Float
    /**
     * Health-check dot geometry: the inner dot radius, and the extra width of the ring drawn
     * around it, both read once in init.
     */
    val healthCheckDotRadius: Float
    val healthCheckOuterWidth: Float
    val circlePadding: Int
    val iconSide: Int
    val centerIconOffset: Int
    val warningPinkIconMargin: Int
    /**
     * Diameter of each item circle in pixels; it also sets the touch hit radius (half of it), the
     * center disc size and the shield bitmap size.
     */
    private var itemWidth: Int

    /**
     * Each paint below is its own copy made in init, so changing one at runtime leaves the others
     * as they are.
     */
    val idealStateCirclePaint: Paint
    val compromisedStateCirclePaint: Paint
    val compromisedStateCirclePaintStrokeOnly: Paint
    val emptyStateCirlcePaintStrokeOnly: Paint
    val idealStateCirclePaintStrokeOnly: Paint
    val idealCenterCirclePaint: Paint
    val idealItemCirclePaintInner: Paint
    val idealItemCirclePaintOuter: Paint
    val spokeLinePaint: Paint
    val idealStatusPaint: Paint
    val disabledItemPaintInner: Paint
    val disabledItemPaintOuter: Paint
    val errorItemPaintOuter: Paint
    val bgPaint: Paint
    val darkClickOverlay: Paint
    /**
     * Center shield bitmaps, each rendered square at 46% of itemWidth; onDraw picks one from the
     * group status and the key status.
     */
    val blackShieldBitmap: Bitmap
    val greenShieldBitmap: Bitmap
    val pinkShieldBitmap: Bitmap
    val emptyCircledPaint: Paint
    val textPaintIdeal: Paint
    val textPaintOuter: Paint
    val textPaintNotIdeal: Paint
    val healthCheckDotPaint: Paint
    val healthCheckDotPaintOuter: Paint

    /**
     * Icons indexed by drawing position in the order phone, office, home, safe, logo, hardware
     * key; position i in the ordered key list takes entry i, not an entry chosen by locationType.
     */
    val iconBitmaps = mutableListOf<Bitmap>()
    /**
     * Disabled counterparts in the same order, swapped in for keys with a problem status.
     */
    val iconBitmapsDisabled = mutableListOf<Bitmap>()

    init {
        // The router needs the activity; any other Context type leaves keysetViewRouter null.
        val mActivity = if (context is ReduxBaseActivity) context else null
        keysetViewRouter = mActivity?.let { KeysetViewRouter(it) }

        val res = context.resources

        // Base paint whose anti-aliasing every other paint inherits through the Paint copy
        // constructor.
        val paint = Paint()
        paint.isAntiAlias = true

        // getDimensionPixelOffset truncates to whole pixels, while getDimensionPixelSize below
        // rounds and keeps any non-zero size at least one pixel.
        circleStrokeWidth = res.getDimensionPixelOffset(R.dimen.ks_circle_stroke_width).toFloat()
        healthCheckDotRadius = res.getDimensionPixelOffset(R.dimen.keyset_dot_hc_radius).toFloat()
        healthCheckOuterWidth = res.getDimensionPixelOffset(R.dimen.keyset_dot_hc_outer_radius).toFloat()
        circlePadding = res.getDimensionPixelSize(R.dimen.ks_circle_padding)
        iconSide = res.getDimensionPixelSize(R.dimen.ks_icon_side)
        centerIconOffset = res.getDimensionPixelSize(R.dimen.ks_center_icon_offset)
        warningPinkIconMargin = res.getDimensionPixelSize(R.dimen.ks_warning_pink_margin)

        // Shared stroke-only template for the ring paints, copied rather than modified so the fill
        // paints stay filled.
        val strokePaint = Paint(paint)
        strokePaint.strokeWidth = circleStrokeWidth
        strokePaint.style = Paint.Style.STROKE

        itemWidth = res.getDimensionPixelSize(R.dimen.ks_item_width)

        idealStateCirclePaint = Paint(paint)
        idealStateCirclePaint.color = res.getColor(R.color.light_green)
        idealStateCirclePaint.strokeWidth = circleStrokeWidth

        compromisedStateCirclePaint = Paint(paint)
        compromisedStateCirclePaint.color = res.getColor(R.color.colorAccent)

        compromisedStateCirclePaintStrokeOnly = Paint(strokePaint)
        compromisedStateCirclePaintStrokeOnly.color = res.getColor(R.color.colorAccent)

        emptyStateCirlcePaintStrokeOnly = Paint(strokePaint)
        emptyStateCirlcePaintStrokeOnly.color = res.getColor(R.color.ks_inner_disabled_grey)

        idealStateCirclePaintStrokeOnly = Paint(strokePaint)
        idealStateCirclePaintStrokeOnly.color = res.getColor(R.color.light_green)

        idealCenterCirclePaint = Paint(paint)
        idealCenterCirclePaint.color = res.getColor(R.color.offwhite_bg)

        idealItemCirclePaintInner = Paint(paint)
        idealItemCirclePaintInner.color = res.getColor(R.color.colorPrimary)

        idealItemCirclePaintOuter = Paint(paint)
        idealItemCirclePaintOuter.color = res.getColor(R.color.white_07)

        spokeLinePaint = Paint(paint)
        spokeLinePaint.color = res.getColor(R.color.white)
        // Alpha is set after color because setting the color also replaces the alpha; 26 of 255
        // makes the spokes about 10% opaque.
        spokeLinePaint.alpha = 26
        spokeLinePaint.strokeWidth = circleStrokeWidth

        idealStatusPaint = Paint(paint)
        idealStatusPaint.color = res.getColor(R.color.green_status)

        disabledItemPaintInner = Paint(paint)
        disabledItemPaintInner.color = res.getColor(R.color.ks_inner_disabled_grey)

        disabledItemPaintOuter = Paint(paint)
        disabledItemPaintOuter.color = res.getColor(R.color.ks_outer_disabled_grey)

        errorItemPaintOuter = Paint(paint)
        errorItemPaintOuter.color = res.getColor(R.color.colorAccent)

        bgPaint = Paint(paint)
        bgPaint.color = res.getColor(R.color.dark_bg)

        darkClickOverlay = Paint(paint)
        darkClickOverlay.color = res.getColor(R.color.dark_bg_translucent)

        // The forced non-null calls throw during construction if a drawable is missing, so the
        // view fails at creation instead of drawing with gaps.
        iconBitmaps.add(AppCompatResources.getDrawable(context, R.drawable.ic_phone)!!.toBitmap())
        iconBitmaps.add(AppCompatResources.getDrawable(context, R.drawable.ic_ks_office)!!.toBitmap())
        iconBitmaps.add(AppCompatResources.getDrawable(context, R.drawable.ic_home_white)!!.toBitmap())
        iconBitmaps.add(AppCompatResources.getDrawable(context, R.drawable.ic_safe_white)!!.toBitmap())
        iconBitmaps.add(AppCompatResources.getDrawable(context, R.drawable.ic_casa_logo_white_square)!!.toBitmap())
        iconBitmaps.add(AppCompatResources.getDrawable(context, R.drawable.ic_hw_key_white)!!.toBitmap())

        iconBitmapsDisabled.add(AppCompatResources.getDrawable(context, R.drawable.ic_phone_disabled)!!.toBitmap())
        iconBitmapsDisabled.add(AppCompatResources.getDrawable(context, R.drawable.ic_ks_office_disabled)!!.toBitmap())
        iconBitmapsDisabled.add(AppCompatResources.getDrawable(context, R.drawable.ic_home_dark_grey)!!.toBitmap())
        iconBitmapsDisabled.add(AppCompatResources.getDrawable(context, R.drawable.ic_ks_safe_disabled)!!.toBitmap())
        iconBitmapsDisabled.add(AppCompatResources.getDrawable(context, R.drawable.ic_casa_logo_white_square_disabled)!!.toBitmap())
        iconBitmapsDisabled.add(AppCompatResources.getDrawable(context, R.drawable.ic_hw_device_dark_grey)!!.toBitmap())

        // Example: an itemWidth of 120 gives 55.2, truncated to 55 pixels per shield side.
        val logoSize = (itemWidth * .46).toInt()

        blackShieldBitmap = AppCompatResources.getDrawable(context, R.drawable.ic_keyshield_black)!!.toBitmap(logoSize, logoSize)
        greenShieldBitmap = AppCompatResources.getDrawable(context, R.drawable.ic_keyshield_green)!!.toBitmap(logoSize, logoSize)
        pinkShieldBitmap = AppCompatResources.getDrawable(context, R.drawable.ic_keyshield_pink)!!.toBitmap(logoSize, logoSize)

        emptyCircledPaint = Paint(paint)
        emptyCircledPaint.strokeWidth = resources.getDimensionPixelOffset(R.dimen.ks_empty_status_circle_stroke_width)
                .toFloat()
        emptyCircledPaint.style = Paint.Style.STROKE
        emptyCircledPaint.color = ContextCompat.getColor(context, R.color.black)

        textPaintIdeal = Paint(paint)
        textPaintIdeal.color = ContextCompat.getColor(context, R.color.purple)
        textPaintIdeal.textSize = resources.getDimensionPixelSize(R.dimen.ks_icon_text_size).toFloat()
        textPaintIdeal.isFakeBoldText = true

        textPaintOuter = Paint(paint)
        textPaintOuter.color = ContextCompat.getColor(context, R.color.white)

        // Copied from textPaintIdeal so it keeps the text size and fake bold; only the color
        // differs.
        textPaintNotIdeal = Paint(textPaintIdeal)
        textPaintNotIdeal.color = ContextCompat.getColor(context, R.color.dark_bg)

        healthCheckDotPaint = Paint(paint)
        healthCheckDotPaint.color = ContextCompat.getColor(context, R.color.health_check_yellow)

        healthCheckDotPaintOuter = Paint(paint)
        healthCheckDotPaintOuter.color = ContextCompat.getColor(context, R.color.purple)
    }

    // key currently pressed; CENTER_OPTION stands for the center
    var clickedKey: DeviceGroupStatus.Key? = null

    /**
     * Draws in a fixed order so later layers cover earlier ones: first the outer ring, then for
     * each key the spoke, item circle, icon or initial, press overlay and health-check dot, and
     * last the center disc, shield and center press overlay.
     */
    override fun onDraw(canvas: Canvas?) {
        super.onDraw(canvas)

        // The whole drawing runs inside safeLet with the canvas and the state; a null result from
        // safeLet is logged as not ready.
        if (safeLet(canvas, deviceGroupState) { canvas, deviceGroupState ->
                val centerX = canvas.width / 2
                val centerY = canvas.height / 2

                // The orbit keeps circlePadding free horizontally and half an item free
                // vertically. Example: a 1000x800 canvas with padding 40 and itemWidth 120 gives
                // min(460, 340) = 340.
                val orbitRadius = min(centerX - circlePadding, centerY - itemWidth / 2)

                val refStatus = deviceGroupState.minKeyStatus()

                // Group status takes precedence over key status: restricted or expired access
                // gives the ring the accent stroke before refStatus is checked.
                val vaultPaint = when {
                    deviceGroupState.status == DeviceGroupStatus.Restricted -> compromisedStateCirclePaintStrokeOnly
                    deviceGroupState.status == DeviceGroupStatus.UnRestricted.KeysetAccessExpired -> compromisedStateCirclePaintStrokeOnly
                    refStatus == DeviceGroupStatus.Key.Status.SetupIncomplete -> emptyStateCirlcePaintStrokeOnly
                    refStatus == DeviceGroupStatus.Key.Status.KeyMismatch -> compromisedStateCirclePaintStrokeOnly
                    else -> idealStateCirclePaintStrokeOnly
                }

                canvas.drawCircle(centerX.toFloat(), centerY.toFloat(), orbitRadius.toFloat(), vaultPaint)

                val keys = getOrderedKeys(deviceGroupState)

                // Exactly five keys use the five-point layout; any other count, including fewer,
                // uses the six-point layout.
                val positions = if (keys.size == 5) {
                    create5Points(orbitRadius.toLong())
                } else {
                    create6Points(orbitRadius.toLong())
                }

                // Draws only as many items as every list can supply, so the indexing of positions,
                // icons and keys below stays in bounds; if any list is empty, nothing in this
                // block runs.
                listOf(positions.size, iconBitmaps.size, iconBitmapsDisabled.size, keys.size).minOrNull()?.takeIf { it > 0 }?.run {
                    (0..this - 1).forEach { i ->

                        val key = keys[i]
                        val status = key.status

                        val point = positions[i]
                        // Records where each location type was drawn; entries are overwritten on
                        // each draw but never removed here.
                        locationTypesToPoints[key.locationType] = point

                        var iconBitmap = iconBitmaps[i]
                        val iconBitmapDisabled = iconBitmapsDisabled[i]

                        val user = key.deviceGroupPermission

                        val x = centerX + point.x.toFloat()
                        // point.y is subtracted so that a positive y places an item above the
                        // center, since canvas y grows downward.
                        val y = centerY - point.y.toFloat()

                        // draw spoke line
                        when (status) {
                            // Only these statuses get a spoke; keys with any other status are left
                            // unconnected to the center.
                            Compromised, Ok, NotBackedUp -> {
                                canvas.drawLine(centerX.toFloat(), centerY.toFloat(), x, y, spokeLinePaint)
                            }
                            else -> {}
                        }

                        // draw color under icon
                        when (status) {
                            Compromised, KeyMismatch, NotBackedUp -> {
                                // The inner circle is inset by circleStrokeWidth so the outer
                                // color shows as a ring around it.
                                canvas.drawCircle(x, y, itemWidth.toFloat() / 2, disabledItemPaintOuter)
                                canvas.drawCircle(x, y, itemWidth.toFloat() / 2 - circleStrokeWidth, disabledItemPaintInner)
                            }
                            SetupIncomplete, Expired -> {
                                canvas.drawCircle(x, y, itemWidth.toFloat() / 2, disabledItemPaintOuter)
                                canvas.drawCircle(x, y, itemWidth.toFloat() / 2 - circleStrokeWidth, disabledItemPaintInner)
                            }
                            else -> {
                                canvas.drawCircle(x, y, itemWidth.toFloat() / 2, idealItemCirclePaintInner)
                                canvas.drawCircle(x, y, itemWidth.toFloat() / 2 - circleStrokeWidth, idealItemCirclePaintOuter)
                            }
                        }

                        // draw icon or text
                        if (user?.signingUser != null && key.locationType != "g") {

                            // Initials are drawn for keys with a signing user, except location
                            // type g, which always shows its icon; problem statuses use the darker
                            // text color.
                            val textPaint = when (status) {
                                Compromised, KeyMismatch, SetupIncomplete, Restricted, NotSupported -> textPaintNotIdeal
                                else -> textPaintIdeal
                            }

                            // white out background
                            canvas.drawCircle(x, y, iconSide.toFloat() / 2, textPaintOuter)

                            // A signing user without a display initial shows a dash.
                            val t = user?.signingUser?.displayInitial ?: "-"
                            drawTextCentered(t, x.toInt(), y.toInt(), textPaint, canvas)
                        } else {

                            // swap bitmaps
                            when (status) {
                                // The same problem statuses as in the text branch switch to the
                                // disabled icon for this position.
                                Compromised, KeyMismatch, SetupIncomplete, Restricted, NotSupported -> {
                                    iconBitmap = iconBitmapDisabled
                                }
                                else -> {}
                            }

                            // draw user icon
                            canvas.drawBitmap(iconBitmap, x - (iconBitmap.width / 2), y - (iconBitmap.height / 2), null)
                        }

                        // Darkens the item the finger is on; the match is by locationType, not by
                        // object identity.
                        clickedKey?.run {
                            if (locationType == key.locationType) {
                                // overlay display
                                canvas.drawCircle(x, y, itemWidth.toFloat() / 2, darkClickOverlay)
                            }
                        }

                        // The dot sits up and to the right of the item center, 1.5 radii right and
                        // half a radius up, and the outer ring is drawn first so the inner dot
                        // covers its middle. Example: a radius of 8 puts it 12 px right and 4 px
                        // up.
                        if (key.needsHealthCheck) {
                            // draw health check dot
                            canvas.drawCircle((x + healthCheckDotRadius * 1.5).toFloat(),
                                    y - healthCheckDotRadius / 2,
                                    healthCheckDotRadius + healthCheckOuterWidth,
                                    healthCheckDotPaintOuter)

                            canvas.drawCircle((x + healthCheckDotRadius * 1.5).toFloat(),
                                    y - healthCheckDotRadius / 2,
                                    healthCheckDotRadius,
                                    healthCheckDotPaint)
                        }
                    }
                }

                // draw center background
                val sideX: Float = (itemWidth.toFloat() / 2 * 1.1).toFloat()
                // The center disc is 10% wider than an item, so its radius is itemWidth/2*1.1; for
                // example, an itemWidth of 120 gives 66.
                canvas.drawCircle(centerX.toFloat(), centerY.toFloat(), sideX, idealCenterCirclePaint)

                // draw center icon
                val logoOval: Bitmap = if (deviceGroupState.status == DeviceGroupStatus.Restricted) {
                    blackShieldBitmap
                } else if (deviceGroupState.status == DeviceGroupStatus.UnRestricted.KeysetAccessExpired) {
                    pinkShieldBitmap
                } else {
                    when (refStatus) {
                        DeviceGroupStatus.Key.Status.SetupIncomplete -> blackShieldBitmap
                        DeviceGroupStatus.Key.Status.KeyMismatch -> pinkShieldBitmap
                        else -> greenShieldBitmap
                    }
                }

                // Centers the chosen shield on the view; the shield follows the same precedence as
                // the ring paint, group status first and refStatus second.
                canvas.drawBitmap(logoOval,
                        centerX.toFloat() - (logoOval.width / 2),
                        centerY.toFloat() - (logoOval.height / 2),
                        null)

                clickedKey?.run {
                    // The center overlay uses the disc radius sideX so it covers the whole center
                    // disc.
                    if (locationType == CENTER_OPTION) {
                        // overlay display
                        canvas.drawCircle(centerX.toFloat(), centerY.toFloat(), sideX, darkClickOverlay)
                    }
                }
            } == null) {
            logger.warn("onDraw called but not ready: canvas=$canvas")
        }

        // Runs the pending callback once after this draw, whether or not the state was ready, then
        // clears it; the elvis branch only logs when no callback was set.
        oneOffOnPostDraw?.run {
            run()
            oneOffOnPostDraw = null
        } ?: logger.warn("no oneOffOnPostDraw")
    }

    /**
     * Drops Optional keys and sorts by the fixed location order a, c, b, d, e, g. A location type
     * outside that list has index -1 and sorts first; for example, types b, x, a come out as x, a,
     * b. sortedWith is stable, so keys with equal types keep their order.
     */
    private fun getOrderedKeys(deviceGroupState: DeviceGroupState): List<DeviceGroupStatus.Key> {
        return deviceGroupState.keys.filter {
            it.status != Optional
        }.sortedWith(compareBy {
            val order = listOf("a", "c", "b", "d", "e", "g")
            order.indexOf(it.locationType)
        })
    }

    /**
     * Set by callers to run after the next draw; onDraw clears it after one run.
     */
    var oneOffOnPostDraw: Runnable? = null

    /**
     * Filled by onDraw with the last drawn point for each location type, relative to the view
     * center with y pointing up.
     */
    val locationTypesToPoints = mutableMapOf<String, Point>()

    companion object {
        val logger: Logger = LoggerFactory.getLogger(KeyShieldView::class.java)
        // Synthetic locationType that marks a press on the center disc.
        const val CENTER_OPTION = "center_option"
    }

    /**
     * Forwards the selection only when the router, the state and the user are all non-null; a null
     * key means the center was chosen.
     */
    private fun onClick(key: DeviceGroupStatus.Key?) {
        safeLet(keysetViewRouter, deviceGroupState, user) { keysetViewRouter, deviceGroupState, user ->
            keysetViewRouter.onKeySelected(deviceGroupState.deviceGroup, user, false, key)
        }
    }

    /**
     * Returning true for other actions, including ACTION_DOWN, keeps the view receiving the rest
     * of the gesture; UP and CANCEL end the gesture and return false.
     */
    override fun onTouchEvent(event: MotionEvent?): Boolean {
        // A cancelled gesture clears the pressed item and repaints without selecting anything.
        if (event?.action == MotionEvent.ACTION_CANCEL) {
            clickedKey = null
            invalidate()
            return false
        }
        // A release selects whatever is pressed, then clears the press and repaints; a release
        // with nothing pressed only repaints.
        if (event?.action == MotionEvent.ACTION_UP) {
            clickedKey?.run {
                if (locationType == CENTER_OPTION) {
                    onClick(null)
                } else {
                    onClick(clickedKey)
                }
            }
            clickedKey = null
            invalidate()
            return false
        }

        // Hit-testing runs only once a state exists; a touch within half an item width of the view
        // center counts as the center.
        safeLet(event, deviceGroupState) { event, deviceGroupState ->
            // center
            if (distance(event.x.toDouble(), event.y.toDouble(), width / 2.0, height / 2.0) <= itemWidth / 2) {
                logger.debug("center click")
                // The center press is stored as a synthetic key so onDraw and the release handler
                // can recognize it by CENTER_OPTION.
                clickedKey = Key(CENTER_OPTION, Key.Status.Ok)
                invalidate()
            } else {
                // items
                val centerX = width / 2
                val centerY = height / 2

                // same radius as used for drawing, so taps hit the drawn icons
                val orbitRadius = min(centerX - circlePadding, centerY - itemWidth / 2)

                // Uses the same key ordering and point layout as onDraw, so index i here matches
                // item i drawn there.
                val keys = getOrderedKeys(deviceGroupState)
                val (points, locationKeys) = if (keys.size == 5) create5Points(orbitRadius.toLong()) to listOf("a", "b", "c", "d", "e") else create6Points(orbitRadius.toLong()) to listOf("a", "b", "c", "d", "e", "g")

                points.zip(locationKeys).forEachIndexed { index, (point, name) ->

                    val x = centerX + point.x.toFloat()
                    val y = centerY - point.y.toFloat()

                    // The index guard skips layout points that have no key. itemWidth / 2 is
                    // integer division, so an itemWidth of 121 gives a hit radius of 60. When
                    // several items match, the last one wins.
                    if (index < keys.size && distance(event.x.toDouble(), event.y.toDouble(), x.toDouble(), y.toDouble()) <= itemWidth / 2) {
                        clickedKey = keys[index]
                        invalidate()
                    }
                }
            }
        }
        return true
    }

    /**
     * Null until setState runs; drawing and touch hit-testing are skipped while it is null.
     */
    private var deviceGroupState: DeviceGroupState? = null
    private var user: User? = null

    /**
     * Replaces the state and the user, then invalidates so the next draw shows them; a null user
     * only blocks onClick.
     */
    fun setState(
            deviceGroupState: DeviceGroupState,
            user: User?
    ) {
        this.deviceGroupState = deviceGroupState
        this.user = user
        invalidate()
    }
}
