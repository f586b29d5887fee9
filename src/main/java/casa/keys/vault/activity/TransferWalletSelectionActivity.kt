/*
 * Lists the recovery transactions of one device group, one row per wallet account, and refreshes
 * them from the transaction composite each time render() runs. Every pass clears the container and
 * inflates a new row per display model. Each row shows a coin/label header, the formatted amount
 * and a checkmark tinted by completion. Rows still pending open the transaction detail through the
 * router. Rows already done are not clickable. The screen finishes with OK once no recovery
 * transactions remain while device groups still exist. The screen must be started through
 * intent(), so that the device group id extra is present.
 */
package casa.keys.vault.activity

import android.content.Context
import android.graphics.PorterDuff
import android.os.Bundle
import android.widget.ImageView
import android.widget.TextView

import casa.keys.vault.R
import casa.keys.vault.redux.Dispatcher
import casa.keys.vault.redux.impl.composite.TransactionComposite
import casa.keys.vault.router.TransactionRouter
import casa.keys.vault.toolbox.CurrencyFormatter
import casa.keys.vault.util.finishWithOK
import casa.keys.vault.util.appState
import casa.keys.vault.util.transactionComposite
import casa.keys.vault.util.inflateChild
import casa.keys.vault.util.inject
import casa.keys.vault.util.setupForDarkBackgroundWizard

import java.text.MessageFormat

import kotlinx.android.synthetic.main.activity_transfer_funds_wallet_select.*

import org.jetbrains.anko.find
import org.jetbrains.anko.intentFor

class TransferWalletSelectionActivity:
    ReduxHorizontalTransitionActivity() {

    /**
     * Read lazily on first use. The cast fails if the "device_group_id" extra is missing.
     */
    val deviceGroupId: String by lazy {
        intent.extras?.get("device_group_id") as String
    }

    /**
     * Built when the activity is constructed and bound to it. Row click listeners use it to open
     * transaction details.
     */
    val txRouter = TransactionRouter(this)

    companion object {
        // Uses the same extra key that deviceGroupId reads.
        fun intent(context: Context, deviceGroupId: String) =
            context.intentFor<TransferWalletSelectionActivity>("device_group_id" to deviceGroupId)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_transfer_funds_wallet_select)
        inject()
        setupForDarkBackgroundWizard()
    }

    override fun render() {
        // Clearing first keeps repeated renders from stacking duplicate rows.
        wallet_list_container.removeAllViews()
        // If the composite or its result is null, the list is left empty and the screen stays
        // open.
        Dispatcher.transactionComposite?.recoveryTransactions(deviceGroupId)?.let { displayModels ->
            render(displayModels)
        }
    }

    private fun render(displayModels: List<TransactionComposite.RecoveryTxDisplayModel>) {
        // An empty list closes the screen only when appState has at least one device group. With a
        // null appState or no groups, it shows an empty list instead.
        if (
            displayModels.isEmpty()
            && !appState?.deviceGroups.isNullOrEmpty()
        ) {
            finishWithOK()
            return
        }
        // Labels are shown only when at least one model has a wallet account collection
        val labels = displayModels.fold(false) { acc, next ->
            acc || next.walletAccountCollection != null
        }
        // The rows follow the order of displayModels.
        for (model in displayModels) {
            wallet_list_container
                .inflateChild(R.layout.item_wallet_group_recovery_tx)
                .apply {
                    // If no model has a collection, every header uses the blank_account format
                    // with just the coin code. Otherwise each header uses blank_label_account, and
                    // a model without a label falls back to the "Primary" string.
                    find<TextView>(R.id.header).text = if (!labels)
                        MessageFormat.format(
                            getString(R.string.blank_account),
                            model.coin.shortCode
                        )
                    else
                        model.walletAccountCollection?.label?.let {label ->
                            getString(
                                R.string.blank_label_account,
                                model.coin.shortCode,
                                label
                            )
                        } ?: getString(
                            R.string.blank_label_account,
                            model.coin.shortCode,
                            getString(R.string.primary_titlecase)
                        )
                    val checkmark = findViewById<ImageView>(R.id.checkmark)
                    find<TextView>(R.id.subheader).text = CurrencyFormatter.format(model.amount, model.coin)
                    // A done row is tinted green and gets no listener. A pending row is tinted
                    // grey and opens its transaction detail when tapped.
                    if (model.done) {
                        checkmark.setColorFilter(
                            resources.getColor(R.color.light_green),
                            PorterDuff.Mode.SRC_ATOP
                        )
                    } else {
                        checkmark.setColorFilter(
                            resources.getColor(R.color.grey_status),
                            PorterDuff.Mode.SRC_ATOP
                        )
                        // Rows are inflated fresh on each render, so a row that has become done
                        // has no leftover listener.
                        setOnClickListener {
                            txRouter.transitionToTxDetail(model.recoveryTxId, model.walletAccountId)
                        }
                    }
                }
        }
    }
}
