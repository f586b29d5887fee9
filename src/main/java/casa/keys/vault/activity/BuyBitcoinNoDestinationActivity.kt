/*
 * Tells the user they must finish setting up their key before they can buy bitcoin. The wording
 * depends on their tier in the Redux app state. onCreate sets up the layout and a close button,
 * and render fills the title and subtitle each time it runs.
 */
package casa.keys.vault.activity

import android.os.Bundle
import android.widget.TextView
import casa.keys.vault.R
import casa.keys.vault.model.User
import casa.keys.vault.util.appState
import casa.keys.vault.util.inject
import casa.keys.vault.util.onClick
import org.jetbrains.anko.setTextResource

class BuyBitcoinNoDestinationActivity : ReduxBaseActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_buy_bitcoin_no_destination)
        // Injection runs after the layout is set and before any render reads the dispatcher.
        inject()

        setStatusBarColor(R.color.main_bg_gradient_top)

        onClick(casa.keymaster.R.id.btn_primary) {
            finish()
        }
    }

    override fun render() {
        // With no app state yet, the texts are left as they are until a later render.
        val appState = dispatcher.appState ?: return
        findViewById<TextView>(casa.keymaster.R.id.tv_title).setTextResource(
            when (appState.user?.tier) {
                User.Tier.Silver -> R.string.need_to_setup_silver
                User.Tier.Gold -> R.string.need_to_setup_gold
                else -> R.string.need_to_setup_plat_diamond
            }
        )
        findViewById<TextView>(casa.keymaster.R.id.tv_subtitle).setTextResource(
            when (appState.user?.tier) {
                User.Tier.Silver -> R.string.need_to_setup_silver_subtext
                else -> R.string.need_to_setup_other_subtext
            }
        )
    }
}
