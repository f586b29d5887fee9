/*
 * Gathers proof-of-address documents, either a photo from ProofAddressIdCameraActivity or any file
 * picked through ACTION_GET_CONTENT. Each file is stored in addedItems, newest first. render
 * rebuilds the list from scratch each time: an add tile at the top, then one row per file with a
 * thumbnail or icon, name, date label and size. The primary button sends the whole list in one
 * document update action, finishes on success and passes failures to commonErrorHandler.
 */
package casa.keys.vault.activity

import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Matrix
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.camera.core.impl.utils.Exif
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
import casa.keys.vault.util.inflateChild
import casa.keys.vault.util.inject
import casa.keys.vault.util.onClick
import casa.keys.vault.util.withIOProgressDialog
import com.jaeger.library.StatusBarUtil
import java.io.File
import org.jetbrains.anko.intentFor
import org.jetbrains.anko.textResource
import org.joda.time.DateTime

class BuyBitcoinACHProofAddressActivity : BuyBitcoinDocumentCaptureBaseActivity() {

    /**
     * The two request codes tell onActivityResult which picker returned.
     */
    companion object : LoggerCompanion(BuyBitcoinACHProofAddressActivity::class) {
        const val FILE_REQUEST_CODE = 1
        const val PHOTO_REQUEST_CODE = 2
    }

    val itemContainer by lazy { findViewById<ViewGroup>(R.id.vg_doc_container) }

    /**
     * Each result is inserted at index 0, so the newest file comes first. render shows this order
     * and done sends it unchanged.
     */
    val addedItems = mutableListOf<File>()

    private val addItemOnClick = View.OnClickListener {
        showFileAttachBottomSheet(this@BuyBitcoinACHProofAddressActivity) {
            when (it) {
                FileAttachType.PHOTO -> {
                    startActivityForResult(intentFor<ProofAddressIdCameraActivity>(), PHOTO_REQUEST_CODE)
                }
                FileAttachType.FILE -> {
                    val getDocumentIntent = Intent(Intent.ACTION_GET_CONTENT).apply {
                        type = "*/*"
                    }
                    // The activity query runs first, so the chooser starts only when at least one
                    // app can handle the intent. Otherwise an error dialog appears instead of a
                    // failed launch.
                    val canHandleIntent = packageManager.queryIntentActivities(
                        getDocumentIntent,
                        PackageManager.MATCH_DEFAULT_ONLY
                    ).isNotEmpty()
                    if (canHandleIntent) {
                        startActivityForResult(getDocumentIntent, FILE_REQUEST_CODE)
                    }
                    if (!canHandleIntent) {
                        alertDialog(
                            R.string.no_app_to_pick_a_file_title,
                            R.string.no_app_to_pick_a_file_message,
                            android.R.string.ok,
                            { },
                            image = R.drawable.ic_error_thin_icon
                        )
                    }
                }
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_buy_bitcoin_ach_proof_address)
        inject()

        StatusBarUtil.setTransparent(this)
        setupActionBarArrowOnly(this, R.color.white)

        onClick(casa.keymaster.R.id.btn_primary) {
            done()
        }
    }

    private fun done() {
        // All collected files go out as one DOCUMENT update for IndividualProofOfAddress. The
        // callback sees each action state, but only finished states cause any effect.
        fullScreenActionProgress(SendWyreFieldUpdateAction.SendWyreDocumentUpdateAction(ACHField.IndividualProofOfAddress, ACHFieldType.DOCUMENT, addedItems)) { action ->
            when (action.state) {
                is Action.State.Finished.Failure -> {
                    // The failure's cause is passed on only when it is an Exception; any other
                    // Throwable reaches the handler as null.
                    commonErrorHandler((action.state as Action.State.Finished.Failure).e as? Exception)
                }
                is Action.State.Finished.Success -> {
                    finish()
                }
                else -> {}
            }
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        when {
            requestCode == FILE_REQUEST_CODE && resultCode == Activity.RESULT_OK -> {
                data?.data?.apply {
                    // handleContentProviderUri turns the returned URI into a File inside
                    // withIOProgressDialog. render is then run through main so the rebuilt list
                    // includes the new file.
                    withIOProgressDialog {
                        addedItems.add(0, handleContentProviderUri(this@apply))
                        main {
                            render()
                        }
                    }
                }
            }
            requestCode == PHOTO_REQUEST_CODE && resultCode == Activity.RESULT_OK -> {
                // The camera screen reports the saved image path in the "picture_file_path" extra;
                // if that extra is missing, nothing is added.
                data?.extras?.getString("picture_file_path")?.let {
                    addedItems.add(0, File(it))
                }
            }
            else -> {
                // Other request codes, and any result that is not RESULT_OK, fall through to the
                // base class.
                super.onActivityResult(requestCode, resultCode, data)
            }
        }
    }

    override fun render() {
        // Removing all views first keeps repeated render calls from duplicating rows.
        itemContainer.removeAllViews()
        itemContainer.inflateChild(R.layout.partial_buy_bitcoin_add_doc).apply {
            setOnClickListener(addItemOnClick)
            // The tile text changes to the "another" wording once at least one file is in the
            // list.
            findViewById<TextView>(casa.keymaster.R.id.tv_title).textResource = if (addedItems.isEmpty()) {
                R.string.tap_to_upload
            } else {
                R.string.tap_to_upload_another
            }
        }

        // Images are decoded at about this square size, which is far smaller than the full image.
        val thumbnailDim = resources.getDimensionPixelSize(R.dimen.static_45dp)

        addedItems.forEach {
            itemContainer.inflateChild(R.layout.partial_buy_bitcoin_doc_item).apply {
                val ivIcon = findViewById<ImageView>(R.id.iv_icon)
                val mimeType = mimeTypeMap.getMimeTypeFromExtension(it.extension)
                // The file type is judged only from the file extension. An unknown extension gives
                // a null MIME type and falls back to the generic file icon.
                val isImage = mimeType != null && mimeType.contains("image")
                if (isImage) {
                    val rawBitmap = decodeSampledBitmap(it.absolutePath, thumbnailDim, thumbnailDim)
                    // The EXIF rotation is applied to the sampled bitmap so photos appear upright.
                    // For example, a rotation of 90 turns a 60×45 bitmap into 45×60.
                    val exif = Exif.createFromFile(it)
                    val rotationInDegrees = exif.rotation
                    val matrix = Matrix().apply { postRotate(rotationInDegrees.toFloat()) }
                    val rotatedBitmap = Bitmap.createBitmap(rawBitmap, 0, 0, rawBitmap.width, rawBitmap.height, matrix, true)
                    ivIcon.setImageBitmap(rotatedBitmap)
                } else {
                    ivIcon.setImageResource(R.drawable.ic_file_white)
                }

                val nameTextView = findViewById<TextView>(R.id.tv_name)
                nameTextView.text = it.name

                val metaLastUpdated = it.lastModified().toDateTime()
                // Files modified today or yesterday get a word label; older files show the full
                // date and time.
                val dateString = when {
                    metaLastUpdated.isSameCalendarDay() -> context.getString(R.string.today_titlecase)
                    metaLastUpdated.isSameCalendarDay(DateTime.now().minusDays(1)) -> context.getString(R.string.yesterday_titlecase)
                    else -> metaLastUpdated.toFullDateAndTimeWithDot()
                }
                // Integer division rounds the size down, so a 1500-byte file shows "1KB" and
                // anything under 1024 bytes shows "0KB".
                val metaValue = "$dateString \u2022 ${it.length() / 1024}KB"
                findViewById<TextView>(R.id.tv_meta).text = metaValue
            }
        }
    }
}
