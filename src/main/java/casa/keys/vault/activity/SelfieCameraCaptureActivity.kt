/*
 * Runs a front-camera selfie capture and returns the saved photo's path as the activity result.
 * onCreate finds the views, shows the capture controls and asks for the CAMERA permission through
 * Dexter. Once permission is granted, the camera provider future resolves on the main executor and
 * startPreview binds a preview and an ImageCapture to this activity's lifecycle. A capture writes
 * a temp JPEG into cacheDir, then shrinks the file and rotates a decoded bitmap inside the io
 * block before the main block shows it. From there the user either retakes, which brings back the
 * capture controls, or confirms, which finishes with "picture_file_path".
 */
package casa.keys.vault.activity

import android.Manifest
import android.annotation.SuppressLint
import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Matrix
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.camera.core.CameraSelector
import androidx.camera.core.ImageCapture
import androidx.camera.core.ImageCaptureException
import androidx.camera.core.Preview
import androidx.camera.core.impl.utils.Exif
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.view.PreviewView
import androidx.core.content.ContextCompat
import com.google.common.util.concurrent.ListenableFuture
import com.karumi.dexter.Dexter
import com.karumi.dexter.PermissionToken
import com.karumi.dexter.listener.PermissionDeniedResponse
import com.karumi.dexter.listener.PermissionGrantedResponse
import com.karumi.dexter.listener.PermissionRequest
import com.karumi.dexter.listener.single.PermissionListener
import casa.keys.vault.R
import casa.keys.vault.safeMessage
import casa.keys.vault.safeLet
import casa.keys.vault.ui.alertDialog
import casa.keys.vault.ui.decodeSampledBitmap
import casa.keys.vault.util.commonErrorHandler
import casa.keys.vault.util.finishWithCanceled
import casa.keys.vault.util.finishWithOK
import org.jetbrains.anko.find
import org.jetbrains.anko.textResource
import org.slf4j.Logger
import org.slf4j.LoggerFactory
import java.io.File
import java.util.concurrent.Executor

/**
 * Needed because Exif is imported from androidx.camera.core.impl.utils, a library-restricted
 * package.
 */
@SuppressLint("RestrictedApi")
class SelfieCameraCaptureActivity : HorizontalTransitionActivity() {

    /**
     * Assigned only inside onPermissionGranted, so reading it before permission is granted throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var cameraProviderFuture: ListenableFuture<ProcessCameraProvider>
    /**
     * Stays null until the provider future completes; startPreview does nothing while it is null.
     */
    private var cameraProvider: ProcessCameraProvider? = null

    lateinit var progressBar: ProgressBar
    lateinit var cancelView: TextView
    lateinit var imagePreview: ImageView
    lateinit var confirmView: TextView
    lateinit var headerView: TextView
    lateinit var btnClose: ImageView
    lateinit var btnTakePicture: ImageView
    lateinit var tvTakePictureInstructions: TextView

    /**
     * Holds the file of the latest capture; each press of the take-photo button replaces it with a
     * new temp file.
     */
    var savedPhoto: File? = null

    val previewView by lazy { find<PreviewView>(R.id.camera) }
    /**
     * Set only in bindPreview, so no capture can be made until the camera is bound.
     */
    private var imageCapture: ImageCapture? = null
    private lateinit var cameraExecutor: Executor

    companion object {
        val logger: Logger = LoggerFactory.getLogger(SelfieCameraCaptureActivity::class.java)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_selfie_camera_capture)

        setStatusBarColor(R.color.black)

        progressBar = find(R.id.progress_bar)
        cancelView = find(R.id.cancel)
        imagePreview = find(R.id.image_preview)
        confirmView = find(R.id.confirm)
        headerView = find(R.id.header)
        btnClose = find(R.id.btn_close)
        btnTakePicture = find(R.id.btn_take_photo)
        tvTakePictureInstructions = find(R.id.tv_photo_instructions)

        showTakePicControls()

        // The main executor runs the provider listener and the capture callbacks on the UI thread,
        // so they can touch views directly.
        cameraExecutor = ContextCompat.getMainExecutor(this)

        Dexter.withContext(this)
            .withPermission(Manifest.permission.CAMERA)
            .withListener(object : PermissionListener {
                override fun onPermissionGranted(response: PermissionGrantedResponse) {
                    cameraProviderFuture = ProcessCameraProvider.getInstance(this@SelfieCameraCaptureActivity)
                    cameraProviderFuture.addListener(Runnable {
                        cameraProvider = cameraProviderFuture.get()
                        startPreview()
                    }, cameraExecutor)
                }
                // Choosing OK resumes the system prompt; choosing no thanks cancels the request
                // and ends the activity with a canceled result.
                override fun onPermissionRationaleShouldBeShown(permission: PermissionRequest?, token: PermissionToken?) {
                    this@SelfieCameraCaptureActivity.alertDialog(R.string.need_camera_title, R.string.need_camera_ach_msg,
                        android.R.string.ok, {
                            token?.continuePermissionRequest()
                        }, R.string.no_thanks_titlecase, {
                            token?.cancelPermissionRequest()
                            finishWithCanceled()
                        })
                }
                // A denial ends the activity instead of leaving an empty preview on screen.
                override fun onPermissionDenied(response: PermissionDeniedResponse) { finishWithCanceled() }
            }).check()
    }

    /**
     * The extra is null if no photo has been taken yet.
     */
    private val pickConfirmedOnClick = View.OnClickListener {
        finishWithOK("picture_file_path" to savedPhoto?.path)
    }

    private val goBackOnClick = View.OnClickListener {
        setResult(Activity.RESULT_CANCELED)
        finish()
    }

    /**
     * Requires the front lens and binds the preview and the capture use cases together, so the
     * camera opens and closes with this activity's lifecycle.
     */
    private fun bindPreview(cameraProvider: ProcessCameraProvider) {
        logger.debug("bindPreview")
        val preview = Preview.Builder().build()
        val cameraSelector = CameraSelector.Builder().requireLensFacing(CameraSelector.LENS_FACING_FRONT).build()

        preview.setSurfaceProvider(previewView.surfaceProvider)

        imageCapture= ImageCapture.Builder().build()

        cameraProvider.bindToLifecycle(this, cameraSelector, preview, imageCapture)
    }

    private fun startPreview() {
        logger.debug("startPreview: ${cameraProvider}")
        cameraProvider?.let { bindPreview(it) }
    }

    /**
     * The temp file is created before the capture so that the capture callback has a fixed target
     * to write to.
     */
    private val takePicOnClick = View.OnClickListener {
        progressBar.visibility = View.VISIBLE
        savedPhoto = File.createTempFile("pic", ".jpg", cacheDir)
        safeLet(savedPhoto, imageCapture) { photoFile: File, imageCapture: ImageCapture ->
            val outputOptions = ImageCapture.OutputFileOptions.Builder(photoFile).build()
            imageCapture.takePicture(outputOptions, cameraExecutor,
                object : ImageCapture.OnImageSavedCallback {
                    // Hides the spinner and passes the exception to commonErrorHandler, with
                    // finish as its follow-up action.
                    override fun onError(exc: ImageCaptureException) {
                        logger.error(exc.safeMessage, exc)
                        progressBar.visibility = View.GONE
                        commonErrorHandler(exc) { finish() }
                        }

                    override fun onImageSaved(output: ImageCapture.OutputFileResults) {
                        // Reads the EXIF rotation before downSizeToFit runs, then works on the
                        // shrunken file.
                        io {
                            val exifInfo = Exif.createFromFile(photoFile)
                            val rotation = exifInfo.rotation
                            logger.debug("rotation: $rotation")
                            logger.debug(" original photo: size=${photoFile.length()}")

                            // shrink the saved photo file first
                            downSizeToFit(photoFile, 3_879_731)

                            // then reduce
                            var photoBitmap = decodeSampledBitmap(photoFile.absolutePath, imagePreview.width, imagePreview.height)
                            // The decoded pixels ignore the EXIF orientation, so the rotation is
                            // applied here. For example, a 640x480 bitmap with rotation 90 comes
                            // out 480x640.
                            val matrix = Matrix()
                            matrix.postRotate(rotation.toFloat())
                            photoBitmap = Bitmap.createBitmap(photoBitmap, 0, 0, photoBitmap.width, photoBitmap.height, matrix, true)

                            // View changes are made in the main block, because this code runs
                            // inside the io block.
                            main {
                                progressBar.visibility = View.GONE
                                imagePreview.setImageBitmap(photoBitmap)
                                imagePreview.setBackgroundResource(R.color.black)
                                progressBar.visibility = View.GONE
                                showPictureTakenControls()
                            }
                            // This runs after the main block is queued, and the size it logs
                            // reflects downSizeToFit.
                            logger.debug("downsized photo: size=${photoFile.length()}")
                        }
                    }
                }
            )
        }
    }

    /**
     * Clears the shown photo but leaves savedPhoto set; confirming is only offered again after a
     * new capture.
     */
    private val retakeOnClick = View.OnClickListener {
        imagePreview.setImageDrawable(null)
        imagePreview.background = null
        showTakePicControls()
    }

    /**
     * Resets the screen to the capture state. Inside apply, only the bare setOnClickListener and
     * visibility refer to btnTakePicture; the other views are named explicitly.
     */
    private fun showTakePicControls() {
        headerView.textResource = R.string.take_a_photo_of_yourself
        btnTakePicture.apply {
            setOnClickListener(takePicOnClick)
            btnClose.visibility = View.VISIBLE
            btnClose.setOnClickListener(goBackOnClick)
            cancelView.visibility = View.INVISIBLE
            confirmView.visibility = View.INVISIBLE
            tvTakePictureInstructions.visibility = View.VISIBLE
            visibility = View.VISIBLE
        }
    }

    /**
     * Mirrors showTakePicControls: retake and confirm appear, while the close button, the shutter
     * and the instructions are hidden.
     */
    fun showPictureTakenControls() {
        cancelView.apply {
            setOnClickListener(retakeOnClick)
            visibility = View.VISIBLE
        }
        confirmView.apply {
            setOnClickListener(pickConfirmedOnClick)
            visibility = View.VISIBLE
        }
        btnClose.visibility = View.INVISIBLE
        btnTakePicture.visibility = View.INVISIBLE
        tvTakePictureInstructions.visibility = View.INVISIBLE
    }

    /**
     * Cancels supervisorJob before the activity stops.
     */
    override fun onStop() {
        supervisorJob.cancel()
        super.onStop()
    }
}
