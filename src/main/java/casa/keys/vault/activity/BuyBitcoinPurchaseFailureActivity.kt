/*
 * Shows a failed bitcoin purchase and offers three exits: acknowledging the errors, which
 * dispatches BuyBitcoinErrorsShownAction and closes the screen from that dispatch's callback;
 * restarting the buy flow; or opening a troubleshooting article in a browser.
 */
package casa.keys.vault.activity

import android.os.Bundle
import android.widget.TextView

import casa.keys.vault.R
import casa.keys.vault.redux.impl.action.BuyBitcoinErrorsShownAction
import casa.keys.vault.util.onClick
import casa.keys.vault.util.inject
import casa.keys.vault.util.restartToBuyBitcoin

import com.jaeger.library.StatusBarUtil

import org.jetbrains.anko.browse

class BuyBitcoinPurchaseFailureActivity : ReduxBaseActivity() {

    private val subTitle by lazy { findViewById<TextView>(R.id.subtitle) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        this.setContentView(R.layout.activity_buy_bitcoin_purchase_failure)
        this.inject()

        StatusBarUtil.setTransparent(this)

        this.onClick(casa.keymaster.R.id.btn_primary) {
            // finish runs in the callback passed to dispatchAndObserve, not directly in the click
            // handler.
            this.dispatchAndObserve(BuyBitcoinErrorsShownAction()) {
                this.finish()
            }
        }

        this.onClick(R.id.btn_secondary) {
            this.restartToBuyBitcoin()
        }

        this.onClick(R.id.btn_learn_more) {
            this.browse("https://support.vendor.example/hc/en-us/articles/360046681172-Buying-Bitcoin-Troubleshooting-Guide")
        }
    }

    override fun render() {
        // The subtitle always shows the default failure string, because render reads no state.
        this.subTitle.text = this.getString(R.string.default_wyre_failure_msg)
    }
}
