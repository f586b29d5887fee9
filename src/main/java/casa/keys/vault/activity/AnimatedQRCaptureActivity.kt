/*
 * Assembles a multi-frame animated QR code by feeding each scanned frame's text into a single
 * URDecoder until the full UR payload is decoded. onCreate connects a zxing DecoratedBarcodeView
 * to a CaptureManager with the torch off, the viewfinder hidden and the beep turned off, and the
 * lifecycle overrides pass each event on to that manager. Each accepted frame updates the progress
 * bar. Once a result exists, a PSBT is returned as hex, a bytes payload is decoded as a signed
 * health check, and any other type or failure ends the activity as canceled.
 */
package casa.keys.vault.activity

import android.content.Intent
import android.os.Bundle
import android.view.KeyEvent
import android.view.View
import android.widget.ProgressBar
import android.widget.TextView

import casa.keys.vault.LoggerCompanion
import casa.keys.vault.R
import casa.keys.vault.crypto.toHexString
import casa.keys.vault.safeMessage
import casa.keys.vault.toolbox.AirGapTransferUtils
import casa.keys.vault.ui.setupActionBarArrowOnly
import casa.keys.vault.util.finishWithCanceled
import casa.keys.vault.util.finishWithOK

import com.google.zxing.ResultPoint
import com.journeyapps.barcodescanner.BarcodeCallback
import com.journeyapps.barcodescanner.BarcodeResult
import com.journeyapps.barcodescanner.CaptureManager
import com.journeyapps.barcodescanner.DecoratedBarcodeView
import com.sparrowwallet.hummingbird.ResultType
import com.sparrowwallet.hummingbird.URDecoder
import com.sparrowwallet.hummingbird.registry.CryptoPSBT
import com.sparrowwallet.hummingbird.registry.RegistryType

import org.jetbrains.anko.find
import org.jetbrains.anko.textColorResource
import org.jetbrains.anko.textResource

class AnimatedQRCaptureActivity : ReduxHorizontalTransitionActivity() {

    /**
     * Nullable because it is only found in onCreate, but onCreate and onKeyDown use it with !!, so
     * the layout must contain this view.
     */
    private var barcodeScannerView: DecoratedBarcodeView? = null
    lateinit var capture: CaptureManager
    val progressBar: ProgressBar by lazy { findViewById<ProgressBar>(R.id.progress_bar) }
    /**
     * Keeps the parts received so far across every barcodeResult call for the life of this
     * activity.
     */
    val urDecoder = URDecoder()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_qr_capture)
        setupActionBarArrowOnly(this, R.color.white)
        find<TextView>(R.id.tv_toolbar_title).run {
            textResource = R.string.scan_animating_qr_code_titlecase
            textColorResource = R.color.white
            visibility = View.VISIBLE
        }
        setStatusBarColor(R.color.black)

        barcodeScannerView = findViewById<DecoratedBarcodeView?>(R.id.zxing_barcode_scanner)?.apply {
            setTorchOff()
            setStatusText(null)
            viewFinder?.visibility = View.INVISIBLE
        }
        // The !! throws if the scanner view was not found in the layout.
        capture = CaptureManager(this, barcodeScannerView!!)
        // Passes a copy of the launching intent with BEEP_ENABLED set to false, so the activity's
        // own intent is left unchanged.
        capture.initializeFromIntent(
            Intent(intent).putExtra("BEEP_ENABLED", false),
            savedInstanceState
        )
        // Continuous decoding keeps sending frames after each hit, which is needed because the
        // payload arrives over many frames.
        barcodeScannerView?.decodeContinuous(barcodeCallback)
    }

    /**
     * Property initializers run when the object is constructed, before onCreate, so this is
     * already non-null when onCreate passes it to decodeContinuous.
     */
    private val barcodeCallback = object : BarcodeCallback {
        override fun barcodeResult(res: BarcodeResult?) {
            val code = res?.result?.text ?: return
            // A false return means the text was not taken as a part, so progress and the result
            // check are skipped for that frame.
            if (urDecoder.receivePart(code)) {
                // The completion estimate is a fraction scaled by 100 and truncated, so 0.425
                // becomes 42.
                progressBar.progress = (urDecoder.estimatedPercentComplete * 100).toInt()
                // The result stays null until enough parts have arrived, so this branch only runs
                // once decoding has finished.
                urDecoder.result?.let { result ->
                    if (result.type == ResultType.SUCCESS) {
                        if (result.ur.type == RegistryType.CRYPTO_PSBT.type) {
                            val cryptoPSBT = result.ur.decodeFromRegistry() as CryptoPSBT
                            val psbt = cryptoPSBT.psbt
                            finishWithOK("SCAN_RESULT" to psbt.toHexString())
                        } else if (result.ur.type == RegistryType.BYTES.type) {
                            // A payload that fails to decode is logged and ends the activity as
                            // canceled, so the exception does not escape the scanner callback.
                            try {
                                val fingerprint = AirGapTransferUtils.decodeSignedHealthCheck(result)
                                finishWithOK("SCAN_RESULT" to fingerprint)
                            } catch (exception: Exception) {
                                logger.error(exception.safeMessage, exception)
                                finishWithCanceled()
                            }
                        } else {
                            finishWithCanceled()
                        }
                    } else {
                        // A finished but unsuccessful decode also ends the activity as canceled,
                        // with no retry.
                        finishWithCanceled()
                    }
                }
            }
        }

        override fun possibleResultPoints(resultPoints: MutableList<ResultPoint>?) {
            //no-op
        }
    }

    override fun onResume() {
        super.onResume()
        capture.onResume()
    }

    override fun onPause() {
        super.onPause()
        capture.onPause()
    }

    override fun onDestroy() {
        super.onDestroy()
        capture.onDestroy()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        capture.onSaveInstanceState(outState)
    }

    /**
     * The scanner view gets the key event first, and the default handling runs only if the view
     * does not consume it.
     */
    override fun onKeyDown(keyCode: Int, event: KeyEvent) =
        barcodeScannerView!!.onKeyDown(keyCode, event) || super.onKeyDown(keyCode, event)

    override fun render() {}

    companion object : LoggerCompanion(AnimatedQRCaptureActivity::class)
}
