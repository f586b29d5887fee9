/*
 * Shows a list of strings as QR code images that cycle on screen every half second. Each onResume
 * shows the progress bar and runs displayQrCodes on io, which encodes every string to a bitmap in
 * its own coroutine and waits for all of them. If any bitmap is null, it ends through the common
 * error handler with a canceled result. Otherwise, on main, it hides the progress bar and loops
 * the images until the activity is destroyed or paused, or a newer loop starts. If qrCodeStrs is
 * null, nothing is displayed and the progress bar stays visible.
 */
package casa.keys.vault.activity

import android.graphics.Bitmap
import android.view.View
import android.widget.ImageView
import android.widget.ProgressBar

import casa.keys.vault.R
import casa.keys.vault.ui.encodeStringToQrBitmap
import casa.keys.vault.ui.getScreenWidth
import casa.keys.vault.util.commonErrorHandler
import casa.keys.vault.util.finishWithCanceled

import com.github.browep.dsdi.DependencySupplier

import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.joinAll
import kotlinx.coroutines.launch

@DependencySupplier.HasInjectees
/**
 * Use this for anything that displays qr codes to be scanned
 */
abstract class AbstractAnimatedQRCodeDisplayActivity : ReduxHorizontalTransitionActivity() {

    protected val ivQrCode by lazy { findViewById<ImageView>(R.id.qr_code) }
    protected val progressBar by lazy { findViewById<ProgressBar>(R.id.progress_bar) }
    private var isPaused = false

    protected var qrCodeStrs: List<String>? = null

    /**
     * Never reset, so after a pause the cycle resumes where it stopped rather than at the first
     * code.
     */
    private var currQrCodeIndex = 0

    /**
     * Each loop takes a new generation number, so an older loop sees a mismatch and exits, leaving
     * only the latest loop drawing.
     */
    private var displayGeneration = 0

    override fun render() {

    }

    protected suspend fun displayQrCodes() {

        // only do the below if we have codes to display
        qrCodeStrs?.let { qrCodeStrs ->

            val qrCodeBmps = ArrayList<Bitmap?>(qrCodeStrs.size)

            val jobList = ArrayList<Job>()
            qrCodeStrs.forEachIndexed { index, s ->
                jobList.add(coroutineScope.launch {
                    qrCodeBmps.add(index, encodeStringToQrBitmap(s, getScreenWidth(), 2))
                })
            }
            jobList.joinAll()

            // One failed encoding aborts the whole display instead of cycling only some of the
            // codes.
            if (qrCodeBmps.any { it == null }) {
                logger.error("not all qrCodeBmps were not null, size = ${qrCodeBmps.size}, not null ${qrCodeBmps.filterNotNull().size}")
                commonErrorHandler(null) { finishWithCanceled() }
            } else {
                main {
                    displayAnimatedQrCodes(qrCodeBmps.filterNotNull())
                }
            }

        }

    }

    private suspend fun displayAnimatedQrCodes(qrCodeBmps: List<Bitmap>) {

        progressBar.visibility = View.GONE
        val generation = ++displayGeneration

        while (!isDestroyed && !isPaused && generation == displayGeneration) {
            // With 3 bitmaps, counter values 0,1,2,3,4 show codes 0,1,2,0,1.
            ivQrCode.setImageBitmap(qrCodeBmps[currQrCodeIndex++ % qrCodeBmps.size])
            delay(500)
        }
    }

    override fun onPause() {
        // The running loop sees this flag after its current delay and stops; onResume starts a new
        // loop.
        isPaused = true
        super.onPause()
    }

    override fun onResume() {
        super.onResume()
        isPaused = false
        progressBar.visibility = View.VISIBLE
        io {
            displayQrCodes()
        }
    }
}
