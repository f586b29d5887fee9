/*
 * Shows a screen saying the user has reached their weekly or yearly buying limit. The period comes
 * from an intent extra that the companion's intent() sets. Users can close the screen with the
 * primary button or open the support site with the secondary button.
 */
package casa.keys.vault.activity

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.widget.TextView
import casa.keys.vault.LoggerCompanion
import casa.keys.vault.R
import casa.keys.vault.redux.impl.composite.BuyBitcoinLimitType
import casa.keys.vault.util.finishWithOK
import casa.keys.vault.util.onClick
import org.jetbrains.anko.browse
import org.jetbrains.anko.intentFor

class BuyBitcoinLimitReachedActivity : BaseActivity() {
    /**
     * Read lazily on first use in onCreate. A missing extra, or one that is not a
     * BuyBitcoinLimitType, makes the cast throw.
     */
    private val limitType by lazy {
        intent.extras?.get("limit_type") as BuyBitcoinLimitType
    }

    companion object : LoggerCompanion(BuyBitcoinLimitReachedActivity::class) {
        /**
         * Callers should build the launch intent here so the "limit_type" key matches the one read
         * above.
         */
        fun intent(context: Context, limitType: BuyBitcoinLimitType): Intent = context.intentFor<BuyBitcoinLimitReachedActivity>("limit_type" to limitType)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_buy_bitcoin_limit_reached)

        setStatusBarColor(R.color.main_bg_gradient_top)

        // The when is exhaustive over both limit types, so adding a type makes this stop compiling
        // until it gets a label.
        val timeLabelId = when (limitType) {
            BuyBitcoinLimitType.WEEKLY -> R.string.weekly
            BuyBitcoinLimitType.YEARLY -> R.string.yearly
        }

        val timeLabel = getString(timeLabelId)

        // The chosen label, such as the weekly string, fills the title template.
        findViewById<TextView>(casa.keymaster.R.id.tv_title).text = getString(R.string.reached_limit_title_template, timeLabel)

        onClick(casa.keymaster.R.id.btn_primary) {
            finishWithOK()
        }

        onClick(R.id.btn_secondary) {
            browse("https://support.wallet.example/hc/en-us")
        }
    }
}
