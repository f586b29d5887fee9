/*
 * Collects images of an identity document and submits them as one update action. The user picks a
 * document type from a list dialog, then taps the front or back tile to take a photo with
 * GovernmentIdCameraActivity or pick any file through a content chooser, each with its own request
 * code. onActivityResult turns the result into a local path off the main thread, stores it on the
 * main thread and calls render, which refreshes the tiles and the submit button. Both paths
 * survive recreation through the saved instance state, and done sends them and finishes on
 * success.
 */
package casa.keys.vault.activity

import android.app.Activity
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import casa.keys.vault.LoggerCompanion
import casa.keys.vault.R
import casa.keys.vault.safeMessage
import casa.keys.vault.model.displayNameRes
import casa.keys.vault.redux.Action
import casa.keys.vault.redux.impl.action.SendWyreFieldUpdateAction
import casa.keys.vault.redux.impl.composite.ACHDocumentSubType
import casa.keys.vault.redux.impl.composite.ACHDocumentType
import casa.keys.vault.redux.impl.composite.ACHField
import casa.keys.vault.redux.impl.composite.ACHFieldType
import casa.keys.vault.toolbox.SimpleRVAdapter
import casa.keys.vault.ui.FileAttachType
import casa.keys.vault.ui.alertDialog
import casa.keys.vault.ui.horizStartActivityForResult
import casa.keys.vault.ui.setupActionBarArrowOnly
import casa.keys.vault.ui.showFileAttachBottomSheet
import casa.keys.vault.util.commonErrorHandler
import casa.keys.vault.util.inject
import casa.keys.vault.util.withIOProgressDialog
import java.io.File
import org.jetbrains.anko.alert
import org.jetbrains.anko.find
import org.jetbrains.anko.intentFor
import org.jetbrains.anko.textResource

class BuyBitcoinACHDocumentCaptureActivity : BuyBitcoinDocumentCaptureBaseActivity() {

    companion object : LoggerCompanion(BuyBitcoinACHDocumentCaptureActivity::class) {
        /**
         * Builds the launch intent; both values travel as extras under the keys that achField and
         * achFieldType read back, so this is the way to start the activity with the extras they
         * need.
         */
        fun intent(context: Context, achFieldType: ACHFieldType, achField: ACHField) =
                context.intentFor<BuyBitcoinACHDocumentCaptureActivity>("ach_field_type" to achFieldType, "ach_field" to achField)

        /**
         * Bundle keys for saving and restoring the two chosen paths across recreation.
         */
        const val FRONT_FILE_PATH = "front_uri"
        const val BACK_FILE_PATH = "back_uri"
        /**
         * Each side and source pair has its own code, so onActivityResult can tell from the code
         * alone which path to set and how to read the result: 1 front camera, 2 back camera, 3
         * front file, 4 back file.
         */
        const val FRONT_REQUEST_CODE_CAMERA = 1
        const val BACK_REQUEST_CODE_CAMERA = 2
        const val FRONT_REQUEST_CODE_FILE = 3
        const val BACK_REQUEST_CODE_FILE = 4
    }

    /**
     * Read once on first use; if the extra is absent, casting null to the non-null type throws, so
     * the activity must be started with intent().
     */
    val achField: ACHField by lazy {
        intent.extras?.get("ach_field") as ACHField
    }

    val achFieldType: ACHFieldType by lazy {
        intent.extras?.get("ach_field_type") as ACHFieldType
    }

    val frontImageViewGroup: ViewGroup by lazy {
        find<ViewGroup>(R.id.vg_front_image)
    }

    val backImageViewGroup: ViewGroup by lazy {
        find<ViewGroup>(R.id.vg_back_image)
    }

    val documentTypeViewGroup: ViewGroup by lazy {
        find<ViewGroup>(R.id.vg_document_type)
    }

    val fieldTitle: TextView by lazy {
        find<TextView>(R.id.tv_toolbar_title)
    }

    val documentTypeTextView: TextView by lazy {
        find<TextView>(R.id.tv_document_type)
    }

    val btnPrimary: Button by lazy {
        find<Button>(casa.keymaster.R.id.btn_primary)
    }

    /**
     * Null means that side has no image yet; render and the submit check treat null as not
     * uploaded.
     */
    var frontFilePath: String? = null
    var backFilePath: String? = null
    /**
     * Starts as a driving licence until the user picks another type; unlike the two paths, it is
     * not written to the saved state.
     */
    var documentType: ACHDocumentType = ACHDocumentType.DRIVING_LICENSE

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_buy_bitcoin_ach_document_capture)
        inject()
        setStatusBarColor(R.color.gradient_purple_light)
        setupActionBarArrowOnly(this, R.color.white)
        frontImageViewGroup.setOnClickListener {
            showChooserOptions(ACHDocumentSubType.FRONT)
        }
        backImageViewGroup.setOnClickListener {
            showChooserOptions(ACHDocumentSubType.BACK)
        }
        fieldTitle.textResource = achField.displayNameRes
        // Restores paths saved by onSaveInstanceState; on a first launch the bundle is null and
        // both stay null.
        savedInstanceState?.let {
            frontFilePath = it.getString(FRONT_FILE_PATH)
            backFilePath = it.getString(BACK_FILE_PATH)
        }
        documentTypeViewGroup.setOnClickListener {
            handleDocumentTypeSelect()
        }
        btnPrimary.setOnClickListener {
            done()
        }
    }

    /**
     * The chosen side only selects the request code, while the current documentType is what goes
     * to the camera screen.
     */
    private fun showChooserOptions(documentSubType: ACHDocumentSubType) {
        showFileAttachBottomSheet(this) { fileAttachType ->
            when (fileAttachType) {
                FileAttachType.PHOTO -> {
                    this.horizStartActivityForResult(
                            GovernmentIdCameraActivity.intent(this, documentType, documentSubType),
                            requestCode = when (documentSubType) {
                                ACHDocumentSubType.FRONT -> FRONT_REQUEST_CODE_CAMERA
                                ACHDocumentSubType.BACK -> BACK_REQUEST_CODE_CAMERA
                            })
                }
                FileAttachType.FILE -> {
                    val intent = Intent(Intent.ACTION_GET_CONTENT)
                    intent.type = "*/*"
                    // Querying first means the chooser is only started when some app can handle
                    // it; with an empty list an error dialog is shown instead.
                    val intentApps = packageManager.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY)
                    if (intentApps.isNotEmpty()) {
                        startActivityForResult(intent, when (documentSubType) {
                            ACHDocumentSubType.FRONT -> FRONT_REQUEST_CODE_FILE
                            ACHDocumentSubType.BACK -> BACK_REQUEST_CODE_FILE
                        })
                    } else {
                        alertDialog(
                                title = R.string.no_app_to_pick_a_file_title,
                                message = R.string.no_app_to_pick_a_file_message,
                                positiveButtonText = android.R.string.ok,
                                onPositiveClick = {},
                                image = R.drawable.ic_error_thin_icon
                        )
                    }
                }
                else -> {
                }
            }
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        // Saves both paths, nulls included, so onCreate can restore them after recreation.
        outState.putString(FRONT_FILE_PATH, frontFilePath)
        outState.putString(BACK_FILE_PATH, backFilePath)
        super.onSaveInstanceState(outState)
    }

    private fun handleDocumentTypeSelect() {
        // Declared before the dialog is built so the click handlers inside can dismiss it; they
        // only run after show() has returned and the variable has been assigned.
        var dialog: DialogInterface? = null
        dialog = this.alert {
            // Reuses the country selection layout with its title hidden, listing every
            // ACHDocumentType by its display name.
            val contentView = View.inflate(this@BuyBitcoinACHDocumentCaptureActivity, R.layout.dialog_country_selection, null)
            contentView.find<TextView>(R.id.title).visibility = View.GONE
            val recyclerView = contentView.find<RecyclerView>(casa.keymaster.R.id.recycler_view)
            recyclerView.layoutManager = LinearLayoutManager(this@BuyBitcoinACHDocumentCaptureActivity)
            // The adapter hands back the second element of each pair, hence the cast to
            // ACHDocumentType; picking one closes the dialog and re-renders so the passport layout
            // and button state follow.
            recyclerView.adapter = SimpleRVAdapter(ACHDocumentType.values().map { this@BuyBitcoinACHDocumentCaptureActivity.getString(it.displayNameRes) to it }, R.layout.partial_simple_textview) { countrySelection ->
                documentType = countrySelection as ACHDocumentType
                dialog?.dismiss()
                render()
            }
            contentView.find<View>(casa.keymaster.R.id.btn_primary).setOnClickListener {
                dialog?.dismiss()
            }
            setCustomView(contentView)
        }.show()
    }

    /**
     * Only RESULT_OK results with one of the four codes are handled here; anything else goes to
     * super. render runs at once for every result, and again in each callback, because the path is
     * only set later on the main thread.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (requestCode == FRONT_REQUEST_CODE_CAMERA && resultCode == Activity.RESULT_OK) {
            handlePhotoCapture(data) {
                frontFilePath = it
                render()
            }
        } else if (requestCode == BACK_REQUEST_CODE_CAMERA && resultCode == Activity.RESULT_OK) {
            handlePhotoCapture(data) {
                backFilePath = it
                render()
            }
        } else if (requestCode == FRONT_REQUEST_CODE_FILE && resultCode == Activity.RESULT_OK) {
            handleFilePick(data) {
                frontFilePath = it
                render()
            }
        } else if (requestCode == BACK_REQUEST_CODE_FILE && resultCode == Activity.RESULT_OK) {
            handleFilePick(data) {
                backFilePath = it
                render()
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data)
        }
        render()
    }

    private fun handleFilePick(data: Intent?, block: (result: String) -> Unit) {
        // Nothing happens when the result carries no URI. The URI is resolved into a file inside
        // withIOProgressDialog, and the path is delivered to the callback through main.
        data?.data?.let { uri ->
            withIOProgressDialog {
                try {
                    val file = handleContentProviderUri(uri)
                    val path = file.absolutePath
                    main {
                        block(path)
                    }
                } catch (e: FileTooLargeException) {
                    logger.error(e.safeMessage, e)
                    main {
                        alertDialog(
                                title = R.string.file_too_large_titlecase,
                                message = R.string.file_too_large_instructions,
                                positiveButtonText = android.R.string.ok,
                                onPositiveClick = {},
                                image = R.drawable.ic_error_thin_icon
                        )
                    }
                } catch (e: Exception) {
                    logger.error(e.safeMessage, e)
                    main {
                        commonErrorHandler(e)
                    }
                }
            }
        }
    }

    private fun handlePhotoCapture(data: Intent?, block: (result: String?) -> Unit) {
        withIOProgressDialog {
            // The camera screen returns the saved file path in the picture_file_path extra.
            val picturePathString = data?.extras?.getString("picture_file_path")
            // With no path the callback gets null, which clears that side's path so its tile goes
            // back to the tap-to-upload state.
            if (picturePathString == null) {
                logger.error("no picture file path")
                main {
                    block(null)
                }
            } else {
                val picturePath = File(picturePathString)
                // downSizeToFit is applied to the file with the given limit before the callback
                // runs, so the stored path is only set after that step ends.
                downSizeToFit(picturePath, desiredMaxSize = 6110123)
                main {
                    block(picturePathString)
                }
            }
        }
    }

    private fun done() {
        // Always sends the IndividualGovernmentId field with DOCUMENT type and the chosen document
        // type. frontFilePath!! relies on the button being enabled only once a front path exists;
        // backFilePath may be null. On failure the error goes to commonErrorHandler, as null when
        // it is not an Exception; on success the activity finishes.
        fullScreenActionProgress(
                action = SendWyreFieldUpdateAction.SendWyreIDUpdateAction(
                        achField = ACHField.IndividualGovernmentId,
                        achFieldType = ACHFieldType.DOCUMENT,
                        achDocumentType = documentType,
                        frontImagePath = frontFilePath!!,
                        backImagePath = backFilePath
                )
        ) { restoreActivityAndResult ->
            (restoreActivityAndResult.state as? Action.State.Finished.Failure)?.let {
                val e = it.e
                commonErrorHandler(if (e is Exception) e else null)
            }
            (restoreActivityAndResult.state as? Action.State.Finished.Success)?.let {
                finish()
            }
        }
    }

    override fun render() {
        renderPreviewDisplay(frontFilePath, frontImageViewGroup)
        renderPreviewDisplay(backFilePath, backImageViewGroup)
        documentTypeTextView.textResource = documentType.displayNameRes
        // A passport needs only the signature page, so the front label changes and the back label
        // and tile are hidden; other types show both sides.
        if (documentType == ACHDocumentType.PASSPORT) {
            find<TextView>(R.id.tv_front_of_id).text = this.getString(R.string.signature_page)
            find<TextView>(R.id.tv_passport_details).visibility = View.VISIBLE
            find<TextView>(R.id.tv_back_of_id).visibility = View.GONE
            find<ViewGroup>(R.id.vg_back_image).visibility = View.GONE
        } else {
            find<TextView>(R.id.tv_front_of_id).text = this.getString(R.string.front_of_id_titlecase)
            find<TextView>(R.id.tv_passport_details).visibility = View.GONE
            find<TextView>(R.id.tv_back_of_id).visibility = View.VISIBLE
            find<ViewGroup>(R.id.vg_back_image).visibility = View.VISIBLE
        }
        // && binds tighter than ||, so this reads (front and passport) or (front and back). For
        // example, a passport with only a front path enables the button, while a driving licence
        // with only a front path stays disabled until a back path is also set.
        btnPrimary.isEnabled = frontFilePath != null && documentType == ACHDocumentType.PASSPORT || (frontFilePath != null && backFilePath != null)
    }

    /**
     * Marks the tile activated, shows the uploaded label and shows btn_cta when a path exists;
     * otherwise it clears the activated state, shows the tap-to-upload label and hides btn_cta.
     */
    private fun renderPreviewDisplay(filePath: String?, viewGroup: ViewGroup): ViewGroup {
        if (filePath != null) {
            viewGroup.isActivated = true
            viewGroup.find<TextView>(R.id.title).textResource = R.string.uploaded_titlecase
            viewGroup.find<TextView>(R.id.btn_cta).visibility = View.VISIBLE
        } else {
            viewGroup.isActivated = false
            viewGroup.find<TextView>(R.id.title).textResource = R.string.tap_to_upload
            viewGroup.find<TextView>(R.id.btn_cta).visibility = View.GONE
        }
        return viewGroup
    }
}
