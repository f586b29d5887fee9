/*
 * Runs a full-screen QR scanner: the layout's decorated barcode view is wrapped in a
 * CaptureManager that starts decoding as soon as the activity is created. onCreate must run first,
 * because it assigns the lateinit capture field, which the resume, pause, destroy and save-state
 * callbacks then forward to in the same lifecycle order. Key presses go to the scanner view before
 * the activity's default handling.
 */
package casa.keys.vault.activity

import android.content.Intent
import android.os.Bundle
import android.view.KeyEvent
import android.view.View
import android.widget.TextView

import casa.keys.vault.R
import casa.keys.vault.ui.setupActionBarArrowOnly

import com.journeyapps.barcodescanner.CaptureManager
import com.journeyapps.barcodescanner.DecoratedBarcodeView

import org.jetbrains.anko.textColorResource
import org.jetbrains.anko.textResource
import org.slf4j.Logger
import org.slf4j.LoggerFactory

class QrCaptureActivity : HorizontalTransitionActivity() {
    private var barcodeScannerView: DecoratedBarcodeView? = null
    lateinit var capture: CaptureManager

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_qr_capture)

        setStatusBarColor(R.color.black)

        setupActionBarArrowOnly(this, R.color.white)
        findViewById<View>(R.id.progress_bar).visibility = View.INVISIBLE
        (findViewById<View>(R.id.tv_toolbar_title) as TextView).apply {
            textResource = R.string.scan_code
            textColorResource = R.color.white
            visibility = View.VISIBLE
        }


        barcodeScannerView = findViewById(R.id.zxing_barcode_scanner)
        // The torch starts off and the status text and viewfinder overlay are cleared, so only the
        // camera preview is visible.
        barcodeScannerView?.setTorchOff()
        barcodeScannerView?.setStatusText(null)
        barcodeScannerView?.viewFinder?.visibility = View.INVISIBLE
        // The !! throws if the layout has no view with the zxing_barcode_scanner id.
        capture = CaptureManager(this, barcodeScannerView!!).apply {
            // The launching intent is copied, so adding the BEEP_ENABLED extra leaves getIntent()
            // unchanged; savedInstanceState is passed so the manager can restore its own saved
            // state.
            initializeFromIntent(Intent(intent).putExtra("BEEP_ENABLED", false), savedInstanceState)
            decode()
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

    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        // The activity's default key handling runs only when the scanner view does not consume the
        // key.
        return barcodeScannerView!!.onKeyDown(keyCode, event) || super.onKeyDown(keyCode, event)
    }

    companion object {
        val logger: Logger = LoggerFactory.getLogger(QrCaptureActivity::class.java)
    }
}
