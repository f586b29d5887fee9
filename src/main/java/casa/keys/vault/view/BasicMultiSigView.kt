/*
 * Draws a keyset of up to three keys as circles joined by lines to a central shield, and turns
 * taps on those circles into router calls. Setting deviceGroupState triggers a redraw, and onDraw
 * picks one key per circle by locationType, lays the circles out from the view size and itemWidth,
 * then reports the drawn anchor positions through drawnCallback. onTouchEvent shares clickedKey
 * with onDraw: a press inside a circle stores that key and redraws it with an overlay, and the
 * release hands it to keyOnClick. The router and user must be set for a release to reach the
 * router.
 */
package casa.keys.vault.view

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Point
import android.util.AttributeSet
import android.view.MotionEvent

import androidx.appcompat.content.res.AppCompatResources
import androidx.core.graphics.drawable.toBitmap

import casa.keys.vault.DeviceGroupStatus
import casa.keys.vault.R
import casa.keys.vault.activity.ReduxBaseActivity
import casa.keys.vault.model.User
import casa.keys.vault.redux.impl.composite.DeviceGroupState
import casa.keys.vault.router.KeysetViewRouter
import casa.keys.vault.safeLet
import casa.keys.vault.ui.distance

import org.slf4j.Logger
import org.slf4j.LoggerFactory

@SuppressLint("ClickableViewAccessibility")
class BasicMultiSigView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0
) : KeysetView(context, attrs, defStyleAttr) {

    /**
     * Each assignment calls invalidate, so a new state is drawn on the next frame without any
     * extra call.
     */
    var deviceGroupState: DeviceGroupState? = null
        set(value) {
            field = value
            invalidate()
        }

    /**
     * Called at the end of every onDraw that reaches the drawing block; the middle argument
     * receives the center shield's point.
     */
    var drawnCallback: ((leftAnchor: Point, topAnchor: Point, rightAnchor: Point) -> Unit)? = null

    /**
     * The same three Point objects are mutated on every draw, so a callback that keeps them sees
     * them change on later frames.
     */
    data class AnchorPoints(
        var leftPoint: Point = Point(-1, -1),
        var rightPoint: Point = Point(-1, -1),
        var centerPoint: Point = Point(-1, -1)
    )

    var anchorPoints = AnchorPoints()

    /**
     * Null when the context is not a ReduxBaseActivity.
     */
    val keysetViewRouter = (context as? ReduxBaseActivity)?.let {
        KeysetViewRouter(it)
    }

    val centerIconOffset: Int

    val bgPaint: Paint

    val casaBitmapOk: Bitmap
    val mobileBitmapOk: Bitmap
    val hwBitmapOk: Bitmap
    val homeBitmapOk: Bitmap
    val safeBitmapOk: Bitmap

    val blackShieldBitmap: Bitmap
    val greenShieldBitmap: Bitmap
    val pinkShieldBitmap: Bitmap

    var user: User? = null

    init {
        val res = context.resources

        val paint = Paint()
        paint.isAntiAlias = true



        centerIconOffset = res.getDimensionPixelSize(R.dimen.bm_center_icon_offset)

        bgPaint = Paint(paint)
        bgPaint.color = res.getColor(R.color.dark_bg)

        casaBitmapOk =
            AppCompatResources.getDrawable(context, R.drawable.ic_casa_logo_white_square)!!.toBitmap()
        mobileBitmapOk =
            AppCompatResources.getDrawable(context, R.drawable.ic_phone)!!.toBitmap()
        hwBitmapOk =
            AppCompatResources.getDrawable(context, R.drawable.ic_hw_key_white)!!.toBitmap()
        homeBitmapOk =
            AppCompatResources.getDrawable(context, R.drawable.ic_home_white)!!.toBitmap()
        safeBitmapOk =
            AppCompatResources.getDrawable(context, R.drawable.ic_safe_white)!!.toBitmap()


        // Shields are scaled to 46% of itemWidth, so an itemWidth of 100 gives 46 by 46 pixel
        // bitmaps; the other icons keep the drawable's own size. itemWidth is read here during
        // construction, so later changes to it do not resize them.
        val shieldSize = (itemWidth * 0.46).toInt()
        blackShieldBitmap =
            AppCompatResources.getDrawable(context, R.drawable.ic_basicmultisig_black)!!
                .toBitmap(shieldSize, shieldSize)

        greenShieldBitmap =
            AppCompatResources.getDrawable(context, R.drawable.ic_basicmultisig_green)!!
                .toBitmap(shieldSize, shieldSize)

        pinkShieldBitmap =
            AppCompatResources.getDrawable(context, R.drawable.ic_basicmultisig_pink)!!
                .toBitmap(shieldSize, shieldSize)

    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)


        safeLet(canvas, deviceGroupState) { canvas, displayModel ->

            val centerX = this@BasicMultiSigView.width / 2
            val centerY = this@BasicMultiSigView.height / 2

            val (topX, topY) = topCirclePoint()
            val (casaX, casaY) = casaCirclePoint()

            // The group's overall status decides the shield colour, the Restricted overlay, and is
            // passed to every drawLine and drawKeyCircle call.
            val status = displayModel.minKeyStatus()

            // Reset on every draw so a side with no matching key reports (-1, -1) to drawnCallback
            // instead of an old position.
            anchorPoints.leftPoint.set(-1, -1)
            anchorPoints.rightPoint.set(-1, -1)

            // Only the first key with locationType "e" is drawn, in the bottom middle circle, with
            // its line to the shield drawn before the circle.
            displayModel.keys.find { it.locationType == "e" }?.let { casaKey ->

                drawLine(canvas, casaX.toInt(), casaY, centerX, topY, casaKey.status, status)

                drawKeyCircle(casaKey, canvas, casaX, casaY, casaBitmapOk, status)
            }


            // The left circle takes the first key whose locationType is "f" or "b"; "b" gets the
            // home icon, any other gets the hardware key icon.
            displayModel.keys.find { it.locationType == "f" || it.locationType == "b" }
                ?.let { hwKey ->
                    val (x, y) = leftCirclePoint()
                    val xInt = x.toInt()

                    drawLine(canvas, xInt, y, centerX, topY, hwKey.status, status)


                    val icon = when (hwKey.locationType) {
                        "b" -> homeBitmapOk
                        else -> hwBitmapOk
                    }

                    drawKeyCircle(hwKey, canvas, x, y, icon, status)

                    anchorPoints.leftPoint.x = xInt
                    anchorPoints.leftPoint.y = y.toInt()

                }

            // The right circle takes the first key whose locationType is "a" or "d"; "d" gets the
            // safe icon, any other gets the phone icon.
            displayModel.keys.find { it.locationType == "a" || it.locationType == "d" }
                ?.let { mobileKey ->

                    val (x, y) = rightCirclePoint()
                    val xInt = x.toInt()

                    drawLine(canvas, xInt, y, centerX, topY, mobileKey.status, status)

                    val icon = when (mobileKey.locationType) {
                        "d" -> safeBitmapOk
                        else -> mobileBitmapOk
                    }

                    drawKeyCircle(mobileKey, canvas, x, y, icon, status)

                    anchorPoints.rightPoint.x = xInt
                    anchorPoints.rightPoint.y = y.toInt()
                }

            // The center circle is 10% wider than half of itemWidth, so an itemWidth of 100 gives
            // a radius of 55, while touches count only within 50. It is drawn after the lines so
            // it covers their ends.
            val radius = ((itemWidth.toFloat() / 2) * 1.1).toFloat()

            canvas.drawCircle(topX, topY, radius, idealCenterCirclePaint)

            if (status == DeviceGroupStatus.Key.Status.Restricted) {
                canvas.drawCircle(topX, topY, radius, darkClickOverlay)
            }

            // Compromised, KeyMismatch and Expired show pink, SetupIncomplete and Restricted show
            // black, and Ok or any other status shows green.
            val bitmap = when (status) {
                DeviceGroupStatus.Key.Status.Compromised -> pinkShieldBitmap
                DeviceGroupStatus.Key.Status.KeyMismatch -> pinkShieldBitmap
                DeviceGroupStatus.Key.Status.Expired -> pinkShieldBitmap
                DeviceGroupStatus.Key.Status.SetupIncomplete -> blackShieldBitmap
                DeviceGroupStatus.Key.Status.Ok -> greenShieldBitmap
                DeviceGroupStatus.Key.Status.Restricted -> blackShieldBitmap
                else -> greenShieldBitmap
            }

            // Offsets by half the bitmap size so the shield is centered on the top circle.
            canvas.drawBitmap(
                bitmap,
                centerX.toFloat() - bitmap.width / 2,
                topY - bitmap.height / 2,
                null
            )

            // Darkens the shield while the center marker key from onTouchEvent is held down.
            if (clickedKey?.locationType == "center_option") {
                canvas.drawCircle(topX, topY, radius, darkClickOverlay)
            }

            anchorPoints.centerPoint.x = topX.toInt()
            anchorPoints.centerPoint.y = topY.toInt()

            drawnCallback?.invoke(
                anchorPoints.leftPoint,
                anchorPoints.centerPoint,
                anchorPoints.rightPoint
            )

        }
    }

    /**
     * With itemWidth 100, circlePadding 40 and height 600 this gives (50, 440): one and a half
     * item widths plus a quarter of the padding above the bottom edge.
     */
    private fun leftCirclePoint(): Pair<Float, Float> {

        val x = itemWidth / 2
        val y = height - (itemWidth * 1.5) - (circlePadding / 4)

        return Pair(x.toFloat(), y.toFloat())
    }

    /**
     * Mirrors the left circle: with width 400 and the numbers above, it gives (350, 440).
     */
    private fun rightCirclePoint(): Pair<Float, Float> {

        val x = this@BasicMultiSigView.width - itemWidth / 2
        val y = this@BasicMultiSigView.height - (itemWidth * 1.5) - (circlePadding / 4)


        return Pair(x.toFloat(), y.toFloat())
    }

    /**
     * Sits half an item width plus a quarter of the padding above the bottom; with the numbers
     * above, (width / 2, 540).
     */
    private fun casaCirclePoint(): Pair<Float, Float> {

        val x = this.width / 2

        val y = this.height - (itemWidth / 2) - (circlePadding / 4)

        return Pair(x.toFloat(), y.toFloat())
    }

    /**
     * Sits half an item width plus a quarter of the padding below the top; with itemWidth 100 and
     * circlePadding 40, y is 60.
     */
    private fun topCirclePoint(): Pair<Float, Float> {

        val x = this@BasicMultiSigView.width / 2

        val y = (itemWidth / 2) + (circlePadding / 4).toFloat()

        return Pair(x.toFloat(), y)
    }

    override fun onTouchEvent(event: MotionEvent?): Boolean {

        // A Restricted group takes no touches at all, so nothing can be pressed or selected.
        if (deviceGroupState?.minKeyStatus() == DeviceGroupStatus.Key.Status.Restricted) {
            return false
        }

        if (event == null) {
            return false
        }

        // A cancelled gesture drops the pressed key without calling the router.
        if (event.action == MotionEvent.ACTION_CANCEL) {
            clickedKey = null
            invalidate()
            return false
        }

        // On release the pressed key is sent on, with the center marker turned into a null key;
        // clickedKey is then cleared and the overlay removed.
        if (event.action == MotionEvent.ACTION_UP) {
            safeLet(clickedKey) { clickedKey ->
                if (clickedKey.locationType == "center_option") {
                    keyOnClick(null)
                } else {
                    keyOnClick(clickedKey)
                }
            }

            clickedKey = null
            invalidate()
            return false
        }

        // Every other action, such as down or move, tests the four circles in turn; a later hit
        // replaces an earlier one, and leaving all circles does not clear clickedKey.
        leftCirclePoint().let { (x, y) ->
            val distance = distance(event.x.toDouble(), event.y.toDouble(), x.toDouble(), y.toDouble())
            if (distance <= itemWidth / 2) {

                deviceGroupState?.keys?.find { it.locationType == "f" || it.locationType == "b" }
                    ?.let { clickedKey ->
                        this.clickedKey = clickedKey
                        invalidate()
                    }

            }
        }

        casaCirclePoint().let { (x, y) ->
            val distance = distance(event.x.toDouble(), event.y.toDouble(), x.toDouble(), y.toDouble())
            if (distance <= itemWidth / 2) {

                deviceGroupState?.keys?.find { it.locationType == "e" }?.let { clickedKey ->
                    this.clickedKey = clickedKey
                    invalidate()
                }

            }
        }

        rightCirclePoint().let { (x, y) ->
            val distance = distance(event.x.toDouble(), event.y.toDouble(), x.toDouble(), y.toDouble())
            if (distance <= itemWidth / 2) {

                deviceGroupState?.keys?.find { it.locationType == "a" || it.locationType == "d" }
                    ?.let { clickedKey ->
                        this.clickedKey = clickedKey
                        invalidate()
                    }

            }
        }

        // The center shield has no key of its own; a marker key stands in for it
        topCirclePoint().let { (x, y) ->
            val distance = distance(event.x.toDouble(), event.y.toDouble(), x.toDouble(), y.toDouble())
            if (distance <= itemWidth / 2) {
                // Its status is Ok so the marker itself carries no warning state.
                clickedKey = DeviceGroupStatus.Key(
                        "center_option",
                        DeviceGroupStatus.Key.Status.Ok
                    )
                invalidate()
            }
        }


        // Returning true keeps the following move and up events of the gesture coming to this
        // view.
        return true
    }


    /**
     * Passes the router, state and user to safeLet together; the key is null when the center
     * shield was tapped.
     */
    private fun keyOnClick(key: DeviceGroupStatus.Key?) =
        safeLet(keysetViewRouter, deviceGroupState, user) { router, displayModel, user ->

            router.onKeySelected(displayModel.deviceGroup, user, false, key)
        }

    companion object {

        val logger: Logger = LoggerFactory.getLogger(BasicMultiSigView::class.java)
    }

}
