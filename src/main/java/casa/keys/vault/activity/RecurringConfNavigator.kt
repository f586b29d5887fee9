/*
 * Handles the action that results from a draft transfer request made from a dialog. A successful
 * SendWyreDraftTransferAction carrying a transfer opens the recurring purchase confirmation screen
 * for the chosen wallet group and buy frequency. Anything else logs any failure's exception and
 * opens the purchase failure screen.
 */
package casa.keys.vault.activity

import android.content.DialogInterface
import casa.keys.vault.model.BuyFrequency
import casa.keys.vault.redux.Action
import casa.keys.vault.redux.impl.action.SendWyreDraftTransferAction
import casa.keys.vault.ui.horizStartActivity
import kotlin.jvm.functions.Function2
import kotlin.jvm.internal.Lambda
import org.jetbrains.anko.startActivity

internal class RecurringConfNavigator(
    val activity: BuyBitcoinAmountActivity,
    val selectedWalletGroupId: String,
    val buyFrequency: BuyFrequency
) : Lambda<Boolean>(2), Function2<DialogInterface, Action, Boolean> {
    override fun invoke(dialog: DialogInterface, action: Action): Boolean {
        when {
            // All three conditions must hold: the type check allows transfer to be read, and its
            // null check is what lets the !! below succeed.
            action.state is Action.State.Finished.Success && action is SendWyreDraftTransferAction && action.transfer != null -> {
                activity.horizStartActivity(
                    BuyBitcoinRecurringConfirmationActivity.intent(
                        activity,
                        action.transfer!!,
                        selectedWalletGroupId,
                        buyFrequency
                    )
                )
            }
            else -> {
                (action.state as? Action.State.Finished.Failure)?.e?.let { BuyBitcoinAmountActivity.logger.error(it.message, it) }
                // Any state other than a finished success reaches this line, including one not yet
                // finished.
                activity.startActivity<BuyBitcoinPurchaseFailureActivity>()
            }
        }
        // Returns true for both a finished success and a finished failure, and false otherwise.
        return action.state is Action.State.Finished
    }
}
