/*
 * Lets the user photograph a document with CameraX and returns the saved image's path as the
 * activity result. onCreate binds the views, shows the capture controls and asks for the camera
 * permission through Dexter. Once permission is granted, the camera provider is fetched
 * asynchronously, and the preview and image capture are bound to this activity's lifecycle. A
 * capture writes a JPEG to a cache temp file. The image is then rotated by its EXIF angle off the
 * main thread and shown in imagePreview, and the view switches to confirm or retake controls.
 * savedPhoto carries the file from capture to confirmation.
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
import androidx.lifecycle.LifecycleOwner

import casa.keys.vault.R
import casa.keys.vault.redux.impl.composite.ACHDocumentSubType
import casa.keys.vault.redux.impl.composite.ACHDocumentType
import casa.keys.vault.safeLet
import casa.keys.vault.safeMessage
import casa.keys.vault.ui.alertDialog
import casa.keys.vault.ui.decodeSampledBitmap
import casa.keys.vault.util.commonErrorHandler
import casa.keys.vault.util.finishWithCanceled
import casa.keys.vault.util.finishWithOK

import com.github.browep.dsdi.DependencySupplier
import com.google.common.util.concurrent.ListenableFuture
import com.karumi.dexter.Dexter
import com.karumi.dexter.PermissionToken
import com.karumi.dexter.listener.PermissionDeniedResponse
import com.karumi.dexter.listener.PermissionGrantedResponse
import com.karumi.dexter.listener.PermissionRequest
import com.karumi.dexter.listener.single.PermissionListener

import java.io.File
import java.util.concurrent.Executor

import org.jetbrains.anko.backgroundDrawable
import org.jetbrains.anko.backgroundResource
import org.slf4j.Logger
import org.slf4j.LoggerFactory

/**
 * Subclasses supply layoutRes and headerText(). The layout must contain every id looked up in
 * onCreate plus R.id.camera, because each lateinit view is assigned there and the preview is found
 * by that id.
 */
@DependencySupplier.HasInjectees
abstract class DocumentCameraActivity : HorizontalTransitionActivity() {

    companion object {
        val logger: Logger = LoggerFactory.getLogger(DocumentCameraActivity::class.java)
    }

    /**
     * The cast is to a non-null type, so the first read throws if the extras are missing or the
     * key is absent.
     */
    val achDocumentType by lazy {
        intent.extras?.get("ach_document_type") as ACHDocumentType
    }

    val achDocumentSubType by lazy {
        intent.extras?.get("ach_document_subtype") as ACHDocumentSubType
    }

    /**
     * This is read in onCreate before any view lookup, so it must already hold its value when the
     * superclass's onCreate returns.
     */
    abstract val layoutRes: Int

    lateinit var progressBar: ProgressBar
    lateinit var cancelView: TextView
    lateinit var imagePreview: ImageView
    lateinit var confirmView: TextView
    lateinit var headerView: TextView
    lateinit var btnClose: ImageView
    lateinit var btnTakePicture: ImageView
    lateinit var tvTakePictureInstructions: TextView

    private lateinit var cameraExecutor: Executor

    /**
     * This stays null until the provider future completes, and startPreview does nothing while it
     * is null.
     */
    private var cameraProvider: ProcessCameraProvider? = null
    private lateinit var cameraProviderFuture: ListenableFuture<ProcessCameraProvider>

    val previewView by lazy {
        findViewById<PreviewView>(R.id.camera)
    }

    /**
     * This is passed to requireLensFacing; subclasses can override it to pick another lens.
     */
    open val cameraOrientation: Int
        get() = CameraSelector.LENS_FACING_BACK

    /**
     * This is assigned only in bindPreview, so no capture can happen before the permission is
     * granted and the provider is ready.
     */
    private var imageCapture: ImageCapture? = null

    /**
     * A new temp file replaces this on each capture, and confirm sends its path; a retake does not
     * clear it.
     */
    var savedPhoto: File? = null

    abstract fun headerText(): String

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(layoutRes)
        setStatusBarColor(R.color.black)

        progressBar = findViewById(R.id.progress_bar)
        cancelView = findViewById(R.id.cancel)
        imagePreview = findViewById(R.id.image_preview)
        confirmView = findViewById(R.id.confirm)
        headerView = findViewById(R.id.header)
        btnClose = findViewById(R.id.btn_close)
        btnTakePicture = findViewById(R.id.btn_take_photo)
        tvTakePictureInstructions = findViewById(R.id.tv_photo_instructions)

        // This must come after the view lookups above, and it calls headerText(), so a subclass's
        // header must be computable during onCreate.
        showTakePicControls()

        // The main executor runs the provider listener and the capture callbacks on the UI thread,
        // which lets them touch views directly.
        cameraExecutor = ContextCompat.getMainExecutor(this)

        Dexter.withContext(this)
            .withPermission(Manifest.permission.CAMERA)
            .withListener(object : PermissionListener {
                override fun onPermissionGranted(response: PermissionGrantedResponse) {
                    // The provider is delivered asynchronously; the listener stores it and then
                    // binds the preview.
                    cameraProviderFuture = ProcessCameraProvider.getInstance(this@DocumentCameraActivity)
                    cameraProviderFuture.addListener({
                        cameraProvider = cameraProviderFuture.get()
                        startPreview()
                    }, cameraExecutor)
                }

                override fun onPermissionDenied(response: PermissionDeniedResponse) {
                    this@DocumentCameraActivity.finishWithCanceled()
                }

                override fun onPermissionRationaleShouldBeShown(
                    permission: PermissionRequest?,
                    token: PermissionToken?
                ) {
                    // Choosing OK resumes the system permission request, while "no thanks" cancels
                    // it and closes with a canceled result.
                    alertDialog(R.string.need_camera_title,
                        R.string.need_camera_ach_msg,
                        android.R.string.ok, { token?.continuePermissionRequest() },
                        R.string.no_thanks_titlecase, {
                            token?.cancelPermissionRequest()
                            finishWithCanceled()
                        })
                }
            }).check()
    }

    /**
     * The Preview and the ImageCapture are bound together in one bindToLifecycle call, so CameraX
     * opens and closes both with this activity.
     */
    private fun bindPreview(cameraProvider: ProcessCameraProvider) {
        logger.debug("bindPreview")
        val preview = Preview.Builder()
            .build()

        val cameraSelector = CameraSelector.Builder().requireLensFacing(cameraOrientation).build()

        preview.setSurfaceProvider(previewView.surfaceProvider)

        imageCapture = ImageCapture.Builder().build()

        cameraProvider.bindToLifecycle(
            this as LifecycleOwner,
            cameraSelector,
            preview,
            imageCapture
        )
    }

    private fun startPreview() {
        logger.debug("startPreview: $cameraProvider")
        cameraProvider?.let { bindPreview(it) }
    }

    /**
     * Capture mode hides the confirm and cancel views; showPictureTakenControls sets the exact
     * opposite visibility for each control.
     */
    private fun showTakePicControls() {
        headerView.text = headerText()
        btnTakePicture.setOnClickListener(takePicOnClick)
        btnClose.setOnClickListener(goBackOnClick)
        btnClose.visibility = View.VISIBLE
        cancelView.visibility = View.INVISIBLE
        confirmView.visibility = View.INVISIBLE
        tvTakePictureInstructions.visibility = View.VISIBLE
        btnTakePicture.visibility = View.VISIBLE
    }

    private fun showPictureTakenControls() {
        cancelView.setOnClickListener(retakeOnClick)
        cancelView.visibility = View.VISIBLE
        confirmView.setOnClickListener(pickConfirmedOnClick)
        confirmView.visibility = View.VISIBLE
        btnClose.visibility = View.INVISIBLE
        btnTakePicture.visibility = View.INVISIBLE
        tvTakePictureInstructions.visibility = View.INVISIBLE
    }

    /**
     * Each click creates a fresh temp file in cacheDir and shows the progress bar until a saved or
     * error callback hides it.
     */
    @SuppressLint("RestrictedApi")
    private val takePicOnClick = View.OnClickListener {
        progressBar.visibility = View.VISIBLE

        savedPhoto = File.createTempFile("pic", ".jpg", cacheDir)
        safeLet(savedPhoto, imageCapture) { savedPhoto2, imageCapture2 ->
            val outputFileOptions = ImageCapture.OutputFileOptions.Builder(savedPhoto2).build()
            imageCapture2.takePicture(outputFileOptions, cameraExecutor,
                object : ImageCapture.OnImageSavedCallback {

                    // The progress bar is hidden first, and commonErrorHandler receives finish as
                    // the action to run.
                    override fun onError(error: ImageCaptureException) {
                        logger.error(error.safeMessage, error)
                        progressBar.visibility = View.GONE
                        commonErrorHandler(error) {
                            finish()
                        }
                    }

                    override fun onImageSaved(outputFileResults: ImageCapture.OutputFileResults) {
                        // The EXIF rotation is read from the saved file before downSizeToFit is
                        // called on it. The bitmap is then decoded at a sample size fitted to
                        // imagePreview's current width and height.
                        io {
                            val exif = Exif.createFromFile(savedPhoto2)
                            val rotation = exif.rotation
                            logger.debug("rotation: $rotation")

                            downSizeToFit(savedPhoto2, 6110123)
                            val bitmap = decodeSampledBitmap(
                                savedPhoto2.absolutePath,
                                imagePreview.width,
                                imagePreview.height
                            )
                            // The bitmap is rotated by the EXIF angle. For example, a decoded
                            // 800x600 bitmap with rotation 90 becomes 600x800, and with rotation 0
                            // it keeps its size. The filter flag set to true smooths the
                            // resampling.
                            val matrix = Matrix()
                            matrix.postRotate(rotation.toFloat())
                            val bm2 = Bitmap.createBitmap(
                                bitmap, 0, 0, bitmap.width, bitmap.height, matrix, true
                            )

                            // Bitmap work stays in the io block, and only the view updates run
                            // here.
                            main {
                                progressBar.visibility = View.GONE
                                imagePreview.setImageBitmap(bm2)
                                imagePreview.backgroundResource = R.color.black
                                progressBar.visibility = View.GONE
                                showPictureTakenControls()
                            }
                        }
                    }
                })
        }
    }

    /**
     * The result extra key is "picture_file_path"; its value is null if no photo was created.
     */
    private val pickConfirmedOnClick = View.OnClickListener {
        finishWithOK("picture_file_path" to savedPhoto?.path)
    }

    /**
     * The close button cancels without returning any path.
     */
    private val goBackOnClick = View.OnClickListener {
        setResult(Activity.RESULT_CANCELED)
        finish()
    }

    /**
     * Clearing both the bitmap and the black background restores the live camera preview
     * underneath.
     */
    private val retakeOnClick = View.OnClickListener {
        imagePreview.setImageDrawable(null)
        imagePreview.backgroundDrawable = null

        showTakePicControls()
    }

    /**
     * supervisorJob is not declared here; it is cancelled on every onStop, ahead of the
     * superclass's own onStop.
     */
    override fun onStop() {
        supervisorJob.cancel()
        super.onStop()
    }
}
