/*
 * Base for screens that scan a QR code through an activity launcher, leaving subclasses to act on
 * the parsed invoice. handleLauncherResult takes the SCAN_RESULT extra from a successful result
 * and parses it with UserInputParser. It then passes the invoice to handleScannedInvoice, or shows
 * an error when parsing gives null.
 */
package casa.keys.vault.viewmodel.transactions

import android.app.Activity
import androidx.activity.result.ActivityResult
import casa.keys.vault.R
import casa.keys.vault.data.Bitcoin
import casa.keys.vault.data.Coin
import casa.keys.vault.toolbox.EnteredInvoice
import casa.keys.vault.toolbox.UserInputParser
import casa.keys.vault.util.logger
import casa.keys.vault.viewmodel.BaseReduxViewModel

abstract class QRScanViewModel: BaseReduxViewModel() {

    var coin: Coin = Bitcoin

    abstract fun handleScannedInvoice(invoice: EnteredInvoice)

    open fun handleLauncherResult(result: ActivityResult) {
        if (result.resultCode == Activity.RESULT_OK) {
            val raw = result.data?.extras?.getString("SCAN_RESULT")
            // A successful result without this extra is dropped without an error.
            raw?.also { str ->
                logger.debug("scanned str: $str")
                UserInputParser.parse(str)?.also {
                    handleScannedInvoice(it)
                } ?: run {
                    logger.error("could not use: $str")
                    showError(R.string.could_not_use_found_string)
                }
            }
        } else {
            logger.error("failed to read resultCode")
        }
    }
}
