/*
 * Shows a confirmation dialog with the fee change carried by the FeeHasIncreased error. Confirming
 * reruns the legacy broadcast with true, and the negative button's action is empty.
 */
package casa.keys.vault.activity

import android.app.Activity
import casa.keys.vault.R
import casa.keys.vault.logic.TransactionSignaturesLogicImpl
import casa.keys.vault.ui.alertDialog

internal class FeeIncreasedPrompt(
    private val statusActivity: TransactionSignaturesStatusActivity,
    private val e: TransactionSignaturesLogicImpl.FeeHasIncreased
): suspend () -> Unit {
    override suspend fun invoke() {
        (statusActivity as Activity).alertDialog(
            statusActivity.getString(R.string.are_you_sure),
            statusActivity.getString(R.string.fee_has_increased_msg, e.change.toString()),
            R.string.yes_continue,
            { statusActivity.legacyBroadcast(true) },
            R.string.nevermind,
            {}
        )
    }
}
