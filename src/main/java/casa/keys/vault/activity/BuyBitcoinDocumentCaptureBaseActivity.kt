/*
 * Turns a document picked through a content URI into a file in the app's cache directory and
 * previews that file in an image slot. handleContentProviderUri names and copies the content,
 * hands JPEG and PNG files to downSizeToFit, and then applies a byte limit. displayImage decodes
 * the cached file at the preview's size and rotates it upright using its EXIF data. Subclasses
 * call these two methods and must handle FileTooLargeException.
 */
package casa.keys.vault.activity

import android.graphics.Bitmap
import android.graphics.Matrix
import android.net.Uri
import android.view.View
import android.view.ViewGroup
import android.webkit.MimeTypeMap
import android.widget.ImageView
import androidx.camera.core.impl.utils.Exif
import androidx.documentfile.provider.DocumentFile
import casa.keys.vault.LoggerCompanion
import casa.keys.vault.R
import casa.keys.vault.copyInputStreamToFile
import casa.keys.vault.ui.decodeSampledBitmap
import com.github.browep.dsdi.DependencySupplier
import java.io.File
import java.io.IOException
import org.joda.time.DateTimeUtils

@DependencySupplier.HasInjectees()
abstract class BuyBitcoinDocumentCaptureBaseActivity : ReduxBaseActivity() {

    val mimeTypeMap: MimeTypeMap = MimeTypeMap.getSingleton()

    companion object : LoggerCompanion(BuyBitcoinDocumentCaptureBaseActivity::class)

    /**
     * Runs on the caller's coroutine. It throws IllegalArgumentException when the resolver gives
     * no stream, and FileTooLargeException when the copied file is still over the limit.
     */
    protected suspend fun handleContentProviderUri(uri: Uri): File {
        val documentFile = DocumentFile.fromSingleUri(this@BuyBitcoinDocumentCaptureBaseActivity, uri)

        val type = contentResolver.getType(uri)

        // A usable display name keeps only its last path segment. Otherwise the name is the
        // current epoch milliseconds plus the extension for the resolved MIME type, for example
        // "1700000000000.pdf".
        val name = documentFile?.name?.let { baseFileName(it) }
                ?: "${DateTimeUtils.currentTimeMillis()}.${mimeTypeMap.getExtensionFromMimeType(type)}"

        return File(cacheDir, name).apply {
            logger.debug("pulling in $uri to ${absoluteFile} of type $type")

            copyInputStreamToFile(contentResolver.openInputStream(uri) ?: throw IllegalArgumentException("could not get a file for $uri"))

            // Only these two MIME types are passed to downSizeToFit. Every other type is kept as
            // copied and can only pass or fail the size check below.
            if (type == "image/jpeg" || type == "image/png") {
                downSizeToFit(this, 6110123)
            }

            logger.debug("post downsize: ${this.length()}")

            // The check runs after any downsizing, so an image passes if downSizeToFit brought it
            // to 6110123 bytes or less.
            if (length() > 6110123) {
                throw FileTooLargeException()
            }
        }
    }

    /**
     * Cuts the name after the last '/' and then after the last '\', so "a/b\c.pdf" becomes
     * "c.pdf". An empty result, "." or ".." gives null.
     */
    private fun baseFileName(displayName: String): String? {
        val base = displayName.substringAfterLast('/').substringAfterLast('\\')
        return base.takeIf { it.isNotEmpty() && it != "." && it != ".." }
    }

    @Throws(IOException::class)
    protected fun displayImage(file: File, imagePreview: ImageView) {
        val type = mimeTypeMap.getMimeTypeFromExtension(file.extension)

        // The type is guessed from the file extension only, so an image with no known extension
        // gets the generic file icon.
        if (type != null && type.contains("image")) {
            val bitmap = decodeSampledBitmap(
                file.absolutePath,
                imagePreview.width,
                imagePreview.height
            )

            val exif = Exif.createFromFile(file)
            val rotation = exif.rotation
            logger.apply {
                debug("rotation: $rotation")
            }

            val matrix = Matrix()
            // The EXIF rotation in degrees, for example 90, turns the sampled bitmap so the
            // preview shows it upright.
            matrix.postRotate(rotation.toFloat())
            val rotatedBitmap = Bitmap.createBitmap(
                bitmap,
                0,
                0,
                bitmap.width,
                bitmap.height,
                matrix,
                true
            )

            imagePreview.setImageBitmap(rotatedBitmap)
        } else {
            imagePreview.setImageResource(R.drawable.ic_file_white)
        }
        // The preview's parent must be a ViewGroup that holds both iv_icon and tv_cta. Those
        // placeholders are hidden for images and for other files alike.
        val parentView = (imagePreview.parent as ViewGroup)
        parentView.findViewById<View>(R.id.iv_icon).visibility = View.INVISIBLE
        parentView.findViewById<View>(R.id.tv_cta).visibility = View.INVISIBLE
    }

    class FileTooLargeException : Exception()

}
