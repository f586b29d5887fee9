/*
 * A static explanation screen about why the payment processor needs personal details. It shows an
 * HTML message with a tappable link, and it lets the user email support or leave.
 */
package casa.keys.vault.activity

import android.os.Bundle
import android.text.Html
import android.text.method.LinkMovementMethod
import android.widget.TextView
import casa.keys.vault.R
import casa.keys.vault.ui.stripUnderlines
import casa.keys.vault.util.appState
import casa.keys.vault.util.inject
import casa.keys.vault.util.onClick
import casa.keys.vault.util.sendHelpEmail
import org.jetbrains.anko.browse

class BuyBitcoinACHInfoExplanationActivity : ReduxBaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_buy_btc_info_explanation)
        setStatusBarColor(R.color.almost_black)

        inject()

        findViewById<TextView>(R.id.tv_info_msg).apply {
            text = Html.fromHtml(getText(R.string.our_payment_processor_needs_this_subtitle).toString())
            // Without this movement method, the link spans parsed from the HTML would not respond
            // to taps.
            movementMethod = LinkMovementMethod.getInstance()
            // The lambda opens the buying troubleshooting guide in the browser.
            stripUnderlines(this, R.color.white) {
                browse("https://support.example/hc/en-us/articles/buying-troubleshooting-guide")
            }
        }

        onClick(R.id.btn_secondary) {
            // The tier is null when app state or the user is not loaded yet.
            sendHelpEmail(dispatcher.appState?.user?.tier)
        }

        // The primary button and the close button both just finish.
        onClick(casa.keymaster.R.id.btn_primary) { finish() }
        onClick(R.id.btn_close) { finish() }
    }

    override fun render() {}
}
