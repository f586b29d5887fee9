/*
 * Lets the user choose between paying by bank account or by debit card, then routes to the
 * matching purchase flow. The choice is kept in selectedFundingSource. Tapping a container updates
 * it and calls render to mark the selected row. The primary button stores the choice in the
 * repository, opens the next screen and closes this one.
 */
package casa.keys.vault.activity

import android.os.Bundle
import android.view.View
import casa.keys.vault.R
import casa.keys.vault.Repository
import casa.keys.vault.redux.impl.composite.FundingSource
import casa.keys.vault.util.appState
import casa.keys.vault.util.inject
import casa.keys.vault.util.onClick
import javax.inject.Inject
import org.jetbrains.anko.intentFor

class BuyBitcoinPaymentChooserActivity : ReduxBaseActivity() {

    @Inject
    lateinit var repository: Repository

    /**
     * Starts as BANK, so pressing the primary button without tapping a row takes the bank flow.
     */
    private var selectedFundingSource: FundingSource = FundingSource.BANK

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_buy_bitcoin_payment_chooser)
        inject()

        setStatusBarColor(R.color.gradient_purple_light)

        onClick(casa.keymaster.R.id.btn_primary) {
            // Saved by enum name before navigating, so the value is stored even for sources that
            // open no screen.
            repository.save("last_chosen_buy_method", selectedFundingSource.name)
            when (selectedFundingSource) {
                FundingSource.BANK -> {
                    // With no sendWyreAccount in the app state, the account setup info screen
                    // opens. Otherwise the status screen opens.
                    val intent = if (dispatcher.appState?.sendWyreAccount == null) {
                        // no account, kickoff setup
                        intentFor<BuyBitcoinACHInfoActivity>()
                    } else {
                        // already has account
                        intentFor<BuyBitcoinACHStatusActivity>()
                    }
                    startActivity(intent)
                }
                FundingSource.DEBIT -> {
                    startActivity(intentFor<BuyBitcoinAmountActivity>())
                }
                else -> {
                }
            }
            // Runs for every funding source, so other values simply close the chooser.
            finish()
        }

        // Saved on every creation of the screen, not only the first.
        repository.save("shown_buy_btc_options", true)

        findViewById<View>(R.id.vg_bank_account_container).setOnClickListener {
            selectedFundingSource = FundingSource.BANK
            render()
        }

        findViewById<View>(R.id.vg_debit_card_container).setOnClickListener {
            selectedFundingSource = FundingSource.DEBIT
            render()
        }
    }

    /**
     * Exactly one of the two containers is marked selected, based on the current choice.
     */
    override fun render() {
        findViewById<View>(R.id.vg_bank_account_container).isSelected = selectedFundingSource == FundingSource.BANK
        findViewById<View>(R.id.vg_debit_card_container).isSelected = selectedFundingSource == FundingSource.DEBIT
    }
}
