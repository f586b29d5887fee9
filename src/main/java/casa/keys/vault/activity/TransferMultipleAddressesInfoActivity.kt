/*
 * Shows a wizard information screen with manual recovery instructions, read from a string resource
 * and rendered as HTML in the message view. Links in that text can be tapped, and the link styling
 * callback opens a help article in the browser. The primary button closes the screen with an OK
 * result.
 */
package casa.keys.vault.activity

import android.os.Bundle
import android.text.Html
import android.text.method.LinkMovementMethod
import android.widget.TextView

import casa.keys.vault.R
import casa.keys.vault.ui.stripUnderlines
import casa.keys.vault.util.finishWithOK
import casa.keys.vault.util.onClick
import casa.keys.vault.util.setupForDarkBackgroundWizard

import org.jetbrains.anko.browse
import org.jetbrains.anko.find

class TransferMultipleAddressesInfoActivity: HorizontalTransitionActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_transfer_multiple_addresses_info)
        setupForDarkBackgroundWizard()
        val tvMsg = find<TextView>(casa.keymaster.R.id.tv_msg)
        tvMsg.text = Html.fromHtml(
            getText(R.string.manual_recovery_instructions)
                .toString()
        )
        // Without this movement method, links produced by Html.fromHtml are drawn but ignore taps.
        tvMsg.movementMethod = LinkMovementMethod.getInstance()
        stripUnderlines(
            tvMsg, R.color.purple
        ) {
            browse("https://support.example/hc/en-us/articles/360045470891-UTXO-Management")
        }
        // The OK result lets the screen that opened this one know the user read the instructions.
        onClick(casa.keymaster.R.id.btn_primary) {
            finishWithOK()
        }
    }
}
