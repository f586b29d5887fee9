/*
 * Shows the user's referral link and their available, pending and redeemed credit, plus the credit
 * for each referral tier. onCreate inflates the layout and wires the close and learn-more actions
 * once. render rebuilds every state-dependent text and the copy and share handlers from the
 * current app state. Both handlers capture the link built in the same render pass, so they use the
 * code that was last rendered.
 */
package casa.keys.vault.activity

import android.os.Bundle
import android.view.View
import android.widget.TextView
import android.widget.Toast
import casa.keys.vault.R
import casa.keys.vault.redux.Dispatcher
import casa.keys.vault.redux.impl.composite.isUSD
import casa.keys.vault.util.copyToClipboard
import casa.keys.vault.util.appState
import casa.keys.vault.util.currencyComposite
import casa.keys.vault.util.inject
import org.jetbrains.anko.browse
import org.jetbrains.anko.share

class UserReferralInfoActivity : ReduxBaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        inject()
        setContentView(R.layout.dialog_user_referral_info)

        findViewById<View>(R.id.tv_learn_more).setOnClickListener {
            browse("https://support.referral-app.example/hc/en-us/articles/4405162836493")
        }

        findViewById<View>(R.id.iv_close).setOnClickListener {
            finish()
        }
    }

    override fun render() {
        // Nothing is filled in until a Dispatcher instance exists, and render can run again later
        // to fill the views.
        val appState = Dispatcher.instance?.appState ?: return
        val shareUrl = "https://referral-app.example?ref=${appState.userCommerceInfo?.referral?.code}"

        // The visible label shortens the link's prefix, while copy and share use the full
        // shareUrl.
        findViewById<TextView>(R.id.tv_share_url).text = "referral-app.example…${appState.userCommerceInfo?.referral?.code}"
        findViewById<TextView>(R.id.btn_copy_url).setOnClickListener {
            copyToClipboard(shareUrl, getString(R.string.casa_referral_url_titlecase))
            Toast.makeText(this, R.string.referral_link_copied_to_clipboard, Toast.LENGTH_SHORT).show()
        }

        findViewById<View>(casa.keymaster.R.id.btn_primary).setOnClickListener {
            share(getString(R.string.referral_share_template, shareUrl), getString(R.string.referral_share_template_title))
        }

        // Example: with EUR selected the suffix is " USD", so each amount reads as USD; with USD
        // selected or no currency available the suffix is empty.
        val composite = Dispatcher.currencyComposite
        val fiat = composite?.currentCurrency()

        // Amounts are shown in USD, so label them when another fiat currency is selected
        val displayFiatPostfix = if (fiat != null && !fiat.isUSD) {
            " ${getString(R.string.usd_caps)}"
        } else ""

        // Each credit is converted with toBigInteger before formatting, so only whole units reach
        // the string.
        findViewById<TextView>(R.id.tv_amount_available).text =
            getString(R.string.referral_credit, appState.userCommerceInfo?.referral?.creditAvailable?.toBigInteger(), displayFiatPostfix)
        findViewById<TextView>(R.id.tv_amount_pending).text =
            getString(R.string.referral_credit, appState.userCommerceInfo?.referral?.creditPending?.toBigInteger(), displayFiatPostfix)
        findViewById<TextView>(R.id.tv_amount_redeemed).text =
            getString(R.string.referral_credit, appState.userCommerceInfo?.referral?.creditRedeemed?.toBigInteger(), displayFiatPostfix)

        findViewById<TextView>(R.id.sub_title).text = getString(R.string.earn_up_to_casa_credit, displayFiatPostfix)

        findViewById<TextView>(R.id.tv_gold_referral).text =
            getString(R.string.referral_amount_gold_credits, displayFiatPostfix)
        findViewById<TextView>(R.id.tv_platinum_referral).text =
            getString(R.string.referral_amount_platinum_credits, displayFiatPostfix)
        findViewById<TextView>(R.id.tv_diamond_referral).text =
            getString(R.string.referral_amount_diamond_credits, displayFiatPostfix)
    }

    override fun finish() {
        // The transition is set right after super.finish, so the close button and any other finish
        // call exit with the same fade and slide.
        super.finish()
        overridePendingTransition(R.anim.fade_in, R.anim.slide_out_bottom)
    }
}
