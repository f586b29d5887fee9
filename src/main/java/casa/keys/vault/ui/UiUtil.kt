/*
 * Top-level helpers shared by activities and views: progress and full-screen alert dialogs, the
 * toolbar back arrow and status-bar colour, sliding activity transitions, bitmap downsampling, QR
 * rendering, text spans, and pixel and position arithmetic. Most functions act directly on the
 * views or activity passed in and keep no state of their own. The resource-ID alert-dialog
 * overload resolves its strings and forwards to the String overload, which does all of the layout.
 * decodeSampledBitmap relies on calculateInSampleSize reading the bounds from a first decode. The
 * logger and digit-button map at the bottom are shared by position and
 * setupStaticEntryNumIntegration.
 */
package casa.keys.vault.ui

import android.app.Activity
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.res.ColorStateList
import android.content.res.Resources
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Point
import android.graphics.PorterDuff
import android.text.SpannableString
import android.text.Spanned
import android.text.style.ForegroundColorSpan
import android.text.style.URLSpan
import android.util.DisplayMetrics
import android.view.View
import android.view.ViewGroup
import android.widget.HorizontalScrollView
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toolbar

import androidx.annotation.ColorRes
import androidx.annotation.DrawableRes
import androidx.annotation.IdRes
import androidx.annotation.StringRes
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.content.res.AppCompatResources
import androidx.compose.runtime.SnapshotMutationPolicy
import androidx.core.app.ActivityOptionsCompat
import androidx.core.content.ContextCompat
import androidx.core.view.children
import androidx.transition.Fade
import androidx.transition.TransitionManager

import casa.keys.vault.R
import casa.keys.vault.activity.BaseActivity
import casa.keys.vault.model.locationTypeToDrawableResource
import casa.keys.vault.util.onClick
import casa.keys.vault.view.AppButton
import casa.keys.vault.view.StaticInputView

import com.google.zxing.BarcodeFormat
import com.google.zxing.EncodeHintType
import com.google.zxing.qrcode.QRCodeWriter
import com.jaeger.library.StatusBarUtil

import org.slf4j.Logger
import org.slf4j.LoggerFactory

import kotlin.math.ceil
import kotlin.math.max
import kotlin.math.pow
import kotlin.math.sqrt

/**
 * Shows a progress dialog at once and returns it so the caller can dismiss it later; with a null
 * message the layout's message text stays as inflated.
 */
fun showProgress(context: Context, message: String? = null): DialogInterface
{
    val builder = AlertDialog.Builder(context, R.style.TransparentDialog)

    val dialogLayout = View.inflate(context, R.layout.dialog_progress, null)

    message?.let {
        dialogLayout.findViewById<TextView>(R.id.message).text = it
    }

    builder.setView(dialogLayout)

    return builder.create().apply {
        // A dim of 0.9 nearly hides the content behind; window can be null, hence the safe call.
        window?.setDimAmount(0.9f)

        show()
    }
}


/**
 * Logs display size, density and dpi values at info level for diagnostics; nothing is returned or
 * changed.
 */
fun logScreenMetrics(activity: Activity, logger: Logger) {
    val display = activity.windowManager.defaultDisplay
    val size = Point()
    display.getSize(size)
    val x = size.x
    val y = size.y

    val metrics = DisplayMetrics()
    activity.windowManager.defaultDisplay.getMetrics(metrics)
    val heightPixels = metrics.heightPixels
    val widthPixels = metrics.widthPixels
    val densityDpi = metrics.densityDpi
    val xdpi = metrics.xdpi
    val ydpi = metrics.ydpi
    val screenHeight = display.height
    val screenWidth = display.width

    logger.info("\n\n   width        = $x" +
            "\n   height       = $y" +
            "\n   widthPixels  = $widthPixels" +
            "\n   heightPixels = $heightPixels" +
            "\n   densityDpi   = $densityDpi" +
            "\n   density      = ${activity.resources.displayMetrics.density}" +
            "\n   densityName  = ${getDensityName(activity)}" +
            "\n   xdpi         = $xdpi" +
            "\n   ydpi         = $ydpi" +
            "\n   widthDpi     = ${metrics.widthPixels / metrics.density}" +
            "\n   heightDpi    = ${metrics.heightPixels / metrics.density}" +
            "\n\n   screenHeight = $screenHeight" +
            "\n   screenWidth  = $screenWidth" +
            "\n   long/notlong = ${if (activity.resources.getBoolean(R.bool.is_long)) "long" else "notlong"}" +
            "\n\n\n    ")
}

/**
 * Maps the density scale to a bucket name by the first branch that matches from the top, e.g.
 * 2.625 is at least 2.0 but below 3.0, so it yields "xhdpi"; anything under 1.0 falls through to
 * "ldpi".
 */
private fun getDensityName(context: Context): String {
    val density = context.resources.displayMetrics.density.toDouble()

    return when {
        density >= 4.0 -> "xxxhdpi"
        density >= 3.0 -> "xxhdpi"
        density >= 2.0 -> "xhdpi"
        density >= 1.5 -> "hdpi"
        density >= 1.0 -> "mdpi"
        else -> "ldpi"
    }
}


/**
 * Resolves title and message from resources and delegates to the String overload; here the
 * positive button and its handler are required. cancelOutside is not passed, so it keeps its
 * default of false.
 */
fun Activity.alertDialog(
        @StringRes title: Int,
        @StringRes message: Int,
        @StringRes
        positiveButtonText: Int,
        onPositiveClick: (DialogInterface) -> Unit,
        @StringRes
        negativeButtonText: Int? = null,
        onNegativeClick: ((DialogInterface) -> Unit)? = null,
        @DrawableRes
        image: Int? = R.drawable.purple_circle_with_checkmark
) {
    alertDialog(
            getString(title),
            getString(message),
            positiveButtonText,
            onPositiveClick,
            negativeButtonText,
            onNegativeClick,
            image = image)
}


/**
 * Builds, shows and returns a full-screen dialog whose buttons, image, title and message are
 * placed by absolute top margins computed from the screen height in pixels. The returned dialog is
 * the same one the button handlers dismiss.
 */
fun Activity.alertDialog(
    title: String,
    message: String,
    @StringRes
    positiveButtonText: Int? = null,
    onPositiveClick: ((DialogInterface) -> Unit)? = null,
    @StringRes
    negativeButtonText: Int? = null,
    onNegativeClick: ((DialogInterface) -> Unit)? = null,
    cancelOutside: Boolean = false,
    @DrawableRes
    image: Int? = R.drawable.purple_circle_with_checkmark
) : AlertDialog = this.run {

    val builder = AlertDialog.Builder(this, R.style.FullScreenDialog)
    val dialogLayout = View.inflate(this, R.layout.dialog_with_pos_neg, null)
    val dm = resources.displayMetrics

    val posBtn = dialogLayout.findViewById<AppButton>(R.id.positive_btn)
    val negBtn = dialogLayout.findViewById<AppButton>(R.id.negative_btn)

    val positiveParams = posBtn.layoutParams as ViewGroup.MarginLayoutParams
    val negativeParams = negBtn.layoutParams as ViewGroup.MarginLayoutParams

    posBtn.text = resources.getText(positiveButtonText ?: R.string.ok)
    // With no negative button the positive one sits 127 rounded-up density units above the bottom;
    // with one it moves up to 189, leaving room for the negative button below it. E.g.
    // heightPixels 2000 and density 2.75 give ceil 3, so without a negative button the margin is
    // 2000 - 381 = 1619.
    positiveParams.topMargin = dm.heightPixels - (if (negativeButtonText == null) 127 else 189) * ceil(dm.density).toInt()
    // Width is the screen width less a fixed 140 pixels, not scaled by density.
    positiveParams.width = dm.widthPixels - 140
    posBtn.layoutParams = positiveParams
    posBtn.visibility = View.VISIBLE

    // The negative button is filled in and shown only when a label is given; otherwise it keeps
    // its inflated visibility.
    negativeButtonText?.let {
        negBtn.text = resources.getText(it)
        negativeParams.topMargin = dm.heightPixels - ceil(dm.density).toInt() * 127
        negativeParams.width = dm.widthPixels - 140
        negBtn.layoutParams = negativeParams
        negBtn.visibility = View.VISIBLE
    }

    val messageTxt = dialogLayout.findViewById<TextView>(R.id.message)
    messageTxt.text = message

    val imageIv = dialogLayout.findViewById<ImageView>(R.id.mainIv)

    val titleTxt = dialogLayout.findViewById<TextView>(R.id.title)
    titleTxt.text = title

    val imageParams = imageIv.layoutParams as ViewGroup.MarginLayoutParams
    val titleParams = titleTxt.layoutParams as ViewGroup.MarginLayoutParams
    val messageParams = messageTxt.layoutParams as ViewGroup.MarginLayoutParams

    // Without an image, the title moves up to one sixth of the height; with one, it starts at one
    // third, leaving the image at one sixth above it. The message's top margin is always 130
    // pixels more than the title's.
    if (image == null) {
        titleParams.topMargin = dm.heightPixels / 6
        messageParams.topMargin = dm.heightPixels / 6 + 130
    } else {
        titleParams.topMargin = dm.heightPixels / 3
        messageParams.topMargin = dm.heightPixels / 3 + 130
    }

    titleTxt.layoutParams = titleParams
    messageTxt.layoutParams = messageParams

    image?.let {
        imageIv.setImageDrawable(AppCompatResources.getDrawable(this, it))
        imageParams.topMargin = dm.heightPixels / 6

        imageIv.layoutParams = imageParams
        imageIv.visibility = View.VISIBLE
    }

    builder.setView(dialogLayout)
    // cancelOutside sets the whole dialog's cancelable flag, so it governs both back presses and
    // outside touches.
    builder.setCancelable(cancelOutside)
    val dialog = builder.create()

    // Each button runs its callback, if any, before dismissing, so the callback receives a dialog
    // that is still open.
    posBtn.setOnClickListener {
        onPositiveClick?.also { it(dialog) }
        dialog.dismiss()
    }

    negBtn.setOnClickListener {
        onNegativeClick?.also { it(dialog) }
        dialog.dismiss()
    }

    // While the activity is finishing the dialog is not shown but is still returned.
    if (!isFinishing) dialog.show()
    dialog
}


fun Activity.setupActionBarArrowOnlyNoTitle() = setupActionBarArrowOnly(this)

/**
 * Looks up R.id.toolbar in the activity; the !! throws if the layout has none.
 */
fun setupActionBarArrowOnly(
        activity: Activity,
        @ColorRes backArrowColorRes: Int = R.color.purple) =
        setupActionBarArrowOnly(activity.findViewById<View>(R.id.toolbar)!!, activity, backArrowColorRes)

/**
 * Installs the toolbar found under view as the activity's action bar, showing only an up arrow
 * tinted with the given colour that calls onBackPressed. Nothing happens when activity is null;
 * with no toolbar, setActionBar receives null and the tint and click steps are skipped.
 */
fun setupActionBarArrowOnly(
        view: View,
        activity: Activity?,
        @ColorRes backArrowColorRes: Int = R.color.purple) {

    activity?.also {
        val toolbar: Toolbar? = view.findViewById(R.id.toolbar)

        it.setActionBar(toolbar)
        it.actionBar?.also { actionBar ->
            actionBar.setDisplayHomeAsUpEnabled(true)
            // A null title leaves only the arrow visible.
            actionBar.title = null

            toolbar?.also { bar -> bar.navigationIcon?.setColorFilter(
                    it.resources.getColor(backArrowColorRes),
                    PorterDuff.Mode.SRC_ATOP)
            }

            toolbar?.also { bar -> bar.setNavigationOnClickListener { _ -> it.onBackPressed() } }
        }
    }
}


/**
 * Puts the status bar in the library's light mode and paints it an opaque colour, white by
 * default.
 */
fun setLightStatusBar(activity: Activity, @ColorRes colorRes: Int = R.color.white) {
    StatusBarUtil.setLightMode(activity)
    StatusBarUtil.setColorNoTranslucent(
            activity, ContextCompat.getColor(activity, colorRes))
}


/**
 * Dark-mode counterpart of setLightStatusBar, defaulting to the top colour of the main background
 * gradient.
 */
fun setDarkStatusBar(activity: Activity, @ColorRes colorRes: Int = R.color.main_bg_gradient_top) {
    StatusBarUtil.setDarkMode(activity)
    StatusBarUtil.setColorNoTranslucent(activity, ContextCompat.getColor(activity, colorRes))
}

fun Activity.setDarkStatusBar() = setDarkStatusBar(this)


/**
 * Must follow startActivity directly so the pending transition applies to that launch; the two
 * helpers below keep that order.
 */
fun Activity.horizActivityTransition() =
    overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left)

fun Activity.horizStartActivityForResult(intent: Intent, requestCode: Int) {
    startActivityForResult(intent, requestCode)
    horizActivityTransition()
}

fun Activity.horizStartActivity(intent: Intent) {
    startActivity(intent)
    horizActivityTransition()
}

/**
 * The same slide animations packaged as an options object, for APIs that take ActivityOptions
 * instead of a pending-transition override.
 */
@Suppress("NOTHING_TO_INLINE")
inline fun Activity.horizActivityOptions(): ActivityOptionsCompat =
        ActivityOptionsCompat.makeCustomAnimation(this, R.anim.slide_in_right, R.anim.slide_out_left)


/**
 * Uses system display metrics, so no context is needed; the result is truncated, e.g. 10 dp at
 * density 2.625 is 26.25, giving 26.
 */
fun dpToPx(dp: Int): Int {
    val metrics = Resources.getSystem().displayMetrics
    val px = dp * (metrics.density)

    return px.toInt()
}


/**
 * Posted so it runs once layout has set left, right and width; it scrolls so the view's centre
 * meets the scroll view's centre. E.g. a view spanning 400 to 600 in a 300-wide scroll gives (400
 * + 600 - 300) / 2 = 350.
 */
fun focusOnView(scroll: HorizontalScrollView, view: View) {
    scroll.post {
        scroll.smoothScrollTo((view.left + view.right - scroll.width) / 2, 0)
    }
}


/**
 * Euclidean distance between two points.
 */
fun distance(x1: Double, y1: Double, x2: Double, y2: Double) =
    sqrt(((x1 - x2).pow(2)) + ((y1 - y2).pow(2)))


/**
 * Doubles the power-of-two divisor while both halved dimensions, divided by it, still exceed the
 * request. E.g. 4000x3000 with a 500x500 request: halves are 2000x1500, so 1 becomes 2, then 4; at
 * 4, 500 is not greater than 500, so it returns 4 and the image decodes at 1000x750. Images
 * already within the request keep 1.
 */
fun calculateInSampleSize(
    options: BitmapFactory.Options,
    reqWidth: Int,
    reqHeight: Int
): Int {
    // Raw height and width of image
    val (height: Int, width: Int) = options.run { outHeight to outWidth }
    var inSampleSize = 1

    if (height > reqHeight || width > reqWidth) {

        val halfHeight: Int = height / 2
        val halfWidth: Int = width / 2

        // Calculate the largest inSampleSize value that is a power of 2 and keeps both
        // height and width larger than the requested height and width.
        while (halfHeight / inSampleSize > reqHeight && halfWidth / inSampleSize > reqWidth) {
            inSampleSize *= 2
        }
    }

    return inSampleSize
}


/**
 * Both decodes share one Options object: the first, with inJustDecodeBounds, only fills outWidth
 * and outHeight, which calculateInSampleSize then reads; the second decodes pixels at that sample
 * size. Reversing the order would compute the size from unset bounds.
 */
fun decodeSampledBitmap(pathName: String, reqWidth: Int, reqHeight: Int): Bitmap {

    // First decode with inJustDecodeBounds=true to check dimensions
    return BitmapFactory.Options().run {
        inJustDecodeBounds = true
        BitmapFactory.decodeFile(pathName, this)

        // Calculate inSampleSize
        inSampleSize = calculateInSampleSize(this, reqWidth, reqHeight)

        // Decode bitmap with inSampleSize set
        inJustDecodeBounds = false

        BitmapFactory.decodeFile(pathName, this)
    }
}


/**
 * Starts a delayed fade on the parent before making target visible, so the visibility change is
 * captured and animated over the slow animation duration.
 */
fun fadeIn(
    activity: Activity,
    target: View,
    parentView: ViewGroup
) =
    with(Fade()) {
        duration = activity.resources.getInteger(R.integer.slow_animation_duration).toLong()

        addTarget(target)

        TransitionManager.beginDelayedTransition(parentView, this)

        target.visibility = View.VISIBLE
    }


/**
 * Returns a copy of the receiver with the first occurrence of key coloured, or null when key is
 * absent; with a null colorRes the string comes back without a span but non-null. E.g. "Send 5
 * BTC" with key "BTC" spans indices 7 to 10.
 */
fun String.buildColorSpan(
        key: String,
        context: Context,
        @ColorRes colorRes: Int? = null
): SpannableString? {
    var retVal: SpannableString? = null

    SpannableString(this).also { spanString ->
        val start = this.indexOf(key)

        // Since also is inline, this return leaves buildColorSpan itself, with retVal still null.
        if (start == -1) return retVal
        else {
            val end = start + key.length

            colorRes?.also {
                spanString.setSpan(
                        ForegroundColorSpan(context.getColor(it)), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
            }

            retVal = spanString
        }
    }

    return retVal

}


/**
 * Like buildColorSpan but colours the TextView's own text in place; spans already on the text are
 * copied into the new SpannableString. When key is absent the text is left untouched.
 */
fun TextView.setColorSpan(key: String, @ColorRes colorRes: Int? = null) {
    val spanString = SpannableString(this.text)
    val start = this.text.indexOf(key)

    if (start == -1) return
    else {
        val end = start + key.length

        colorRes?.also {
            spanString.setSpan(
                    ForegroundColorSpan(resources.getColor(it, null)), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        }

        this.text = spanString
    }
}


/**
 * Typed shorthand for findViewById, with the type inferred at the call site.
 */
fun <T : View> View.v(@IdRes id: Int): T = findViewById<T>(id)

fun <T : View> Activity.v(@IdRes id: Int): T = findViewById<T>(id)


/**
 * Centres text on (x, y): half the measured width is subtracted, and since ascent is negative,
 * descent + ascent is negative, so subtracting half of it moves the baseline down. E.g. ascent -20
 * and descent 5 give -15, placing the baseline at y + 7.5. The paint's flags are replaced by
 * anti-aliasing alone.
 */
fun drawTextCentered(text: String, x: Int, y: Int, paint: Paint, canvas: Canvas): Float {
    val textWidth = paint.measureText(text)
    val textHeight = paint.descent() + paint.ascent()

    val xPos = x - (textWidth / 2).toInt()
    val yPos = y - textHeight / 2

    paint.flags = Paint.ANTI_ALIAS_FLAG

    canvas.drawText(text, xPos.toFloat(), yPos.toInt().toFloat(), paint)

    return max(textWidth, textHeight)
}

fun Canvas.drawTextCentered(text: String, x: Int, y: Int, paint: Paint): Float =
    drawTextCentered(text, x, y, paint, this)


/**
 * Returns the window coordinates as an (x, y) pair instead of filling an array.
 */
fun View.getLocationInWindow(): Pair<Int, Int> = IntArray(2).let {
    getLocationInWindow(it)
    it[0] to it[1]
}

fun View.getLocationOnScreen(): Pair<Int, Int> = IntArray(2).let {
    getLocationOnScreen(it)
    it[0] to it[1]
}


/**
 * Splits into two lines with a chunk size of half the length plus one, e.g. 42 characters become
 * lines of 22 and 20.
 */
fun splitAddress(address: String) = address.chunked(address.length / 2 + 1).joinToString("\n")

/**
 * The chunk size is a quarter of the full length, prefix included, and "0x" is put back at the
 * start of the first line. E.g. a 66-character "0x" ID gives a size of 16, so its 64 remaining
 * characters form 4 lines of 16.
 */
fun splitTxId(txId: String): String {
    var retVal = ""

    retVal = if (txId.startsWith("0x"))
        "0x" + txId.replace("0x", "").chunked(txId.length / 4).joinToString("\n")
    else
        txId.chunked(txId.length / 4).joinToString("\n")

    return retVal
}


/**
 * The view is added before it is positioned so the parent gives it layout params for position to
 * adjust.
 */
fun addViewAt(x: Int, y: Int, context: Context, parentView: ViewGroup): View {
    return View(context).apply {
        parentView.addView(this)
        position(context, x, y)
    }
}


/**
 * Puts the view's top-left at (x, y) minus half the item width, then sizes it to the item width
 * plus the bezel, so it extends by the bezel past the centred square to the right and bottom. E.g.
 * item 48, bezel 16 and x 100 give a left margin of 76 and a width of 64. Without margin params it
 * only logs an error.
 */
fun View.position(context: Context, x: Int, y: Int) {
    (layoutParams as? ViewGroup.MarginLayoutParams)?.apply {
        val viewDim = context.resources.getDimensionPixelOffset(R.dimen.bm_item_width)
        val bezelSize = context.resources.getDimensionPixelOffset(R.dimen.static_16dp)

        setMargins(x - (viewDim / 2), y - (viewDim / 2), 0, 0)
        width = viewDim + bezelSize
        height = viewDim + bezelSize

    } ?: logger.error("layoutparams was not marginlayoutparams")
}


/**
 * Replaces each URL span with a URLSpanNoUnderline carrying the same url and click action over the
 * same range, optionally adds a colour span there, then sets the rebuilt text back on the view.
 */
fun stripUnderlines(textView: TextView, @ColorRes colorRes: Int? = null, onClickAction: (() -> Unit)? = null) {
    SpannableString(textView.text).also { spannable ->
        spannable.getSpans(0, spannable.length, URLSpan::class.java).forEach { urlSpan ->
            val start = spannable.getSpanStart(urlSpan)
            val end = spannable.getSpanEnd(urlSpan)

            spannable.removeSpan(urlSpan)

            URLSpanNoUnderline(urlSpan.url, onClickAction).also { spannable.setSpan(it, start, end, 0)}

            colorRes?.also {
                val color = textView.resources.getColor(it)

                spannable.setSpan(ForegroundColorSpan(color), start, end, 0)
            }
        }

        textView.text = spannable
    }
}


/**
 * Sets the drawable chosen from the location type and device group label.
 */
fun setLocationTypeImageAndBG(imageView: ImageView, locationType: String, deviceGroupLabel: String = "") =
        imageView.setImageResource(locationTypeToDrawableResource(locationType, deviceGroupLabel))


/**
 * Wires the ten digit buttons from numViewIdsToNum to type their digit into the input, and the
 * delete button to remove one, each followed by afterTextChange. The digit is stored in each
 * button's tag and read back by one shared listener; the Int cast depends on the tag being set
 * here.
 */
fun BaseActivity.setupStaticEntryNumIntegration(
        staticInputView: StaticInputView,
        afterTextChange: (() -> Unit)? = null) {

    val onClickListener: (View) -> Unit = { view: View ->
        staticInputView.numTyped(view.tag as Int)

        afterTextChange?.invoke()
    }

    numViewIdsToNum.forEach { idToNum ->
        findViewById<TextView>(idToNum.key).also {
            it.setOnClickListener(onClickListener)
            it.tag = idToNum.value
            it.text = idToNum.value.toString()
        }
    }

    onClick(R.id.btn_wallet_send_delete) {
        staticInputView.deleteTyped()

        afterTextChange?.invoke()
    }
}


/**
 * Width of the default display in pixels, from system resources.
 */
fun getScreenWidth() = Resources.getSystem().displayMetrics.widthPixels


/**
 * Encodes a square QR matrix with a quiet-zone margin in modules, then writes pixels row by row:
 * set bits become black and unset bits white. RGB_565 holds no alpha, so the zero alpha byte in
 * these values does not make them transparent.
 */
fun encodeStringToQrBitmap(strToEncode: String, qrCodeWidth: Int, quietZoneWidth: Int = 4): Bitmap {
    val bitMatrix = QRCodeWriter().encode(
            strToEncode, BarcodeFormat.QR_CODE, qrCodeWidth, qrCodeWidth, mapOf(EncodeHintType.MARGIN to quietZoneWidth))
    val bitMatrixWidth = bitMatrix.width
    val bitMatrixHeight = bitMatrix.height
    val pixels = IntArray(bitMatrixWidth * bitMatrixHeight)

    for (y in 0 until bitMatrixHeight) {
        val offset = y * bitMatrixWidth

        for (x in 0 until bitMatrixWidth) {
            pixels[offset + x] = if (bitMatrix[x, y]) 0x00000000 else 0x00FFFFFF
        }
    }

    return Bitmap.createBitmap(pixels, bitMatrixWidth, bitMatrixHeight, Bitmap.Config.RGB_565)
}


/**
 * Visits depth-first in pre-order: each child runs the block before its own descendants.
 */
fun ViewGroup.processAllViews(block: (View) -> Unit) {
    this.children.forEach {
        block(it)

        if (it is ViewGroup) it.processAllViews(block)
    }
}


/**
 * Tints the image with a single-colour state list resolved from the given resource.
 */
fun ImageView.imageTint(@ColorRes colorRes: Int) {
    imageTintList = context?.let { context ->
        ColorStateList.valueOf(context.resources.getColor(colorRes))
    }
}


/**
 * Exposes one shared policy object as any type parameter through an unchecked cast.
 */
@Suppress("UNCHECKED_CAST")
fun <T> loggingStructuralEqualityPolicy(): SnapshotMutationPolicy<T> =
        LoggingStructuralEqualityPolicy as SnapshotMutationPolicy<T>

/**
 * Maps each digit button's view ID to the digit it types; setupStaticEntryNumIntegration reads it
 * to set the labels and tags.
 */
private val numViewIdsToNum = mapOf(R.id.btn_wallet_send_one to 1, R.id.btn_wallet_send_two to 2,
        R.id.btn_wallet_send_three to 3, R.id.btn_wallet_send_four to 4, R.id.btn_wallet_send_five to 5,
        R.id.btn_wallet_send_six to 6, R.id.btn_wallet_send_seven to 7, R.id.btn_wallet_send_eight to 8,
        R.id.btn_wallet_send_nine to 9, R.id.btn_wallet_send_zero to 0)


/**
 * File-wide logger named "UiUtil"; position writes its error here.
 */
val logger: Logger = LoggerFactory.getLogger("UiUtil")
