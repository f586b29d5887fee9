/*
 * Lets the user attach one selfie document, either a photo from an in-app camera screen or any
 * file from a system chooser, then previews it and submits it as the ACH authorization form
 * document. A tap on the add row or the preview row opens a bottom sheet. The chosen source is
 * started for a result, and onActivityResult stores the returned File in addedFile and calls
 * render. render swaps the two rows and enables the primary button only while a file is held, and
 * done sends that file in a document update action, closing the screen on success.
 */
package casa.keys.vault.activity

import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView

import casa.keys.vault.LoggerCompanion
import casa.keys.vault.R
import casa.keys.vault.redux.Action
import casa.keys.vault.redux.impl.action.SendWyreFieldUpdateAction
import casa.keys.vault.redux.impl.composite.ACHField
import casa.keys.vault.redux.impl.composite.ACHFieldType
import casa.keys.vault.toDateTime
import casa.keys.vault.toolbox.isSameCalendarDay
import casa.keys.vault.toolbox.toFullDateAndTimeWithDot
import casa.keys.vault.ui.FileAttachType
import casa.keys.vault.ui.alertDialog
import casa.keys.vault.ui.decodeSampledBitmap
import casa.keys.vault.ui.setupActionBarArrowOnly
import casa.keys.vault.ui.showFileAttachBottomSheet
import casa.keys.vault.util.commonErrorHandler
import casa.keys.vault.util.inject
import casa.keys.vault.util.onClick
import casa.keys.vault.util.withIOProgressDialog

import com.jaeger.library.StatusBarUtil

import java.io.File

import org.jetbrains.anko.browse
import org.jetbrains.anko.intentFor
import org.jetbrains.anko.textResource
import org.joda.time.DateTime

class BuyBitcoinACHSelfieActivity : BuyBitcoinDocumentCaptureBaseActivity() {

    companion object : LoggerCompanion(BuyBitcoinACHSelfieActivity::class) {
        /**
         * Request codes tell onActivityResult which of the two pickers returned.
         */
        const val FILE_REQUEST_CODE = 1
        const val PHOTO_REQUEST_CODE = 2
    }

    private val vgItemAdd: ViewGroup by lazy { findViewById<ViewGroup>(R.id.vg_item_add) }
    private val vgItemDisplay: ViewGroup by lazy { findViewById<ViewGroup>(R.id.vg_item_display) }
    val btnPrimary: Button by lazy { findViewById<Button>(casa.keymaster.R.id.btn_primary) }

    /**
     * Holds the single chosen file. It stays null until a picker returns, and a later pick
     * replaces it.
     */
    private var addedFile: File? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_buy_bitcoin_ach_selfie)

        inject()

        StatusBarUtil.setTransparent(this)
        setupActionBarArrowOnly(this, R.color.white)

        vgItemAdd.findViewById<TextView>(casa.keymaster.R.id.tv_title).textResource = R.string.upload_selfie_with_note

        // The preview row starts hidden and shares the add row's listener, so tapping the preview
        // lets the user replace the file.
        vgItemDisplay.visibility = View.GONE
        vgItemDisplay.setOnClickListener(addItemOnClick)
        vgItemAdd.setOnClickListener(addItemOnClick)

        onClick(casa.keymaster.R.id.btn_primary) { done() }

        onClick(R.id.btn_secondary) { browse("https://support.sendwyre.com/my-account/ach-authorization-steps") }
    }

    private val addItemOnClick = View.OnClickListener { _ ->
        showFileAttachBottomSheet(this) { fileAttachType ->
            when (fileAttachType) {
                FileAttachType.PHOTO -> {
                    startActivityForResult(
                            intentFor<ACHSelfieCameraActivity>(),
                            PHOTO_REQUEST_CODE
                    )
                }
                FileAttachType.FILE -> {
                    // The file branch asks for content of any MIME type.
                    Intent(Intent.ACTION_GET_CONTENT).also {
                        it.type = "*/*"
                        // The intent is started only when some app can handle it; otherwise
                        // startActivityForResult would throw ActivityNotFoundException, so a
                        // dialog explains instead.
                        val activities = packageManager.queryIntentActivities(it, PackageManager.MATCH_DEFAULT_ONLY)
                        if (activities.isNotEmpty()) {
                            startActivityForResult(
                                    it,
                                    FILE_REQUEST_CODE
                            )
                        } else {
                            alertDialog(
                                    R.string.no_app_to_pick_a_file_title,
                                    R.string.no_app_to_pick_a_file_message,
                                    android.R.string.ok,
                                    {},
                                    image = R.drawable.ic_error_thin_icon
                            )
                        }
                    }
                }
            }
        }
    }

    private fun done() {
        // The `!!` depends on render, which enables the primary button only when addedFile is
        // non-null.
        val action = SendWyreFieldUpdateAction.SendWyreDocumentUpdateAction(
                ACHField.IndividualAchAuthorizationForm,
                ACHFieldType.DOCUMENT,
                listOf(addedFile!!))

        // Failure goes to the shared error handler and success closes the screen. Any other state,
        // such as still running, is ignored.
        fullScreenActionProgress(action) {
            when (val state = it.state) {
                is Action.State.Finished.Failure -> commonErrorHandler(state.e as? Exception)
                is Action.State.Finished.Success -> finish()
                else -> {}
            }
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        when {
            // A picked content URI is turned into a File on an IO thread under a progress dialog,
            // and render is then posted back to the main thread. Canceled results and unknown
            // request codes fall through to super.
            FILE_REQUEST_CODE == requestCode && Activity.RESULT_OK == resultCode -> {
                data?.data?.let { uri ->
                    withIOProgressDialog {
                        addedFile = handleContentProviderUri(uri)
                        main { render() }
                    }
                }
            }
            PHOTO_REQUEST_CODE == requestCode && Activity.RESULT_OK == resultCode -> {
                // The camera screen returns the saved photo's path in this extra. If the extra is
                // missing, addedFile and the UI stay unchanged.
                data?.extras?.getString("picture_file_path")?.let { path ->
                    addedFile = File(path)
                    main { render() }
                }
            }
            else -> super.onActivityResult(requestCode, resultCode, data)
        }
    }

    override fun render() {
        // Target preview size in pixels, used for both width and height of the sampled bitmap.
        val size = resources.getDimensionPixelSize(R.dimen.static_45dp)

        addedFile?.also {
            vgItemAdd.visibility = View.GONE

            vgItemDisplay.visibility = View.VISIBLE
            vgItemDisplay.apply {
                val iconView = findViewById<ImageView>(R.id.iv_icon)
                // The MIME type comes only from the file extension. An unknown extension gives
                // null, which shows the generic file icon.
                val type = mimeTypeMap.getMimeTypeFromExtension(it.extension)
                if (type?.contains("image") == true) {

                    val bitmap = decodeSampledBitmap(it.absolutePath, size, size)
                    val matrix = android.graphics.Matrix()

                    // rotate according to image orientation
                    val orientation = androidx.camera.core.impl.utils.Exif.createFromFile(it).rotation
                    // Example: an EXIF rotation of 90 rotates the decoded bitmap 90 degrees, so a
                    // sideways camera photo previews upright.
                    matrix.postRotate(orientation.toFloat())
                    iconView.setImageBitmap(Bitmap.createBitmap(bitmap, 0, 0, bitmap.width, bitmap.height, matrix, true))
                } else {
                    iconView.setImageResource(R.drawable.ic_file_white)
                }

                val nameTextView = findViewById<TextView>(R.id.tv_name)
                nameTextView.setText(it.name)

                val modified = it.lastModified().toDateTime()
                // Files modified today or yesterday get a relative label; older ones get the full
                // date and time.
                val dateStr = when {
                    modified.isSameCalendarDay() -> context.getString(R.string.today_titlecase)
                    modified.isSameCalendarDay(DateTime.now().minusDays(1)) -> context.getString(R.string.yesterday_titlecase)
                    else -> modified.toFullDateAndTimeWithDot()
                }
                // Integer division truncates, so a 1500-byte file shows "1KB" and anything under
                // 1024 bytes shows "0KB". This local size shadows the pixel size above.
                val size = (it.length() / 1024).toString()
                findViewById<TextView>(R.id.tv_meta).text = "$dateStr • ${size}KB"
            }
        } ?: run {
            vgItemAdd.visibility = View.VISIBLE
            vgItemDisplay.visibility = View.GONE
        }

        // Gates done, which requires a file.
        btnPrimary.isEnabled = (addedFile != null)
    }
}
